package hefty.core.cognition

import io.circe.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import unnamed.*

import scala.concurrent.{ExecutionContext, Future}

/**
 * The core trait that defines the contract for any AI reasoning service.
 * It establishes the "what, not the how." An implementation of this trait
 * will know how to communicate with a specific backend.
 */
trait CognitionProvider {
  /**
   * One call returns both the event stream and the future final decision. Leaving history, user
   * roles and limit at their defaults reasons from the context alone.
   */
  def reasonStreaming(
                       context: ReasoningContext,
                       history: List[ExecutedAction] = List.empty,
                       userRoles: Set[UserRole] = Set.empty,
                       limit: Option[Int] = None
                     )(using ec: ExecutionContext): (Source[ReasoningEvent, NotUsed], Future[ModelDecision])

  /**
   * The model output is decoded into T through the given Decoder, so the call needs a Decoder[T]
   * in scope. Token usage is optional because a provider may not report it.
   */
  def extractJson[T](
                      text: String,
                      schema: String,
                      userRoles: Set[UserRole] = Set.empty,
                      limit: Option[Int] = None,
                      timeout: Option[Int] = None
                    )(implicit decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[TokenUsage])]

  /**
   * A simple, non-streaming method for single-shot text completion.
   * This is useful for tasks like generating a description for an item or
   * a single step in a workflow, rather than a full reasoning cycle.
   *
   * @param prompt The input prompt for the LLM.
   * @param maxLength The maximum number of tokens for the completion.
   * @param stop Optional stop token to halt generation.
   * @param userRoles The caller's roles for this specific completion.
   * @param temperature Optional temperature for LLM sampling.
   * @param seed Optional seed for reproducibility.
   * @return A Future containing the completed text and optional TokenUsage.
   */
  def complete(
                prompt: String,
                maxLength: Int = 1000,
                stop: Option[String] = None,
                userRoles: Set[UserRole] = Set.empty,
                temperature: Option[Double] = None,
                seed: Option[Int] = None
              )(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])]

  /**
   * A method for single-shot text completion specifically requesting JSON output.
   * This should leverage the LLM's JSON mode if available to ensure valid JSON.
   *
   * @param prompt The input prompt for the LLM, which should guide it to produce JSON.
   * @param maxLength The maximum number of tokens for the completion.
   * @param stop Optional stop token to halt generation.
   * @param userRoles The caller's roles for this specific completion.
   * @param temperature Optional temperature for LLM sampling.
   * @param seed Optional seed for reproducibility.
   * @return A Future containing the completed JSON string and optional TokenUsage.
   */
  def completeJson(
                    prompt: String,
                    maxLength: Int = 1000,
                    stop: Option[String] = None,
                    userRoles: Set[UserRole] = Set.empty,
                    temperature: Option[Double] = None,
                    seed: Option[Int] = None
                  )(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    // The default adds no JSON mode, so callers get the plain completion text and must parse and
    // validate it themselves unless the provider overrides this.
    complete(prompt, maxLength, stop, userRoles, temperature, seed) // Default implementation calls the regular complete

  // completeJson method that accepts chat history
  def completeJsonWithHistory(
                               prompt: String,
                               history: List[ChatMessage],
                               maxLength: Int = 1000,
                               stop: Option[String] = None,
                               userRoles: Set[UserRole] = Set.empty,
                               temperature: Option[Double] = None,
                               seed: Option[Int] = None
                             )(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    // The default drops the history and sends only the prompt, so a provider that does not
    // override this runs a single-shot call without any prior chat context.
    completeJson(prompt, maxLength, stop, userRoles, temperature, seed) // Default implementation ignores history

  /**
   * Notifies the provider that the underlying text generation model has changed.
   * Implementations should use this to dynamically reconfigure themselves.
   *
   * @param newModelName The name of the new model to switch to.
   */
  def updateTextModel(newModelName: String): Unit = ()
}
