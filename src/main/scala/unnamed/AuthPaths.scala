/*
 * Serves one public POST route that turns a public key into a session by asking the session
 * manager, and describes that same route for the OpenAPI document.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** Sign-in: a public key gets a session token (the first key ever becomes the Owner). */
object AuthPaths:
  import RouteSupport.*

  final case class AuthenticateRequest(publicKey: String)
  /**
   * The body must be a JSON object with a string field publicKey; any other shape fails in the
   * body directive, before the session manager is asked.
   */
  given Decoder[AuthenticateRequest] = Decoder.forProduct1("publicKey")(AuthenticateRequest.apply)

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "auth" / "authenticate") {
      post {
        body[AuthenticateRequest] { request =>
          // The `_` is the reply address that the session reply helper supplies; the session
          // manager's answer to Authenticate for the key decides the response.
          sessionReply[SessionManager.Session](services)(SessionManager.Authenticate(request.publicKey, _))
        }
      }
    }

  /**
   * The spec entry is keyed by the same path as the route above. It adds 403 to the shared errors
   * and uses the public security setting, since the caller has no session yet.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/auth/authenticate" -> ApiSpec.postItem(ApiSpec.operation(
      "authenticate", List(ApiSpec.tAuth),
      ApiSpec.okResponses("Session token", ApiSpec.token) ++ ApiSpec.errors + ("403" -> ApiSpec.e403),
      security = ApiSpec.pub,
      summary = "Sign in with a public key",
      description = "Opens a session for the public key. The first key ever to sign in becomes the Owner; later ones are users.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("publicKey" -> ApiSpec.stringSchema("The caller's public key"))))
    ))
  )
