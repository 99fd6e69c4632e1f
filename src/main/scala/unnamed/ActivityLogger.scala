package unnamed

import org.slf4j.MDC

/** Runs a block with the activity id in the SLF4J MDC, restoring the previous value afterwards. */
object ActivityLogger:
  def log[T](activityId: String)(block: => T): T =
    val previous = Option(MDC.get("activityId"))
    MDC.put("activityId", activityId)
    try block
    finally previous.fold(MDC.remove("activityId"))(MDC.put("activityId", _))
