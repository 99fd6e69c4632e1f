package unnamed

import io.circe.Json
import org.apache.pekko.http.scaladsl.model.HttpHeader

/** The wire protocol of one LLM backend: where to post, how to build a request and how to read its replies. */
trait ChatProtocol:
  def name: String
  def supportsStreaming: Boolean
  def buildMessagesUrl(baseUrl: String): String
  def buildHeaders(apiKey: Option[String]): List[HttpHeader]
  def buildRequest(model: String, messages: Json, stream: Boolean, followStream: Boolean, maxTokens: Option[Int], params: Map[String, Json]): Json
  def extractText(json: Json): Option[String]
  def extractThinking(json: Json): Option[String]
  def extractUsage(json: Json): Option[TokenUsage]
  def extractStopReason(json: Json): Option[String]
  /** One streamed event as (text, terminal, usage, thinking). */
  def parseStreamEvent(json: Json): (Option[String], Boolean, Option[TokenUsage], Option[String])
  def userMessage(text: String, blocks: List[ContentBlock]): Json
  def message(role: String, text: String, blocks: List[ContentBlock], asBlocks: Boolean): Json
