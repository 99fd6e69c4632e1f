// Stand-in for an embedding host. It answers Ollama's POST /api/embed ({"model", "input", "dimensions"?}
// -> {"model", "embeddings": [[...]]}) and the OpenAI-compatible POST /v1/embeddings
// ({"model", "input", "dimensions"?} -> {"data": [{"index", "embedding"}]}). Each vector is computed from
// its text: a hashed bag of its lower-cased words, `dimensions` long (768 when not given), scaled to
// length 1. `requests` counts the requests it served.
// As an Ollama model host it also answers GET /api/version, GET /api/tags (the models pulled so far) and
// POST /api/pull ({"model"} -> NDJSON progress lines: "pulling manifest", four "pulling <digest>" lines
// with total and completed bytes, "verifying sha256 digest", "writing manifest", "success"); a model's
// size is 1 MB a character of its name, and a pulled model is listed as name:latest.
// Start: new EmbeddingStub().start(port) from a test, or run main with an optional port (0 = a free
// one); point the server at it with embedding base URL http://127.0.0.1:PORT.
package stubs

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import scala.jdk.CollectionConverters.*
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

final class EmbeddingStub:
  val requests = new AtomicInteger()

  def start(port: Int = 0)(using system: ActorSystem[?]): Future[Http.ServerBinding] =
    Http(system.classicSystem).newServerAt("127.0.0.1", port).bind(route)

  private val pulled = ConcurrentHashMap.newKeySet[String]()

  val route: Route =
    post {
      (path("api" / "embed") & entity(as[String])) { raw => answer(raw, ollama = true) } ~
        (path("v1" / "embeddings") & entity(as[String])) { raw => answer(raw, ollama = false) } ~
        (path("api" / "pull") & entity(as[String])) { raw => pull(raw) }
    } ~
      get {
        path("api" / "version")(json(Json.obj("version" -> Json.fromString("0.0.0-stub")))) ~
          path("api" / "tags")(json(Json.obj("models" -> Json.fromValues(pulled.asScala.toList.sorted.map(tag)))))
      }

  private def tag(name: String): Json =
    Json.obj("name" -> Json.fromString(name), "model" -> Json.fromString(name), "size" -> Json.fromLong(EmbeddingStub.size(name)))

  private def json(body: Json): Route = complete(HttpResponse(entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces)))

  private def pull(raw: String): Route =
    parse(raw).flatMap(_.hcursor.get[String]("model")) match
      case Left(_) => complete(StatusCodes.BadRequest, "body names no model")
      case Right(model) =>
        val name = if model.contains(":") then model else s"$model:latest"
        val total = EmbeddingStub.size(name)
        val digest = s"sha256:${Integer.toHexString(name.hashCode)}"
        def line(fields: (String, Json)*) = Json.obj(fields*).noSpaces + "\n"
        val lines = line("status" -> Json.fromString("pulling manifest")) ::
          (1 to 4).toList.map(i => line("status" -> Json.fromString(s"pulling $digest"), "digest" -> Json.fromString(digest),
            "total" -> Json.fromLong(total), "completed" -> Json.fromLong(total * i / 4))) :::
          List("verifying sha256 digest", "writing manifest", "success").map(s => line("status" -> Json.fromString(s)))
        pulled.add(name)
        complete(HttpResponse(entity = HttpEntity.Chunked.fromData(
          ContentType(MediaType.applicationWithOpenCharset("x-ndjson"), HttpCharsets.`UTF-8`), Source(lines).map(ByteString(_)))))

  private def answer(raw: String, ollama: Boolean): Route =
    requests.incrementAndGet()
    parse(raw).toOption match
      case None => complete(StatusCodes.BadRequest, "body is not JSON")
      case Some(request) =>
        val c = request.hcursor
        val inputs = c.get[List[String]]("input").orElse(c.get[String]("input").map(List(_))).getOrElse(Nil)
        val dimension = c.get[Int]("dimensions").getOrElse(768)
        val vectors = inputs.map(text => Json.fromValues(EmbeddingStub.vector(text, dimension).map(Json.fromDoubleOrNull)))
        val model = c.get[String]("model").getOrElse("stub")
        val body =
          if ollama then Json.obj("model" -> Json.fromString(model), "embeddings" -> Json.fromValues(vectors))
          else Json.obj("object" -> Json.fromString("list"), "model" -> Json.fromString(model),
            "data" -> Json.fromValues(vectors.zipWithIndex.map((v, i) =>
              Json.obj("object" -> Json.fromString("embedding"), "index" -> Json.fromInt(i), "embedding" -> v))))
        complete(HttpResponse(entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces)))

object EmbeddingStub:
  def size(model: String): Long = model.length * 1_000_000L

  def vector(text: String, dimension: Int): Vector[Double] =
    val counts = Array.fill(dimension)(0.0)
    text.toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty).foreach { word =>
      val h = word.hashCode
      counts(Math.floorMod(h, dimension)) += (if (h >>> 31) == 0 then 1.0 else -1.0)
    }
    val norm = math.sqrt(counts.map(x => x * x).sum)
    counts.toVector.map(x => if norm == 0 then 0.0 else x / norm)

  def main(args: Array[String]): Unit =
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "embedding-stub")
    val binding = Await.result(new EmbeddingStub().start(args.headOption.fold(0)(_.toInt)), 10.seconds)
    println(s"Embedding stand-in on http://127.0.0.1:${binding.localAddress.getPort}")
