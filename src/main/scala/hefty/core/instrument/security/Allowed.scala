package hefty.core.instrument.security

/**
 * The only decision with no payload; it encodes as the decision field alone.
 */
case object Allowed extends SecurityDecision:
  val isAllowed: Boolean = true
