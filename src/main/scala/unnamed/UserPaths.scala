/*
 * Serves three user-management endpoints under api/v1/users and publishes OpenAPI descriptions for
 * them. Each route first passes the authenticated directive. It then builds a SessionManager
 * command from the caller's public key, the path key and any decoded body, and sessionReply
 * returns the typed reply. No role check appears in these routes; the requester key travels with
 * every command. The paths map is built separately and is static. Its userSchema, keyParam and
 * adminErrors are made once and shared by the three operations, so a new field in the user reply
 * must be added to userSchema by hand.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** Users, managed by an Owner or Admin: list, update (roles, custom role, name, priority) and status. */
object UserPaths:
  import RouteSupport.*
  import UpdateUserRequestCompanion.given

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "users") {
      authenticated(services) { session =>
        // This key identifies the caller and goes into every command; the path's publicKey names
        // the user being acted on, and the two may differ.
        val requester = session.identity.publicKey
        concat(
          pathEnd {
            get {
              // The `_` leaves the reply-to argument open, so sessionReply can fill it when it
              // asks the SessionManager.
              sessionReply[List[SessionManager.User]](services)(SessionManager.ListUsers(requester, _))
            }
          },
          path(Segment) { publicKey =>
            patch {
              // The UpdateUserRequest decoder comes from the UpdateUserRequestCompanion given
              // import. The published description promises that absent fields keep their value and
              // that null clears displayName or customRoleId.
              body[UpdateUserRequest] { update =>
                sessionReply[SessionManager.User](services)(SessionManager.UpdateUser(requester, publicKey, update, _))
              }
            }
          },
          path(Segment / "status") { publicKey =>
            put {
              body[UpdateUserStatusRequest] { request =>
                // Only the status field of the decoded request is forwarded.
                sessionReply[SessionManager.User](services)(SessionManager.SetUserStatus(requester, publicKey, request.status, _))
              }
            }
          }
        )
      }
    }

  /**
   * The role and status enums list their case names from `values`, so a case added to UserRole or
   * UserStatus shows up in the spec without editing this schema.
   */
  private val userSchema = ApiSpec.objectSchema(
    "publicKey" -> ApiSpec.stringSchema(), "displayName" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "roles" -> ApiSpec.arraySchema(ApiSpec.enumSchema(UserRole.values.map(_.toString).toSeq*)),
    "customRoleId" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "status" -> ApiSpec.enumSchema(UserStatus.values.map(_.toString).toSeq*),
    "priority" -> ApiSpec.integerSchema(), "instructions" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "activityCount" -> ApiSpec.integerSchema())
  private val keyParam = ApiSpec.pathParameter("publicKey", "The user's public key", ApiSpec.stringSchema())
  /**
   * Adds a 403 response to the shared error set, for callers who are neither Owner nor Admin.
   */
  private val adminErrors = ApiSpec.errors + ("403" -> ApiSpec.e403)

  /**
   * The keys use the OpenAPI `{publicKey}` template, which corresponds to the `Segment` matched in
   * routes.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/users" -> ApiSpec.getItem(ApiSpec.operation(
      "listUsers", List(ApiSpec.tAdmin), ApiSpec.okResponses("All users", ApiSpec.arraySchema(userSchema)) ++ adminErrors,
      security = ApiSpec.sec, summary = "List users (Owner or Admin)")),
    "/api/v1/users/{publicKey}" -> openapi.PathItem(patch = Some(ApiSpec.operation(
      "updateUser", List(ApiSpec.tAdmin), ApiSpec.okResponses("The updated user", userSchema) ++ adminErrors,
      params = List(keyParam), security = ApiSpec.sec, summary = "Update a user (Owner or Admin)",
      description = "A field left out keeps its value; displayName or customRoleId set to null clears it.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "displayName" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
        "roles" -> ApiSpec.arraySchema(ApiSpec.enumSchema(UserRole.values.map(_.toString).toSeq*)),
        "customRoleId" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
        "priority" -> ApiSpec.integerSchema())))))),
    "/api/v1/users/{publicKey}/status" -> ApiSpec.putItem(ApiSpec.operation(
      "setUserStatus", List(ApiSpec.tAdmin), ApiSpec.okResponses("The updated user", userSchema) ++ adminErrors,
      params = List(keyParam), security = ApiSpec.sec, summary = "Set a user's status (Owner or Admin)",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "status" -> ApiSpec.enumSchema(UserStatus.values.map(_.toString).toSeq*))))))
  )
