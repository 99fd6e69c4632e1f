package hefty.core.instrument.plugin

import io.circe.Json

// The derivations in this package (manifest, external service, failure reason) use the plain
// default: case-class defaults are not applied when decoding.
given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default

// Shared encoding policy: a blank/whitespace-only description is written as `null`.
private[instrument] def descriptionJson(s: String): Json =
  // Example: "" and " \n" give null; " a " is kept untrimmed.
  if s.trim.isEmpty then Json.Null else Json.fromString(s)
