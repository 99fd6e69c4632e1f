/*
 * Exposes the caller's conversations and their activity lists as authenticated HTTP routes that
 * ask the conversation manager actor, always passing the session's public key. A None or false
 * reply becomes 404, which hides other users' conversations. The second half builds the matching
 * OpenAPI entries from shared schema values.
 */
package unnamed

import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** The caller's conversations: list, get, rename, set status, delete, and their activities. */
object ConversationPaths:
  import RouteSupport.{given, *}
  import ConversationManagerProtocol.*

  final case class ConversationStatusRequest(status: ConversationStatus)
  /**
   * The body is {"status": ...}, decoded with ConversationStatus's own decoder.
   */
  given Decoder[ConversationStatusRequest] = Decoder.forProduct1("status")(ConversationStatusRequest.apply)

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "conversations") {
      authenticated(services) { session =>
        // Every ask below is scoped to this key, so a request can only read or change the caller's
        // own conversations.
        val publicKey = session.identity.publicKey
        val manager = services.conversationManager
        // None from the manager becomes 404 "Conversation not found", and Some(record) becomes 200
        // with the record.
        def found(reply: Option[ConversationRecord]): Route =
          reply.fold(error(StatusCodes.NotFound, "Conversation not found"))(ok(_))
        // path(Segment) matches exactly one segment, so /{id}/status and /{id}/activities reach
        // their own branches and not this one.
        concat(
          pathEnd {
            get {
              onSuccess(manager.ask[List[ConversationRecord]](ListConversations(publicKey, _)))(ok(_))
            }
          },
          path(Segment) { id =>
            concat(
              get {
                onSuccess(manager.ask[Option[ConversationRecord]](GetConversation(publicKey, id, _)))(found)
              },
              patch {
                body[ConversationRenameRequest] { request =>
                  onSuccess(manager.ask[Option[ConversationRecord]](RenameConversation(publicKey, id, request.title, _)))(found)
                }
              },
              delete {
                onSuccess(manager.ask[Boolean](DeleteConversation(publicKey, id, _))) { deleted =>
                  // A successful delete replies {"success": true}; false, meaning missing, not
                  // owned or not deleted, becomes 404.
                  if deleted then ok(Map("success" -> true)) else error(StatusCodes.NotFound, "Conversation not found")
                }
              }
            )
          },
          path(Segment / "status") { id =>
            put {
              body[ConversationStatusRequest] { request =>
                onSuccess(manager.ask[Option[ConversationRecord]](SetConversationStatus(publicKey, id, request.status, _)))(found)
              }
            }
          },
          path(Segment / "activities") { id =>
            get {
              onSuccess(manager.ask[Option[List[Activity]]](ListActivities(publicKey, id, _))) {
                // A conversation with no activities gives 200 with an empty array; only an unowned
                // or missing conversation gives 404.
                _.fold(error(StatusCodes.NotFound, "Conversation not found"))(ok(_))
              }
            }
          }
        )
      }
    }

  /**
   * The enum is built from ConversationStatus.values, so the documented statuses follow the enum's
   * cases.
   */
  private val statusSchema = ApiSpec.enumSchema(ConversationStatus.values.map(_.toString).toSeq*)
  /**
   * Shared with other route groups that document usage statistics.
   */
  private[unnamed] val usageSchema = ApiSpec.objectSchema(
    "promptEvalCount" -> ApiSpec.integerSchema(), "evalCount" -> ApiSpec.integerSchema(), "llmCallCount" -> ApiSpec.integerSchema())
  private val conversationSchema = ApiSpec.objectSchema(
    "id" -> ApiSpec.stringSchema(), "publicKey" -> ApiSpec.stringSchema(), "sessionId" -> ApiSpec.stringSchema(),
    "title" -> ApiSpec.stringSchema(),
    "source" -> ApiSpec.nullableSchema(ApiSpec.objectSchema("channelType" -> ApiSpec.stringSchema())),
    "status" -> statusSchema, "usageStats" -> usageSchema,
    "createdAt" -> ApiSpec.stringSchema(), "updatedAt" -> ApiSpec.stringSchema())
  private val idParam = ApiSpec.pathParameter("id", "The conversation's id", ApiSpec.stringSchema())
  /**
   * The shared error set, which includes the 404 these operations return.
   */
  private val notFound = ApiSpec.errors

  /**
   * Mirrors the routes above. The /{id} entry holds get, patch and delete together, and the list
   * entry adds only the unauthenticated error, since it cannot return 404.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/conversations" -> ApiSpec.getItem(ApiSpec.operation(
      "listConversations", List(ApiSpec.tConv),
      ApiSpec.okResponses("The caller's conversations", ApiSpec.arraySchema(conversationSchema)) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "List the caller's conversations")),
    "/api/v1/conversations/{id}" -> ApiSpec.getPatchAndDeleteItem(
      ApiSpec.operation("getConversation", List(ApiSpec.tConv), ApiSpec.okResponses("The conversation", conversationSchema) ++ notFound,
        params = List(idParam), security = ApiSpec.sec, summary = "Get a conversation"),
      ApiSpec.operation("renameConversation", List(ApiSpec.tConv), ApiSpec.okResponses("The renamed conversation", conversationSchema) ++ notFound,
        params = List(idParam), security = ApiSpec.sec, summary = "Rename a conversation",
        requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("title" -> ApiSpec.stringSchema())))),
      ApiSpec.operation("deleteConversation", List(ApiSpec.tConv), ApiSpec.okResponses("Deleted", ApiSpec.successSchema) ++ notFound,
        params = List(idParam), security = ApiSpec.sec, summary = "Delete a conversation and its activities")),
    "/api/v1/conversations/{id}/status" -> ApiSpec.putItem(ApiSpec.operation(
      "setConversationStatus", List(ApiSpec.tConv), ApiSpec.okResponses("The conversation", conversationSchema) ++ notFound,
      params = List(idParam), security = ApiSpec.sec, summary = "Set a conversation's status (e.g. Archived)",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("status" -> statusSchema))))),
    "/api/v1/conversations/{id}/activities" -> ApiSpec.getItem(ApiSpec.operation(
      "listConversationActivities", List(ApiSpec.tConv),
      ApiSpec.okResponses("The conversation's activities, oldest first", ApiSpec.arraySchema(ActivityPaths.activitySchema)) ++ notFound,
      params = List(idParam), security = ApiSpec.sec, summary = "List a conversation's activities"))
  )
