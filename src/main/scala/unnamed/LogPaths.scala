package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** No first-commit model or service gives this group routes yet. */
object LogPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty
