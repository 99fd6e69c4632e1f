/*
 * Every route under /api/v1/instruments first requires a session, and each write is further
 * wrapped in privileged. Reads serve the catalog filtered for the caller and the timeout table.
 * infoJson shapes both the list response and the create response. paths documents the same four
 * paths, using schemas written to mirror infoJson and timeoutsJson.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.{InstrumentManager, InstrumentMgmtError, InstrumentTimeoutConfig}
import io.circe.Json
import openapi.Schema
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import unnamed.InstrumentRequests.{DynamicInstrumentRequest, PromptInstrumentUpdateRequest, TimeoutOverridesRequest}

import scala.concurrent.ExecutionContext

/** The instruments: the catalog the caller's role allows, timeout overrides, dynamic and prompt-backed instruments. */
object InstrumentPaths:
  import RouteSupport.*

  /**
   * Every management error becomes a 400 whose message is the error's toString.
   */
  private def failed(e: InstrumentMgmtError) = error(StatusCodes.BadRequest, e.toString)

  /** A catalog entry, its parameters described in one line. */
  private def infoJson(info: InstrumentInfo): Json = Json.obj(
    "name" -> info.name.asJson, "category" -> info.category.asJson,
    "description" -> info.description.asJson, "origin" -> info.origin.asJson,
    "riskLevel" -> info.riskLevel.asJson, "group" -> info.group.asJson,
    "parameters" -> info.inputSchema.flatMap(s =>
      InstrumentInfoMirror.describeProperties(s, info.localizedParamDescriptions.getOrElse("en", Map.empty))).asJson)

  /**
   * userOverrides is sorted so the output is stable; overrides is serialized as it is.
   */
  private def timeoutsJson(t: InstrumentTimeoutConfig): Json = Json.obj(
    "defaultMaxMs" -> t.globalDefault.maxMs.asJson,
    "actionTimeoutBufferMs" -> t.actionTimeoutBufferMs.asJson,
    "overrides" -> t.overrides.asJson,
    "userOverrides" -> t.userOverrideNames.toList.sorted.asJson)

  def routes(using services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    val im = services.instrumentManager
    pathPrefix("api" / "v1" / "instruments") {
      authenticated(services) { session =>
        concat(
          pathEnd {
            get {
              // The catalog is filtered by the caller's roles and custom role configuration.
              // Parameters are described with the "en" descriptions.
              ok(im.catalogFor(session.roles, session.customRoleConfig).map(infoJson))
            }
          },
          path("timeouts") {
            concat(
              get(ok(timeoutsJson(im.timeouts))),
              put {
                privileged(session) {
                  // Responds with the whole table after the overrides are applied.
                  body[TimeoutOverridesRequest] { request => ok(timeoutsJson(im.setTimeoutOverrides(request.overrides))) }
                }
              })
          },
          path("dynamic") {
            post {
              privileged(session) {
                body[DynamicInstrumentRequest] { request =>
                  // A Left becomes 400; a new instrument is answered with 201 and its catalog
                  // entry.
                  im.createDynamicInstrument(request).fold(failed, i => json(StatusCodes.Created, infoJson(InstrumentManager.infoOf(i))))
                }
              }
            }
          },
          path("prompt" / Segment) { name =>
            put {
              privileged(session) {
                body[PromptInstrumentUpdateRequest] { request =>
                  // A Left from the update becomes 400; otherwise the instrument's new settings
                  // are returned.
                  im.updatePromptInstrument(name, request).fold(failed, p => ok(p.settings))
                }
              }
            }
          })
      }
    }

  /**
   * Mirrors infoJson; the Option fields are nullable.
   */
  private val infoSchema = ApiSpec.objectSchema(
    "name" -> ApiSpec.stringSchema(), "category" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema(),
    "origin" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "riskLevel" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "group" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "parameters" -> ApiSpec.nullableSchema(ApiSpec.stringSchema("One-line summary of the input parameters")))
  private val entrySchema = ApiSpec.objectSchema("maxMs" -> ApiSpec.integerSchema())
  /**
   * An object with free-form keys, each holding {maxMs}.
   */
  private val overridesSchema = Schema(`type` = Some("object"), additionalProperties = Some(entrySchema))
  private val timeoutsSchema = ApiSpec.objectSchema(
    "defaultMaxMs" -> ApiSpec.integerSchema(), "actionTimeoutBufferMs" -> ApiSpec.integerSchema(),
    "overrides" -> overridesSchema, "userOverrides" -> ApiSpec.arraySchema(ApiSpec.stringSchema()))
  private val promptSchema = ApiSpec.objectSchema(
    "description" -> ApiSpec.stringSchema(), "promptTemplate" -> ApiSpec.stringSchema(),
    "maxTokens" -> ApiSpec.integerSchema(), "parseAsJson" -> ApiSpec.booleanSchema(),
    "modelHint" -> ApiSpec.stringSchema(), "riskLevel" -> ApiSpec.stringSchema())
  /**
   * The privileged routes add 403 to the common errors.
   */
  private val adminErrors = ApiSpec.errors + ("403" -> ApiSpec.e403)

  /**
   * The keys must match the routes above; {name} stands for the Segment in the prompt route.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/instruments" -> ApiSpec.getItem(ApiSpec.operation(
      "listInstruments", List(ApiSpec.tInstr), ApiSpec.okResponses("The instruments the caller's role may use",
        ApiSpec.arraySchema(infoSchema)) ++ ApiSpec.unauth, security = ApiSpec.sec,
      summary = "The instrument catalog for the caller's role")),
    "/api/v1/instruments/timeouts" -> ApiSpec.getAndPutItem(
      ApiSpec.operation("getInstrumentTimeouts", List(ApiSpec.tInstr), ApiSpec.okResponses("The timeout table", timeoutsSchema)
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "Instrument timeouts"),
      ApiSpec.operation("setInstrumentTimeouts", List(ApiSpec.tInstr), ApiSpec.okResponses("The timeout table", timeoutsSchema)
        ++ adminErrors, security = ApiSpec.sec, summary = "Override instrument timeouts (Owner or Admin)",
        requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("overrides" -> overridesSchema))))),
    "/api/v1/instruments/dynamic" -> ApiSpec.postItem(ApiSpec.operation(
      "createDynamicInstrument", List(ApiSpec.tInstr), Map("201" -> ApiSpec.jsonResponse("The new instrument", infoSchema))
        ++ adminErrors, security = ApiSpec.sec, summary = "Create a dynamic instrument (Owner or Admin)",
      description = "sourceType names the DynamicSource (api_endpoint, rss_feed, custom_prompt, …); config holds its fields.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "name" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema(),
        "sourceType" -> ApiSpec.stringSchema(), "config" -> ApiSpec.objectSchema()))))),
    "/api/v1/instruments/prompt/{name}" -> ApiSpec.putItem(ApiSpec.operation(
      "updatePromptInstrument", List(ApiSpec.tInstr), ApiSpec.okResponses("The instrument's new settings", promptSchema)
        ++ adminErrors, params = List(ApiSpec.pathParameter("name", "The prompt-backed instrument", ApiSpec.stringSchema())),
      security = ApiSpec.sec, summary = "Update a prompt-backed instrument (Owner or Admin)",
      requestBody = Some(ApiSpec.jsonRequestBody(promptSchema))))
  )
