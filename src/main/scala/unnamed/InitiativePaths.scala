/*
 * Keeps the route-group shape while contributing nothing; reject lets routes concatenated with it
 * handle every request.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** This group serves no routes. */
object InitiativePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty
