/*
 * Accumulates usage during a run and adds an action count that TokenUsage lacks. of and toUsage
 * convert between the two types, and toUsage drops the action count.
 */
package unnamed

/** Accumulates token usage of LLM calls and the number of actions run; `toUsage` gives the TokenUsage. */
final case class UsageBuilder(
  promptEvalCount: Int = 0,
  evalCount: Int = 0,
  llmCallCount: Int = 0,
  actionCount: Int = 0,
  lostPromptEvalCount: Int = 0,
  lostEvalCount: Int = 0,
  lostLlmCallCount: Int = 0,
  model: Option[String] = None
):
  /**
   * Counters add field by field, and the first model that is set is kept, so a.add(b) names a's
   * model whenever a has one.
   */
  def add(other: UsageBuilder): UsageBuilder =
    UsageBuilder(
      promptEvalCount + other.promptEvalCount,
      evalCount + other.evalCount,
      llmCallCount + other.llmCallCount,
      actionCount + other.actionCount,
      lostPromptEvalCount + other.lostPromptEvalCount,
      lostEvalCount + other.lostEvalCount,
      lostLlmCallCount + other.lostLlmCallCount,
      model.orElse(other.model)
    )

  def hasLostCalls: Boolean = lostLlmCallCount > 0

  def toUsage: TokenUsage =
    TokenUsage(promptEvalCount, evalCount, llmCallCount, model, lostPromptEvalCount, lostEvalCount, lostLlmCallCount)

object UsageBuilder:
  val empty: UsageBuilder = UsageBuilder()

  /** Marks `n` calls whose usage never arrived. */
  def lostCalls(n: Int): UsageBuilder = UsageBuilder(lostLlmCallCount = n)

  /** The usage of one LLM call. */
  def build(model: Option[String], inputTokens: Int, outputTokens: Int): TokenUsage =
    // Returns a TokenUsage, not a builder; wrap it with of to accumulate it.
    TokenUsage(promptEvalCount = inputTokens, evalCount = outputTokens, llmCallCount = 1, model = model)

  def of(usage: TokenUsage): UsageBuilder =
    // The action count starts at 0, so of(u).toUsage equals u.
    UsageBuilder(usage.promptEvalCount, usage.evalCount, usage.llmCallCount, 0,
      usage.lostPromptEvalCount, usage.lostEvalCount, usage.lostLlmCallCount, usage.model)
