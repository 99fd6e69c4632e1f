package hefty.core.instrument.security

import io.circe.Json

/**
 * Counts as allowed; encoding keeps only changes, not newParams.
 */
case class Sanitized(newParams: Json, changes: List[String]) extends SecurityDecision:
  val isAllowed: Boolean = true
