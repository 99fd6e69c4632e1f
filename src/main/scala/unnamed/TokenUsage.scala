/*
 * Holds token counts of LLM calls and adds them up. The + operator sums every counter and keeps
 * the first model that is set. combine adds two optional usages and gives None only when both are
 * absent.
 */
package unnamed

import io.circe.{Decoder, Encoder}

/** Token counts of one or more LLM calls; the lost counters are calls whose usage never arrived. */
final case class TokenUsage(
  promptEvalCount: Int = 0,
  evalCount: Int = 0,
  llmCallCount: Int = 0,
  model: Option[String] = None,
  lostPromptEvalCount: Int = 0,
  lostEvalCount: Int = 0,
  lostLlmCallCount: Int = 0
):
  /**
   * Lost prompt or output tokens on their own do not count as usage, but a lost call does.
   */
  def hasUsage: Boolean = promptEvalCount > 0 || evalCount > 0 || llmCallCount > 0 || lostLlmCallCount > 0

  def +(other: TokenUsage): TokenUsage =
    TokenUsage(
      promptEvalCount + other.promptEvalCount,
      evalCount + other.evalCount,
      llmCallCount + other.llmCallCount,
      model.orElse(other.model),
      lostPromptEvalCount + other.lostPromptEvalCount,
      lostEvalCount + other.lostEvalCount,
      lostLlmCallCount + other.lostLlmCallCount
    )

object TokenUsage:
  val empty: TokenUsage = TokenUsage()

  /**
   * Some(a) with None gives a unchanged; two values give a + b.
   */
  def combine(a: Option[TokenUsage], b: Option[TokenUsage]): Option[TokenUsage] =
    (a ++ b).reduceOption(_ + _)

  given Encoder.AsObject[TokenUsage] = Encoder.AsObject.derived
  given Decoder[TokenUsage] = Decoder.derived
