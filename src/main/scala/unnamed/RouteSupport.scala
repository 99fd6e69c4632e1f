package unnamed

import hefty.core.session.SessionManager
import hefty.core.session.SessionManager.SessionError
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.decode
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.{Directive0, Directive1, Route, StandardRoute}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.util.Timeout

import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

/** What the route groups share: JSON in and out, the caller's session, and asking SessionManager. */
object RouteSupport:
  given timeout: Timeout = Timeout(30.seconds)

  def json[T: Encoder](status: StatusCode, value: T): StandardRoute =
    complete(HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, value.asJson.noSpaces)))

  def ok[T](value: T)(using Encoder[T]): StandardRoute = json(StatusCodes.OK, value)

  def error(status: StatusCode, message: String): StandardRoute = json(status, Json.obj("error" -> Json.fromString(message)))

  /** The request body decoded as T; 400 with the decoder's message otherwise. */
  def body[T](using Decoder[T]): Directive1[T] =
    entity(as[String]).flatMap { text =>
      decode[T](text).fold(e => StandardRoute.toDirective(error(StatusCodes.BadRequest, e.getMessage)), provide)
    }

  /** The caller's session from the bearer token; 401 without a valid one. */
  def authenticated(services: ServiceContext)(using system: ActorSystem[?]): Directive1[SessionManager.Session] =
    SseSessions.sessionFor(services.sessionManager, system, timeout)

  /** Lets only an Owner or Admin through; 403 otherwise. */
  def privileged(session: SessionManager.Session): Directive0 =
    if session.roles.exists(r => r == UserRole.Owner || r == UserRole.Admin) then pass
    else StandardRoute.toDirective(error(StatusCodes.Forbidden, "Only an Owner or Admin may do this"))

  def askSessions[A](services: ServiceContext)(message: ActorRef[A] => SessionManager.Command)(using ActorSystem[?]): Future[A] =
    services.sessionManager.ask(message)

  /** Asks SessionManager and completes with the answer, or with the status its SessionError stands for. */
  def sessionReply[A](services: ServiceContext)(message: SessionManager.Reply[A] => SessionManager.Command)
                     (using Encoder[A], ActorSystem[?]): Route =
    onSuccess(askSessions(services)(message)) {
      case Right(value) => ok(value)
      case Left(SessionError.Unauthorized(reason)) => error(StatusCodes.Unauthorized, reason)
      case Left(SessionError.Forbidden(reason)) => error(StatusCodes.Forbidden, reason)
      case Left(SessionError.NotFound(reason)) => error(StatusCodes.NotFound, reason)
    }
