// Stand-in for an embedding host. It answers Ollama's POST /api/embed ({"model", "input", "dimensions"?}
// -> {"model", "embeddings": [[...]]}) and the OpenAI-compatible POST /v1/embeddings
// ({"model", "input", "dimensions"?} -> {"data": [{"index", "embedding"}]}). Each vector is computed from
// its text: a hashed bag of its lower-cased words, `dimensions` long (768 when not given), scaled to
// length 1. `requests` counts the requests it served.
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

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

final class EmbeddingStub:
  val requests = new AtomicInteger()

  def start(port: Int = 0)(using system: ActorSystem[?]): Future[Http.ServerBinding] =
    Http(system.classicSystem).newServerAt("127.0.0.1", port).bind(route)

  val route: Route =
    post {
      (path("api" / "embed") & entity(as[String])) { raw => answer(raw, ollama = true) } ~
        (path("v1" / "embeddings") & entity(as[String])) { raw => answer(raw, ollama = false) }
    }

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
