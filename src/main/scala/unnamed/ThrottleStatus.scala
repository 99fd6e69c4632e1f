package unnamed

/**
 * Throttle status: whether a request is throttled, the time remaining and the
 * number of consecutive throttles.
 */
case class ThrottleStatus(
  throttled: Boolean,
  remainingMs: Long,
  consecutiveThrottles: Int
)
