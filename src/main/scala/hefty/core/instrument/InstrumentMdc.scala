package hefty.core.instrument

object InstrumentMdc {
  /**
   * The block is passed by name, so it is evaluated inside ActivityLogger.log.
   */
  def withActivityId[T](activityId: String)(block: => T): T = unnamed.ActivityLogger.log(activityId)(block)
}
