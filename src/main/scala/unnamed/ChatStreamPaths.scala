/*
 * Streams the events of one activity back over the same HTTP request as server-sent events. An
 * actor-backed source is materialized first, its actor is handed to ChatPaths.send as the
 * activity's listener, and the response then streams that source until the activity answers, fails
 * or stops.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.adapter.*
import org.apache.pekko.http.scaladsl.marshalling.sse.EventStreamMarshalling.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.{Sink, Source}

import scala.concurrent.ExecutionContext

/** Sends a message like ChatPaths and streams the activity's events (SSE, type `activity`) until its final one. */
object ChatStreamPaths:
  import RouteSupport.{given, *}
  import ChatPaths.given

  /**
   * These three event types end an activity; any other event is an intermediate update.
   */
  private def isFinal(message: ActivityMessage): Boolean = message match
    case _: ActivityResponse | _: ActivityFailed | _: ActivityStopped => true
    case _ => false

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "chat" / "stream") {
      post {
        authenticated(services) { session =>
          body[ChatPaths.ChatRequest] { request =>
            // preMaterialize creates the listener actor before the message is sent, so no early
            // event is lost. The empty matchers mean no message completes or fails the source, and
            // dropHead discards the oldest of up to 256 buffered events when the client reads too
            // slowly.
            val (listener, events) = Source.actorRef[ActivityMessage](
              completionMatcher = PartialFunction.empty, failureMatcher = PartialFunction.empty,
              bufferSize = 256, overflowStrategy = OverflowStrategy.dropHead).preMaterialize()
            onSuccess(ChatPaths.send(services, session, request, Some(listener.toTyped[ActivityMessage]))) {
              case Some(_) =>
                // inclusive = true sends the final event itself before the stream completes; each
                // event's JSON becomes the data of an SSE event typed "activity".
                complete(events.takeWhile(!isFinal(_), inclusive = true)
                  .map(m => ServerSentEvent(ActivityMessage.toJson(m).noSpaces, "activity")))
              case None =>
                // The source was already materialized, so running it into a cancelled sink shuts
                // down its listener actor when no activity starts.
                events.runWith(Sink.cancelled)
                error(StatusCodes.NotFound, "Conversation not found")
            }
          }
        }
      }
    }

  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/chat/stream" -> ApiSpec.postItem(ApiSpec.operation(
      "sendMessageStreaming", List(ApiSpec.tChat),
      Map("200" -> openapi.ApiResponse("The activity's events, up to its answer, failure or stop",
        Map("text/event-stream" -> openapi.MediaType(openapi.MediaType.noSchema)))) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Send a message and stream the activity it starts",
      description = "Each event has type `activity` and the event's JSON as data; its `type` field names the event " +
        "(ActivityStatusChanged, ProgressMessage, PlanProposed, ActivityResponse, ...).",
      requestBody = Some(ChatPaths.requestBody)))
  )
