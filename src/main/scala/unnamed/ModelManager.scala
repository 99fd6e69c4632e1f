package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.parse

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import java.util.concurrent.{ConcurrentHashMap, Executors}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * The local model host (Ollama's API at `hostUrl`): which models it holds, and pulling the configured
 * ones with their download progress. `defaultModel` is the model `ensureModels` pulls when given none.
 * Pulls run one at a time on a daemon thread; their progress stays readable until the next pull of the
 * same model.
 */
class ModelManager(val hostUrl: String, val dataDir: String, val defaultModel: String) extends LazyLogging:
  private val base = hostUrl.stripSuffix("/")
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
  private val progress = new ConcurrentHashMap[String, ModelDownloadProgress]()
  private val puller = Executors.newSingleThreadExecutor { (r: Runnable) =>
    val t = new Thread(r, "model-pull")
    t.setDaemon(true)
    t
  }

  private def getJson(path: String): Option[Json] =
    Try {
      val request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10)).GET().build()
      val response = client.send(request, HttpResponse.BodyHandlers.ofString())
      Option.when(response.statusCode() == 200)(response.body()).flatMap(parse(_).toOption)
    }.toOption.flatten

  /** The host's version; None when it cannot be reached. */
  def version(): Option[String] = getJson("/api/version").flatMap(_.hcursor.get[String]("version").toOption)

  /** The names of the models the host holds; empty when it cannot be reached. */
  def models(): List[String] =
    getJson("/api/tags").flatMap(_.hcursor.downField("models").as[List[Json]].toOption).getOrElse(Nil)
      .flatMap(_.hcursor.get[String]("name").toOption)

  /** A name without a tag means its ":latest" tag. */
  def holds(available: List[String], model: String): Boolean =
    available.exists(name => name == model || name == s"$model:latest")

  def downloadProgress: Map[String, ModelDownloadProgress] = progress.asScala.toMap

  /** The host, its models and how the given text and embedding models stand on it. */
  def status(textModel: String, embeddingModel: String): ProviderStatus =
    val hostVersion = version()
    val available = if hostVersion.isDefined then models() else Nil
    ProviderStatus(hostVersion.isDefined, "ollama", hostVersion, ModelConfig(textModel, holds(available, textModel)),
      ModelConfig(embeddingModel, holds(available, embeddingModel)), available.size, available, downloadProgress)

  private def pulling(model: String): Boolean =
    Option(progress.get(model)).exists(p => p.error.isEmpty && p.status != "success")

  /** Starts pulling each of `wanted` the host lacks and is not already pulling; returns at once. */
  def ensureModels(wanted: List[String] = List(defaultModel)): Unit =
    val available = models()
    wanted.filter(_.nonEmpty).distinct.filterNot(m => holds(available, m) || pulling(m)).foreach { model =>
      progress.put(model, ModelDownloadProgress(model, "queued"))
      puller.execute(() => pull(model))
    }

  /** Pulls one model, following the host's progress lines; the last progress is also the result. */
  def pull(model: String): ModelDownloadProgress =
    def record(p: ModelDownloadProgress): ModelDownloadProgress = { progress.put(model, p); p }
    def failed(message: String) =
      logger.warn(s"Pulling model $model from $base failed: $message")
      record(ModelDownloadProgress(model, message, error = Some(true)))
    logger.info(s"Pulling model $model from $base")
    val body = Json.obj("model" -> Json.fromString(model), "stream" -> Json.True).noSpaces
    val request = HttpRequest.newBuilder(URI.create(s"$base/api/pull"))
      .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
    Try(client.send(request, HttpResponse.BodyHandlers.ofLines())).fold(e => failed(s"host unreachable: ${e.getMessage}"), { response =>
      val lines = response.body().iterator().asScala.flatMap(line => parse(line).toOption)
      if response.statusCode() != 200 then
        response.body().close()
        failed(s"host answered ${response.statusCode()}")
      else lines.foldLeft(record(ModelDownloadProgress(model, "pulling"))) { (last, json) =>
        val c = json.hcursor
        c.get[String]("error").toOption match
          case Some(message) => failed(message)
          case None if last.error.isDefined => last
          case None =>
            val total = c.get[Long]("total").toOption
            val completed = c.get[Long]("completed").toOption
            val percent = total.filter(_ > 0).map(t => (completed.getOrElse(0L) * 100 / t).toInt)
            val status = c.get[String]("status").getOrElse(last.status)
            if status == "success" then
              record(ModelDownloadProgress(model, status, Some(100), last.totalBytes, last.totalBytes))
            else
              record(ModelDownloadProgress(model, status, percent.orElse(last.percentComplete),
                completed.orElse(last.completedBytes), total.orElse(last.totalBytes)))
      } match
        case done if done.status == "success" || done.error.isDefined => done
        case cut => failed(s"pull ended before success (last: ${cut.status})")
    })
