package hefty.core.instrument

/** Instrument invocation failed. */
case class InvocationError(message: String) extends InstrumentMgmtError
