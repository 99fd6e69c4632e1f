/*
 * Serves GET (list) and POST (create) on /api/v1/custom-roles for authenticated sessions, and
 * describes the same endpoint in the OpenAPI path map. Both handlers forward to the session
 * manager through RouteSupport helpers. Listing asks for ListCustomRoles; creating sends
 * CreateCustomRole with the caller's public key and the decoded body.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** Custom roles: the instrument rules a user follows once an Owner or Admin gives them the role. */
object CustomRolePaths:
  import RouteSupport.*
  import CustomRoleCompanion.given
  import CustomRoleConfigCompanion.given

  final case class CreateCustomRoleRequest(name: String, description: String, config: CustomRoleConfig)
  given Decoder[CreateCustomRoleRequest] =
    // All three fields are required. config goes through CustomRoleConfig's decoder, where missing
    // fields take the USER defaults.
    Decoder.forProduct3("name", "description", "config")(CreateCustomRoleRequest.apply)

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    path("api" / "v1" / "custom-roles") {
      authenticated(services) { session =>
        concat(
          get {
            // The trailing underscore leaves the message's last argument for askSessions to
            // supply. A failed ask fails the route through onSuccess.
            onSuccess(askSessions[List[CustomRole]](services)(SessionManager.ListCustomRoles(_)))(ok(_))
          },
          post {
            body[CreateCustomRoleRequest] { request =>
              // The creator's key comes from the authenticated session, not from the request body.
              sessionReply[CustomRole](services)(SessionManager.CreateCustomRole(
                session.identity.publicKey, request.name, request.description, request.config, _))
            }
          }
        )
      }
    }

  /**
   * Lists the same six fields as CustomRoleConfig. Keep it in step with that case class.
   */
  private val configSchema = ApiSpec.objectSchema(
    "allowedInstruments" -> ApiSpec.arraySchema(ApiSpec.stringSchema()),
    "allowedCategories" -> ApiSpec.arraySchema(ApiSpec.stringSchema()),
    "allowedOrigins" -> ApiSpec.arraySchema(ApiSpec.stringSchema()),
    "maxRiskLevel" -> ApiSpec.stringSchema(), "accessMode" -> ApiSpec.stringSchema(),
    "deniedInstruments" -> ApiSpec.arraySchema(ApiSpec.stringSchema()))
  private val roleSchema = ApiSpec.objectSchema(
    "id" -> ApiSpec.stringSchema(), "name" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema(),
    "config" -> configSchema)

  /**
   * Both operations carry the admin tag and security. Create also advertises 403 on top of the
   * shared error responses.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/custom-roles" -> ApiSpec.getAndPostItem(
      ApiSpec.operation("listCustomRoles", List(ApiSpec.tAdmin),
        ApiSpec.okResponses("All custom roles", ApiSpec.arraySchema(roleSchema)) ++ ApiSpec.unauth,
        security = ApiSpec.sec, summary = "List custom roles"),
      ApiSpec.operation("createCustomRole", List(ApiSpec.tAdmin),
        ApiSpec.okResponses("The new role", roleSchema) ++ ApiSpec.errors + ("403" -> ApiSpec.e403),
        security = ApiSpec.sec, summary = "Create a custom role (Owner or Admin)",
        requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
          "name" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema(), "config" -> configSchema)))))
  )
