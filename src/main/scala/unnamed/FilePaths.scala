package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.nio.file.Paths
import scala.concurrent.ExecutionContext

/**
 * The files of an activity (the `{externalBaseUrl}/api/v1/activities/{id}/files` URL the model is given):
 * paths under the conversation's folder, where the actions write; a bare file name is also looked up
 * among the activity's action outputs. A path that climbs out of the folder is refused with 403.
 */
object FilePaths:
  import RouteSupport.{given, *}

  def routes(services: ServiceContext, eventBus: SseEventBus)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "activities" / Segment / "files" / Segments) { (id, segments) =>
      val subPath = segments.mkString("/")
      get {
        authenticated(services) { session =>
          onSuccess(services.conversationManager.ask[Option[Activity]](
            ConversationManagerProtocol.GetActivity(session.identity.publicKey, id, _))) { activity =>
            val dataDir = Paths.get(services.mergedTypesafeConfig.getString("hefty.data.dir"))
            activity.flatMap(a => ConversationDirectories.resolve(dataDir, a.conversationId)) match
              case Some(dir) => StaticFileServer.serveFile(dir, subPath, Seq(dir.resolve("actions").resolve(id)))
              case None => error(StatusCodes.NotFound, "Activity not found")
          }
        }
      }
    }

  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/activities/{id}/files/{path}" -> ApiSpec.getItem(ApiSpec.operation(
      "getActivityFile", List(ApiSpec.tFile),
      Map("200" -> openapi.ApiResponse("The file, with a content type from its extension"),
        "403" -> ApiSpec.errorResponse("Path traversal not allowed")) ++ ApiSpec.errors,
      params = List(
        ApiSpec.pathParameter("id", "The activity's id", ApiSpec.stringSchema()),
        ApiSpec.pathParameter("path", "The file's path in the conversation's folder, e.g. actions/<id>/action_1.txt", ApiSpec.stringSchema())),
      security = ApiSpec.sec, summary = "Download a file an activity's actions wrote"))
  )
