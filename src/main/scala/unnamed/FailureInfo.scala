package unnamed

/** Token usage to record for an LLM call that failed. */
object FailureInfo:
  /** The failed call's counts never arrived, so it is recorded as one lost call. */
  def usageFrom(e: Throwable): Option[TokenUsage] = Some(TokenUsage(lostLlmCallCount = 1))
