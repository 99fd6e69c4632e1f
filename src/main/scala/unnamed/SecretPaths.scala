/*
 * Handles PUT /api/v1/secrets: the caller's session is checked, only an Owner or Admin passes, and
 * the decoded body's key, value and description go to the secret store that StaticFileServer picks
 * for that key. When the key is the platform API key secret, the shared platform config also takes
 * the new value. The paths map describes the same endpoint for the API spec.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** Secrets: set one into the secret store (Owner or Admin). The platform's API key is one of them. */
object SecretPaths:
  import RouteSupport.*

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "secrets") {
      put {
        authenticated(services) { session =>
          privileged(session) {
            // A body that does not decode as SetSecretRequest answers 400, and nothing is stored.
            body[SetSecretRequest] { request =>
              StaticFileServer.secretStore(request.key).set(request.key, request.value, request.description)
              if request.key == LicenseModule.PlatformApiKeySecret then
                services.platformConfigRef.updateAndGet(_.copy(apiKey = Some(request.value)))
              ok(io.circe.Json.obj("success" -> io.circe.Json.True))
            }
          }
        }
      }
    }

  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/secrets" -> ApiSpec.putItem(ApiSpec.operation(
      "setSecret", List(ApiSpec.tSec), ApiSpec.okResponses("Stored", ApiSpec.success) ++ ApiSpec.errors + ("403" -> ApiSpec.e403),
      security = ApiSpec.sec, summary = "Store a secret (Owner or Admin)",
      description = s"The secret `${LicenseModule.PlatformApiKeySecret}` is the platform's API key.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "key" -> ApiSpec.stringSchema(), "value" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema())))))
  )
