package hefty.core.instrument

/** Errors for instrument invocation and management.
  */
trait InstrumentMgmtError
