/*
 * The URL and backend flag are fixed at construction. Each embedBatch call is one POST carrying
 * all of its texts, and the reply is parsed in the shape of that backend. Every failure (status,
 * non-JSON reply, missing vectors) becomes a ProviderException.
 */
package unnamed

import io.circe.{Decoder, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * Asks the embedding host EmbeddingProviderConfig names: Ollama's POST /api/embed for the "ollama"
 * backend, otherwise the OpenAI-compatible POST /v1/embeddings. The service's `embeddingDimension`
 * (configured, else estimated from the model) is sent as `dimensions`, so vectors match it.
 */
final class HttpEmbeddingService(
  provider: EmbeddingProviderConfig,
  client: DynamicHttpClient,
  config: EmbeddingConfig = EmbeddingConfig(),
  timeout: FiniteDuration = 60.seconds
)(using system: ActorSystem[?]) extends EmbeddingService(provider.embeddingModel, config, provider.embeddingDimension):

  /**
   * Needed by Unmarshal.
   */
  private given org.apache.pekko.stream.Materializer = org.apache.pekko.stream.Materializer.matFromSystem(system)
  private val ollama = provider.backend == "ollama"

  private val url =
    val base = provider.baseUrl.stripSuffix("/")
    if ollama then s"$base/api/embed" else s"${base.stripSuffix("/v1")}/v1/embeddings"

  override protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
    // dimensions is sent to both backends.
    val body = Json.obj(
      "model" -> Json.fromString(model),
      "input" -> Json.fromValues(texts.map(Json.fromString)),
      "dimensions" -> Json.fromInt(embeddingDimension)
    )
    val request = HttpRequest(
      HttpMethods.POST,
      uri = url,
      headers = provider.embeddingApiKey.map(key => Authorization(OAuth2BearerToken(key))).toList,
      entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces)
    )
    client.send(request, timeout).flatMap { response =>
      Unmarshal(response.entity).to[String].map { text =>
        // The body is read before the status check, so the error message includes the host's text.
        if !response.status.isSuccess then
          throw new ProviderException(s"Embedding host answered ${response.status.intValue}: $text")
        val json = parse(text).getOrElse(throw new ProviderException(s"Embedding host sent no JSON: ${text.take(200)}"))
        val vectors =
          // Ollama returns a top-level "embeddings" array of arrays; the other backend returns
          // data[i].embedding. Vectors keep the order the host sent them in and are not re-sorted.
          if ollama then json.hcursor.get[List[Vector[Double]]]("embeddings")
          else json.hcursor.downField("data").as(Decoder.decodeList(Decoder[Vector[Double]].at("embedding")))
        // A missing or malformed field fails with the first 200 characters of the reply.
        vectors.getOrElse(throw new ProviderException(s"Embedding host sent no embeddings: ${text.take(200)}"))
      }
    }
