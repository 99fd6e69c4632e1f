/*
 * Serves and documents the routes under api/v1/platform: the link settings, the plan derived from
 * the certificate level, the certificate list, a confirmation round trip with the platform, and a
 * manual recheck. The link settings live in services.platformConfigRef, which every handler reads
 * and the PUT updates atomically. Certificates are not held here; each request finds the licence
 * recheck actor through the receptionist and asks it, and the routes that can change the licence
 * outcome send it RecheckNow. The paths map at the end has to track the routes above.
 */
package unnamed

import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.receptionist.Receptionist
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import unnamed.LicenseCertificateSummaryCompanion.given

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/** The platform link: its settings, the plan the licences grant, the certificates, and their confirmation. */
object PlatformPaths:
  import RouteSupport.{given, *}

  /**
   * The API key is reported only as apiKeySet, so neither the GET nor the PUT reply contains the
   * key.
   */
  private def configJson(c: ServerConfig.PlatformConfig): Json = Json.obj(
    "enabled" -> c.enabled.asJson, "url" -> c.url.asJson, "apiKeySet" -> c.apiKey.isDefined.asJson,
    "syncIntervalMinutes" -> c.syncIntervalMinutes.asJson, "submitErrorLogs" -> c.submitErrorLogs.asJson)

  /** The running licence recheck actor, found through the receptionist. */
  private def recheckActor(using system: ActorSystem[?], ec: ExecutionContext): Future[Option[ActorRef[LicenseRecheck.RecheckEvent]]] =
    // Asks the receptionist for the RecheckServiceKey listing and takes the first instance; the
    // result is None when no recheck actor is registered.
    system.receptionist.ask[Receptionist.Listing](Receptionist.Find(LicenseRecheck.RecheckServiceKey, _))
      .map(_.serviceInstances(LicenseRecheck.RecheckServiceKey).headOption)

  /**
   * Fire and forget: when no actor is registered nothing is sent, and a failed lookup is dropped
   * without an error.
   */
  private def recheckNow()(using ActorSystem[?], ExecutionContext): Unit =
    recheckActor.foreach(_.foreach(_ ! LicenseRecheck.RecheckNow))

  def planOf(level: Option[LicenseLevel]): PlanInfo =
    // Passes the level through mergeLevels with no first argument and reads the result as a slug.
    // It falls back to Basic when the level is absent or either step gives None.
    val chosen = LicenseLevel.mergeLevels(None, level).flatMap(LicenseLevel.fromSlug).getOrElse(LicenseLevel.Basic)
    // The plan's name is the level's toString, and the limits are always the empty PlanLimits.
    PlanInfo(chosen.slug, chosen.toString, PlanLimits())

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "platform") {
      authenticated(services) { session =>
        concat(
          path("config") {
            concat(
              get(ok(configJson(services.platformConfigRef.get))),
              put {
                privileged(session) {
                  body[PlatformConfigRequest] { r =>
                    // updateAndGet applies the merge atomically, so two concurrent PUTs cannot
                    // lose each other's fields. Each absent field keeps its current value, which
                    // means this route can replace an API key but cannot clear it.
                    val updated = services.platformConfigRef.updateAndGet(c => c.copy(
                      enabled = r.enabled.getOrElse(c.enabled), url = r.url.getOrElse(c.url),
                      apiKey = r.apiKey.orElse(c.apiKey),
                      syncIntervalMinutes = r.syncIntervalMinutes.getOrElse(c.syncIntervalMinutes),
                      submitErrorLogs = r.submitErrorLogs.getOrElse(c.submitErrorLogs)))
                    // The recheck is only requested, so the reply carries the new settings without
                    // waiting for it.
                    recheckNow()
                    ok(configJson(updated))
                  }
                }
              })
          },
          path("plan") {
            // Reads the current certificate level each time and turns it into the plan with
            // planOf.
            get(ok(planOf(services.certificateLevelRef.get)))
          },
          path("certificates") {
            get {
              // With no recheck actor registered the answer is an empty list, not an error.
              onSuccess(recheckActor.flatMap {
                case Some(actor) => actor.ask[List[LicenseCertificateSummary]](LicenseRecheck.GetCertificates(_))
                case None => Future.successful(Nil)
              })(ok(_))
            }
          },
          path("certificates" / "confirm") {
            post {
              privileged(session) {
                val platform = services.platformConfigRef.get
                // Confirmation needs an enabled link that has a key; otherwise it answers 503
                // before the actor is asked.
                if !platform.enabled || platform.apiKey.isEmpty then error(StatusCodes.ServiceUnavailable, "Platform not configured")
                else
                  // Gathers the certificates, then calls the blocking PlatformClient inside map on
                  // ec. Calling get turns a failed Try into a failed Future, which onComplete then
                  // receives.
                  val answer = recheckActor.flatMap {
                    case Some(actor) => actor.ask[List[LicenseCertificateSummary]](LicenseRecheck.GetCertificates(_))
                    case None => Future.successful(Nil)
                  }.map(certificates => PlatformClient(platform).confirm(certificates).get)
                  onComplete(answer) {
                    case Success(report) =>
                      // Only a successful confirmation triggers a recheck. The reply keeps just
                      // the fingerprint and valid flag of each certificate.
                      recheckNow()
                      ok(Json.obj("certificates" -> report.certificates.map(c =>
                        Json.obj("fingerprint" -> c.fingerprint.asJson, "valid" -> c.valid.asJson)).asJson))
                    // Lookup, ask, transport, HTTP status and decoding failures all end here as
                    // 502, carrying the exception's message.
                    case Failure(e) => error(StatusCodes.BadGateway, s"The platform did not confirm: ${e.getMessage}")
                  }
              }
            }
          },
          path("recheck") {
            post {
              // Needs authentication but not privileged, and answers 202 without waiting for the
              // recheck.
              recheckNow()
              complete(StatusCodes.Accepted)
            }
          })
      }
    }

  /**
   * Mirrors the fields of configJson, with the key present only as apiKeySet.
   */
  private val configSchema = ApiSpec.objectSchema(
    "enabled" -> ApiSpec.booleanSchema(), "url" -> ApiSpec.stringSchema(), "apiKeySet" -> ApiSpec.booleanSchema(),
    "syncIntervalMinutes" -> ApiSpec.integerSchema(), "submitErrorLogs" -> ApiSpec.booleanSchema())
  private val summarySchema = ApiSpec.objectSchema(
    "fingerprint" -> ApiSpec.stringSchema("SHA-256 of the certificate, lowercase hex"),
    "serialNumber" -> ApiSpec.stringSchema(), "level" -> ApiSpec.stringSchema())
  private val adminErrors = ApiSpec.errors + ("403" -> ApiSpec.e403)

  /**
   * The 502 and 503 documented for confirm correspond to the BadGateway and ServiceUnavailable
   * answers of that route.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/platform/config" -> ApiSpec.getAndPutItem(
      ApiSpec.operation("getPlatformConfig", List(ApiSpec.tPlat), ApiSpec.okResponses("The platform link", configSchema)
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "The platform link's settings"),
      ApiSpec.operation("setPlatformConfig", List(ApiSpec.tPlat), ApiSpec.okResponses("The platform link", configSchema)
        ++ adminErrors, security = ApiSpec.sec, summary = "Change the platform link (Owner or Admin)",
        description = "Fields left out keep their value. The licences are checked again at once.",
        requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
          "enabled" -> ApiSpec.booleanSchema(), "url" -> ApiSpec.stringSchema(), "apiKey" -> ApiSpec.stringSchema(),
          "syncIntervalMinutes" -> ApiSpec.integerSchema(), "submitErrorLogs" -> ApiSpec.booleanSchema()))))),
    "/api/v1/platform/plan" -> ApiSpec.getItem(ApiSpec.operation(
      "getPlan", List(ApiSpec.tPlat), ApiSpec.okResponses("The plan the licences grant", ApiSpec.objectSchema(
        "slug" -> ApiSpec.stringSchema(), "name" -> ApiSpec.stringSchema(), "limits" -> ApiSpec.objectSchema()))
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "The plan in force")),
    "/api/v1/platform/certificates" -> ApiSpec.getItem(ApiSpec.operation(
      "listCertificates", List(ApiSpec.tPlat), ApiSpec.okResponses("The accepted licence certificates",
        ApiSpec.arraySchema(summarySchema)) ++ ApiSpec.unauth, security = ApiSpec.sec,
      summary = "The licence certificates the last check accepted")),
    "/api/v1/platform/certificates/confirm" -> ApiSpec.postItem(ApiSpec.operation(
      "confirmCertificates", List(ApiSpec.tPlat), ApiSpec.okResponses("The platform's verdicts", ApiSpec.objectSchema(
        "certificates" -> ApiSpec.arraySchema(ApiSpec.objectSchema(
          "fingerprint" -> ApiSpec.stringSchema(), "valid" -> ApiSpec.booleanSchema()))))
        ++ adminErrors ++ Map("502" -> ApiSpec.e502, "503" -> ApiSpec.e503), security = ApiSpec.sec,
      summary = "Ask the platform to confirm the certificates now (Owner or Admin)")),
    "/api/v1/platform/recheck" -> ApiSpec.postItem(ApiSpec.operation(
      "recheckLicences", List(ApiSpec.tPlat), Map("202" -> openapi.ApiResponse("Recheck started")) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "Load the licence folder again and confirm with the platform"))
  )
