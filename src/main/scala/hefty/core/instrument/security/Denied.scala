package hefty.core.instrument.security

/**
 * Not allowed; encoding writes both the rule and the reason.
 */
case class Denied(rule: String, reason: String) extends SecurityDecision:
  val isAllowed: Boolean = false
