/*
 * Exposes a GET endpoint at api/v1/events that resolves a session through SseSessions.sessionFor,
 * then streams the events SseEventBus yields for that session's public key, marshalled as
 * server-sent events. Stream termination is watched so connects and disconnects are logged, with
 * failures sorted by their message into debug-only logging or debug plus a warning. An OpenAPI
 * path map describing the endpoint is kept alongside and exposed through getOpenApiPaths.
 */
package unnamed

import app.ServiceContext
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.marshalling.sse.EventStreamMarshalling._
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import java.util.concurrent.TimeUnit

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

// ════════════════════════════════════════════════════════════════════════
// SSE event stream route — streams real-time events to authenticated clients
// ════════════════════════════════════════════════════════════════════════

object EventStreamRoutes extends LazyLogging {

  /** SSE endpoint: GET /api/v1/events
    * Streams real-time activity, initiative, and knowledge import events to authenticated users.
    */
  def eventStreamRoute(services: ServiceContext, sseBus: SseEventBus)(implicit system: typed.ActorSystem[?], ec: ExecutionContext): Route = {
    // Passed to sessionFor as its timeout; being lazy, it is only built when the session lookup
    // first asks for it.
    lazy val sseTimeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    path("api" / "v1" / "events") {
      get {
        SseSessions.sessionFor(services.sessionManager, system, sseTimeout) { session =>
          val publicKey = session.identity.publicKey
          logger.info("SSE client connected: publicKey={}", publicKey)
          // watchTermination hands back the source's own materialized value as `used` and the
          // callback returns it unchanged, so the stream behaves the same and only gains
          // completion logging.
          val source = sseBus.sourceFor(publicKey).watchTermination() { (used, future) =>
            future.onComplete {
              case Success(_) =>
                logger.info("SSE client disconnected: publicKey={}", publicKey)
              // The null check comes first because getMessage may be null and calling contains on
              // it would throw inside the callback; failures mentioning "terminated abruptly" or
              // "materializer" are logged at debug only.
              case Failure(e) if e.getMessage != null && (e.getMessage.contains("terminated abruptly") || e.getMessage.contains("materializer")) =>
                logger.debug("SSE client stream error: publicKey={}, error={}", publicKey, e.getMessage)
              // Any other failure puts the key and message at debug, while the warning line
              // carries neither.
              case Failure(e) =>
                logger.debug("SSE client stream error [publicKey={}, error={}]", publicKey, e.getMessage)
                logger.warn("SSE client stream error")
            }
            used
          }
          // The EventStreamMarshalling import is what lets this Source be rendered as a
          // text/event-stream response.
          complete(ToResponseMarshallable(source))
        }
      }
    }
  }

  // ── OpenAPI path documentation ──────────────────────────────────────────

  private val openApiPaths: Map[String, openapi.PathItem] = Map(
    "/api/v1/events" -> ApiSpec.getItem(ApiSpec.operation(
      "SSE event stream",
      List(ApiSpec.eventsTagValue),
      Map(
        "200" -> openapi.ApiResponse(
          "SSE stream established",
          Map("text/event-stream" -> openapi.MediaType(openapi.MediaType.noSchema))
        )
      ) ++ ApiSpec.unauthorizedResponses,
      params = List(ApiSpec.bearerHeaderParameter),
      security = ApiSpec.sec,
      description =
        "Server-Sent Events endpoint for streaming real-time activity and initiative notifications.\n" +
        "Event types: `activity` (status/progress updates), `initiative` (status changes), " +
        "`knowledge_import` (import progress for file import and platform shared-download).\n" +
        "A heartbeat comment is sent every 10 seconds. Clients should auto-reconnect on disconnection."
    ))
  )
  /**
   * Returns the same immutable map each time, for merging into the full API spec.
   */
  def getOpenApiPaths: Map[String, openapi.PathItem] = openApiPaths
}
