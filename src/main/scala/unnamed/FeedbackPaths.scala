/*
 * Serves POST /api/v1/feedback to authenticated callers: it decodes the body, writes a single log
 * line and answers 202 with {"success":true}. paths describes the same endpoint for the OpenAPI
 * document.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** User feedback (`FeedbackBody`). Nothing in the program keeps it, so it is written to the log. */
object FeedbackPaths extends LazyLogging:
  import RouteSupport.*

  def routes(services: ServiceContext, eventBus: SseEventBus)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "feedback") {
      post {
        authenticated(services) { session =>
          body[FeedbackBody] { feedback =>
            // A missing activityId adds nothing to the line. With one, the line reads e.g.
            // "Feedback (bug) from <key> on activity a1: it broke".
            logger.info(s"Feedback (${feedback.feedbackType}) from ${session.identity.publicKey}" +
              s"${feedback.activityId.fold("")(id => s" on activity $id")}: ${feedback.message}")
            json(StatusCodes.Accepted, Map("success" -> true))
          }
        }
      }
    }

  /**
   * The key must match the route's path above.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/feedback" -> ApiSpec.postItem(ApiSpec.operation(
      "sendFeedback", List(ApiSpec.tFB),
      Map("202" -> ApiSpec.jsonResponse("Feedback accepted", ApiSpec.successSchema)) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Send feedback, optionally about an activity",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "feedbackType" -> ApiSpec.stringSchema(), "message" -> ApiSpec.stringSchema(),
        "activityId" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))))))
  )
