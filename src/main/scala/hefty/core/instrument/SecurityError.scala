package hefty.core.instrument

/** Security rule violation. */
case class SecurityError(message: String, rule: Option[String] = None) extends InstrumentMgmtError
