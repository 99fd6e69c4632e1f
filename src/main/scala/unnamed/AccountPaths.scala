/*
 * Serves two routes under /api/v1/account, each answered by the session actor, and the OpenAPI
 * paths that document them. Both routes need an authenticated session, and the public key always
 * comes from that session, never from the request. So a caller can only read or change their own
 * record. The paths map mirrors the routes, with the same operation names, tags and schemas.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** The caller's own account: the instructions the agent follows for them, and their token usage. */
object AccountPaths:
  import RouteSupport.*

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "account") {
      authenticated(services) { session =>
      // Taking the key from the session rather than from a parameter binds both routes to the
      // caller.
      val publicKey = session.identity.publicKey
      concat(
        path("instructions") {
          put {
            body[SetInstructionsRequest] { request =>
              // SetInstructions answers with the whole updated User; blank instructions clear
              // them.
              sessionReply[SessionManager.User](services)(SessionManager.SetInstructions(publicKey, request.instructions, _))
            }
          }
        },
        path("usage") {
          get {
            // An unknown key comes back as a NotFound error from the actor.
            sessionReply[UsageStatsResponse](services)(SessionManager.GetUsage(publicKey, _))
          }
        }
      )
      }
    }

  /**
   * Describes the usage reply: the token stats object beside activityCount.
   */
  private val usageSchema = ApiSpec.objectSchema(
    "stats" -> ApiSpec.objectSchema(
      "promptEvalCount" -> ApiSpec.integerSchema(), "evalCount" -> ApiSpec.integerSchema(),
      "llmCallCount" -> ApiSpec.integerSchema()),
    "activityCount" -> ApiSpec.integerSchema())

  /**
   * Keys are the full paths, matching the prefixes the routes above serve.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/account/instructions" -> ApiSpec.putItem(ApiSpec.operation(
      "setInstructions", List(ApiSpec.tAccount), ApiSpec.okResponsesWithErrors("The updated user", ApiSpec.objectSchema()),
      security = ApiSpec.sec, summary = "Set the instructions the agent follows for the caller",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("instructions" -> ApiSpec.stringSchema()))))),
    "/api/v1/account/usage" -> ApiSpec.getItem(ApiSpec.operation(
      "getUsage", List(ApiSpec.tAccount), ApiSpec.okResponsesWithErrors("The caller's token usage", usageSchema),
      security = ApiSpec.sec, summary = "The caller's token usage and activity count"))
  )
