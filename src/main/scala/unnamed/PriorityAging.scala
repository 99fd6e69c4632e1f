/*
 * Raises a base priority by agingStep for each full aging interval waited, capping the result at
 * 999 or at the base if that is higher.
 */
package unnamed

object PriorityAging {
  private val MinUserPriority = 1
  private val MaxUserPriority = 100
  private val DefaultUserPriority = 1
  private val SystemPriority = 1000

  def getDefaultUserPriority: Int = DefaultUserPriority

  def effectivePriority(
    basePriority: Int,
    waitedMs: Long,
    agingIntervalMs: Long,
    agingStep: Int
  ): Int = {
    // A non-positive interval or step turns aging off, which also avoids dividing by zero.
    if (agingIntervalMs <= 0 || agingStep <= 0) {
      basePriority
    } else {
      val maxPriority = math.max(basePriority, SystemPriority - 1)
      // Negative waits count as zero.
      val waitTime = math.max(0L, waitedMs)
      // Capping boosts keeps boosts * agingStep from overflowing. Example: base 1, waited 2500ms,
      // interval 1000, step 5 gives 1 + 2*5 = 11.
      val boosts = math.min(
        waitTime / agingIntervalMs,
        (maxPriority / agingStep) + 1
      )
      math.min(basePriority + boosts * agingStep, maxPriority).toInt
    }
  }
}
