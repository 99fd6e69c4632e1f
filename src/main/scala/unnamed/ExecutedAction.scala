/*
 * Records a planned action's outcome, timing in milliseconds, optional loop number and token
 * usage.
 */
package unnamed

final case class ExecutedAction(planned: PlannedAction, success: Boolean, digest: Option[ActionDigest], error: Option[String], durationMs: Long, loopNumber: Option[Int], actionUsage: Option[TokenUsage])
