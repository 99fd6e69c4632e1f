package hefty.core.instrument

/** Instrument registration failed. */
case class RegistrationError(message: String) extends InstrumentMgmtError
