package unnamed

/**
 * Settings of the LLM request queue: when disabled, requests run at once; otherwise at most
 * `maxConcurrent` run, at most `maxQueueDepth` wait, and a waiting request gains `agingStep` priority
 * every `agingIntervalMs`.
 */
final case class LlmPriorityQueueConfig(
  enabled: Boolean = true,
  maxConcurrent: Int = 4,
  maxQueueDepth: Int = 100,
  agingIntervalMs: Long = 5000L,
  agingStep: Int = 1
)
