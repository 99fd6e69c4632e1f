/*
 * Wraps a CognitionProvider behind an atomic reference, so the provider the application uses can
 * be replaced while it runs without handing out a new object. Each call reads the reference once
 * and forwards all arguments and implicits to whatever provider it finds. A call already started
 * keeps the provider it began with, and the next call sees the swap.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}

/** A CognitionProvider that forwards every call to the provider currently set; `swap` replaces it at run time. */
final class SwappableCognitionProvider(initial: CognitionProvider) extends CognitionProvider:
  private val ref = new AtomicReference[CognitionProvider](initial)

  def current: CognitionProvider = ref.get

  /**
   * A plain set with no locking or waiting. Calls already running finish on the old provider, and
   * nothing here closes or drains it.
   */
  def swap(next: CognitionProvider): Unit = ref.set(next)

  override def reasonStreaming(context: ReasoningContext, history: List[ExecutedAction], userRoles: Set[UserRole], limit: Option[Int])(using ec: ExecutionContext): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) =
    ref.get.reasonStreaming(context, history, userRoles, limit)

  override def extractJson[T](text: String, schema: String, userRoles: Set[UserRole], limit: Option[Int], timeout: Option[Int])(implicit decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[TokenUsage])] =
    ref.get.extractJson[T](text, schema, userRoles, limit, timeout)

  override def complete(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    ref.get.complete(prompt, maxLength, stop, userRoles, temperature, seed)

  override def completeJson(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    ref.get.completeJson(prompt, maxLength, stop, userRoles, temperature, seed)

  override def completeJsonWithHistory(prompt: String, history: List[ChatMessage], maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    ref.get.completeJsonWithHistory(prompt, history, maxLength, stop, userRoles, temperature, seed)

  /**
   * Changes the text model only on the provider current at this moment; a provider swapped in
   * later does not carry the change over.
   */
  override def updateTextModel(newModelName: String): Unit = ref.get.updateTextModel(newModelName)
