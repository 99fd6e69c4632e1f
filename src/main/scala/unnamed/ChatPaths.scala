/*
 * Accepts a chat message over HTTP and forwards it, with the caller's identity, roles and custom
 * role, to the conversation manager actor, which creates the conversation if needed and starts an
 * activity. The route replies 202 with the conversation and activity ids, or 404. `send` and
 * `requestBody` are shared with the streaming variant, which passes its own listener.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import unnamed.ConversationManagerProtocol.{MessageAccepted, SendMessage}

import scala.concurrent.{ExecutionContext, Future}

/** Sends a message to a conversation (a new one without `conversationId`); the message starts an activity. */
object ChatPaths:
  import RouteSupport.{given, *}

  final case class ChatRequest(text: String, conversationId: Option[String])
  /**
   * forProduct2 decodes the Option field so that a missing or null conversationId becomes None,
   * which makes the manager create a new conversation.
   */
  given Decoder[ChatRequest] = Decoder.forProduct2("text", "conversationId")(ChatRequest.apply)
  /**
   * Writes the reply as {"conversationId": ..., "activityId": ...}, the 202 body described in the
   * spec below.
   */
  given Encoder[MessageAccepted] = Encoder.forProduct2("conversationId", "activityId")(m => (m.conversationId, m.activityId))

  /** Starts the activity as the caller, with their roles and custom role; None when the conversation is not theirs. */
  def send(services: ServiceContext, session: hefty.core.session.SessionManager.Session, request: ChatRequest,
           listener: Option[ActorRef[ActivityMessage]])(using ActorSystem[?]): Future[Option[MessageAccepted]] =
    // The `_` is the ask's reply address. The session's public key scopes ownership, its token
    // becomes the new conversation's session id, and no attachments are sent.
    services.conversationManager.ask[Option[MessageAccepted]](SendMessage(session.identity.publicKey, session.token,
      request.conversationId, request.text, session.roles, _, session.customRoleConfig, listener = listener))

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "chat") {
      post {
        authenticated(services) { session =>
          body[ChatRequest] { request =>
            // No listener is passed here; the activity's events reach the caller only through the
            // general event stream.
            onSuccess(send(services, session, request, None)) {
              case Some(accepted) => json(StatusCodes.Accepted, accepted)
              // None covers both a missing conversation and one owned by another user, so neither
              // reveals that the other exists.
              case None => error(StatusCodes.NotFound, "Conversation not found")
            }
          }
        }
      }
    }

  /**
   * Shared with ChatStreamPaths so that both send routes document the same body.
   */
  private[unnamed] val requestBody = ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
    "text" -> ApiSpec.stringSchema("The message"),
    "conversationId" -> ApiSpec.nullableSchema(ApiSpec.stringSchema("The conversation; left out, a new one titled after the message"))))

  /**
   * Documents the 202 reply shape that the MessageAccepted encoder above produces, plus the shared
   * error responses.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/chat" -> ApiSpec.postItem(ApiSpec.operation(
      "sendMessage", List(ApiSpec.tChat),
      Map("202" -> ApiSpec.jsonResponse("The activity started for the message",
        ApiSpec.objectSchema("conversationId" -> ApiSpec.stringSchema(), "activityId" -> ApiSpec.stringSchema()))) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Send a message; it starts an activity",
      description = "The activity's events reach the caller's event stream (GET /api/v1/events) as type `activity`.",
      requestBody = Some(requestBody)))
  )
