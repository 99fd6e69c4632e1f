package hefty.core.instrument.plugin

import io.circe.Json

// Shared encoding policy: a blank/whitespace-only description is written as `null`.
private[instrument] def descriptionJson(s: String): Json =
  // Example: "" and " \n" give null; " a " is kept untrimmed.
  if s.trim.isEmpty then Json.Null else Json.fromString(s)
