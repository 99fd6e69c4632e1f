package hefty.core.instrument.security

/**
 * isAllowed is false; a NaN or infinite riskScore encodes as JSON null.
 */
case class RequiresApproval(prompt: String, riskScore: Float) extends SecurityDecision:
  val isAllowed: Boolean = false
