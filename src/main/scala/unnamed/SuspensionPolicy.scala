package unnamed

/**
 * clock returns epoch milliseconds, the same unit as MisconfiguredSuspensionMs.
 */
object SuspensionPolicy {
  /** Injectable time source */
  def clock: () => Long = () => System.currentTimeMillis()

  /** Suspension duration for misconfigured instruments: 30 minutes, in milliseconds */
  val MisconfiguredSuspensionMs: Long = 30L * 60 * 1000
}
