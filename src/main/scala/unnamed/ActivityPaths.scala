/*
 * HTTP routes under /api/v1/activities/{id} for a signed-in caller, plus their OpenAPI
 * description. Each route asks the conversation manager actor and passes the caller's public key,
 * so the manager decides whether the activity is the caller's. GET returns the activity or a 404.
 * Stop and cue answer {"success": true}, or a 404 when the manager replies false. The schemas
 * below describe the JSON these routes return.
 */
package unnamed

import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** An activity of the caller: get it with its loops and usage, stop it (`Stop`), or cue it (`Cue`). */
object ActivityPaths:
  import RouteSupport.{given, *}
  import ConversationManagerProtocol.*

  final case class StopRequest(reason: Option[String])
  /**
   * A missing or null "reason" decodes to None.
   */
  given Decoder[StopRequest] = Decoder.forProduct1("reason")(StopRequest.apply)
  final case class CueRequest(cue: String)
  /**
   * This decoder requires "cue"; a body without it does not decode.
   */
  given Decoder[CueRequest] = Decoder.forProduct1("cue")(CueRequest.apply)

  /**
   * The reason used when the stop body gives none.
   */
  private val StoppedByUser = "Stopped by the user"

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "activities" / Segment) { id =>
      authenticated(services) { session =>
        // Every ask carries this key, so a caller can reach only activities the manager ties to
        // it.
        val publicKey = session.identity.publicKey
        val manager = services.conversationManager
        // Turns the manager's Boolean into a success body or a 404.
        def running(accepted: Boolean): Route =
          if accepted then ok(Map("success" -> true)) else error(StatusCodes.NotFound, "No running activity with that id")
        concat(
          pathEnd {
            get {
              // None from the manager becomes a 404.
              onSuccess(manager.ask[Option[Activity]](GetActivity(publicKey, id, _))) {
                _.fold(error(StatusCodes.NotFound, "Activity not found"))(ok(_))
              }
            }
          },
          path("stop") {
            post {
              // The body is optional: without one the reason is StoppedByUser.
              entity(as[String]) { text =>
                // Invalid JSON, an empty body or a missing or null reason all fall back to
                // StoppedByUser. Example: {"reason":"done"} gives "done", while "" gives
                // StoppedByUser.
                val reason = io.circe.parser.decode[StopRequest](text).toOption.flatMap(_.reason).getOrElse(StoppedByUser)
                onSuccess(manager.ask[Boolean](StopActivity(publicKey, id, reason, _)))(running)
              }
            }
          },
          path("cue") {
            post {
              body[CueRequest] { request =>
                onSuccess(manager.ask[Boolean](CueActivity(publicKey, id, request.cue, _)))(running)
              }
            }
          }
        )
      }
    }

  /**
   * Schema for one planned action in a loop's "planned" array.
   */
  private val summarySchema = ApiSpec.objectSchema(
    "instrument" -> ApiSpec.stringSchema(), "rationale" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "riskLevel" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "loopNumber" -> ApiSpec.nullableSchema(ApiSpec.integerSchema()))
  private val executedSchema = ApiSpec.objectSchema(
    "instrument" -> ApiSpec.stringSchema(), "status" -> ApiSpec.stringSchema(), "success" -> ApiSpec.booleanSchema(),
    "filePath" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "stdoutPreview" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "error" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))
  private val loopSchema = ApiSpec.objectSchema(
    "loopNumber" -> ApiSpec.integerSchema(), "text" -> ApiSpec.stringSchema(),
    "planned" -> ApiSpec.arraySchema(summarySchema), "executedActions" -> ApiSpec.arraySchema(executedSchema),
    "thinking" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))
  /**
   * Visible across the package so other specs can reuse it. The status enum is built from
   * ActivityStatus.values, so it follows that enum.
   */
  private[unnamed] val activitySchema = ApiSpec.objectSchema(
    "id" -> ApiSpec.stringSchema(), "conversationId" -> ApiSpec.stringSchema(),
    "input" -> ApiSpec.objectSchema("rawText" -> ApiSpec.nullableSchema(ApiSpec.stringSchema())),
    "reasoningLoops" -> ApiSpec.arraySchema(loopSchema), "response" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "status" -> ApiSpec.enumSchema(ActivityStatus.values.map(_.toString).toSeq*),
    "createdAt" -> ApiSpec.stringSchema(), "completedAt" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "usageStats" -> ApiSpec.nullableSchema(ConversationPaths.usageSchema), "truncated" -> ApiSpec.booleanSchema(),
    "finishReason" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))
  private val idParam = ApiSpec.pathParameter("id", "The activity's id", ApiSpec.stringSchema())
  /**
   * The stop and cue responses: the success schema plus the shared error responses.
   */
  private val accepted = ApiSpec.okResponses("Accepted", ApiSpec.successSchema) ++ ApiSpec.errors

  /**
   * Keys are OpenAPI path templates matching the routes above.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/activities/{id}" -> ApiSpec.getItem(ApiSpec.operation(
      "getActivity", List(ApiSpec.tAct), ApiSpec.okResponsesWithErrors("The activity with its loops and usage", activitySchema),
      params = List(idParam), security = ApiSpec.sec, summary = "Get an activity")),
    "/api/v1/activities/{id}/stop" -> ApiSpec.postItem(ApiSpec.operation(
      "stopActivity", List(ApiSpec.tAct), accepted, params = List(idParam), security = ApiSpec.sec,
      summary = "Stop a running activity", description = "404 when the activity is not the caller's or is not running.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("reason" -> ApiSpec.stringSchema()))))),
    "/api/v1/activities/{id}/cue" -> ApiSpec.postItem(ApiSpec.operation(
      "cueActivity", List(ApiSpec.tAct), accepted, params = List(idParam), security = ApiSpec.sec,
      summary = "Give a running activity a cue for its next loop",
      description = "404 when the activity is not the caller's or is not running.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("cue" -> ApiSpec.stringSchema())))))
  )
