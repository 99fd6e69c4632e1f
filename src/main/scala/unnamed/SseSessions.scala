/*
 * Gives routes a directive that turns a bearer token into the caller's session by asking the
 * session manager actor to validate it. A missing or non-bearer Authorization header, or a token
 * the manager rejects, ends the request with a 401 that carries a Bearer challenge and a JSON
 * error. A failed or timed-out ask fails the route instead.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import org.apache.pekko.http.scaladsl.model.headers.{`WWW-Authenticate`, Authorization, HttpChallenge, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.server.{Directive1, StandardRoute}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.util.Timeout

import scala.util.{Failure, Success}

/** Resolves the caller's session from the `Authorization: Bearer <token>` header. */
object SseSessions {

  /** Provides the session of a valid bearer token; answers 401 otherwise. */
  def sessionFor(
    sessionManager: ActorRef[SessionManager.Command],
    system: ActorSystem[?],
    timeout: Timeout
  ): Directive1[SessionManager.Session] =
    optionalHeaderValueByType(Authorization).flatMap {
      case Some(Authorization(OAuth2BearerToken(token))) =>
        // The ask needs the actor system and a timeout in scope, both taken from the arguments.
        given ActorSystem[?] = system
        given Timeout = timeout
        onComplete(sessionManager.ask[Either[SessionManager.SessionError, SessionManager.Session]](
          SessionManager.ValidateToken(token, _)
        )).flatMap {
          case Success(Right(session)) => provide(session)
          case Success(Left(error)) => unauthorized(error.message)
          // A failed or timed-out ask goes to failWith, so the outer exception handling picks the
          // status rather than this 401 path.
          case Failure(e) => StandardRoute.toDirective(failWith(e))
        }
      case _ => unauthorized("Missing bearer token")
    }

  private def unauthorized(message: String): Directive1[SessionManager.Session] =
    // The completed response is wrapped as a Directive1 so it can stand in any branch where a
    // session would be provided.
    StandardRoute.toDirective(complete(HttpResponse(
      StatusCodes.Unauthorized,
      headers = List(`WWW-Authenticate`(HttpChallenge("Bearer", None))),
      entity = HttpEntity(ContentTypes.`application/json`, Json.obj("error" -> Json.fromString(message)).noSpaces)
    )))
}
