/*
 * Serves four authenticated GET endpoints under api/v1/system, plus their OpenAPI descriptions.
 * The provider and throttle answers both start from connectivity, which works out the provider in
 * force from the config and the swappable cognition provider. It then looks up the availability
 * registry's last record for that provider. Readiness combines the bundle's knowledge and model
 * checks, and the provider catalog is served as is.
 */
package unnamed

import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** The provider catalog, the state of the LLM provider in force (connectivity, throttling) and readiness. */
object SystemPaths:
  import RouteSupport.*

  /**
   * Encoder for the throttle answer, derived with the default configuration and private, so only
   * these routes use it.
   */
  private given Encoder[ThrottleStatus] = ConfiguredEncoder.derived[ThrottleStatus](using Configuration.default)

  /** The provider in force as its calls found it; before its first call, as configured and taken to be up. */
  def connectivity(services: ServiceContext): ProviderConnectivityStatus =
    // The effective cognition settings of the provider in force decide which provider, backend and
    // base URL to report.
    val e = CognitionProviders.inForce(services.config, services.swappableCognitionProvider).cognition.effective
    // The URL a record must match is the backend protocol's messages URL built from the base URL
    // when a protocol exists for the backend, and the base URL itself otherwise.
    val url = CognitionProviders.protocolFor(e.backend).fold(e.baseUrl)(_.buildMessagesUrl(e.baseUrl))
    // A record made for another URL of the same provider is ignored. In that case, or with no
    // record at all, the answer is built from the config with available true, a check time of 0
    // and source config.
    services.providerAvailabilityRegistry.get(e.provider).filter(_.baseUrl == url)
      .getOrElse(ProviderConnectivityStatus(e.provider, e.backend, e.baseUrl, true, 0L, "config", None))

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "system") {
      // Every endpoint requires a valid caller, but no answer depends on who the caller is.
      authenticated(services) { _ =>
        concat(
          path("providers")(get(ok(ProviderCatalog.getAll))),
          path("provider")(get(ok(connectivity(services)))),
          path("throttle") {
            // Throttling is read for the provider that connectivity reports, so it follows swaps
            // of the provider in force.
            get(ok(services.providerAvailabilityRegistry.throttleStatus(connectivity(services).provider)))
          },
          path("readiness") {
            // The directive body is evaluated per request, so both checks reflect the state at the
            // time of the call.
            get {
              val knowledge = services.isKnowledgeReady()
              val models = services.isModelsReady()
              // ready is true only when both checks pass; for example, knowledge true and models
              // false gives ready false.
              ok(Json.obj("ready" -> (knowledge && models).asJson, "knowledgeReady" -> knowledge.asJson,
                "modelsReady" -> models.asJson))
            }
          }
        )
      }
    }

  /**
   * Schema of the connectivity answer; a lastCheckedAtMillis of 0 together with source config
   * marks the fallback built before any call.
   */
  private val providerSchema = ApiSpec.objectSchema(
    "provider" -> ApiSpec.stringSchema(), "backend" -> ApiSpec.stringSchema(), "baseUrl" -> ApiSpec.stringSchema(),
    "available" -> ApiSpec.booleanSchema(), "lastCheckedAtMillis" -> ApiSpec.integerSchema("0 before the first call"),
    "source" -> ApiSpec.stringSchema("request: the last call; config: no call yet"),
    "lastError" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))
  /**
   * Schema of one recommended model inside a catalog entry, used for both text and embedding
   * models.
   */
  private val modelInfo = ApiSpec.objectSchema("name" -> ApiSpec.stringSchema(), "size" -> ApiSpec.stringSchema(),
    "context" -> ApiSpec.stringSchema(), "capabilities" -> ApiSpec.arraySchema(ApiSpec.stringSchema()))
  private val numberSchema = OpenApi.Schema(`type` = Some("number"))
  /**
   * Schema of one provider catalog entry; the temperature, topP and concurrency defaults may be
   * null.
   */
  private val definitionSchema = ApiSpec.objectSchema(
    "id" -> ApiSpec.stringSchema(), "name" -> ApiSpec.stringSchema(), "backend" -> ApiSpec.stringSchema(),
    "local" -> ApiSpec.booleanSchema(), "defaultUrl" -> ApiSpec.stringSchema(), "needsApiKey" -> ApiSpec.booleanSchema(),
    "supportsModelListing" -> ApiSpec.booleanSchema(), "supportsEmbedding" -> ApiSpec.booleanSchema(),
    "recommendedModels" -> ApiSpec.arraySchema(modelInfo), "recommendedEmbeddingModels" -> ApiSpec.arraySchema(modelInfo),
    "defaultTextModel" -> ApiSpec.stringSchema(), "defaultEmbeddingModel" -> ApiSpec.stringSchema(),
    "defaultKeepAliveMinutes" -> ApiSpec.integerSchema(), "defaultStreamMaxTokens" -> ApiSpec.integerSchema(),
    "defaultContextTokenLimit" -> ApiSpec.integerSchema(),
    "defaultTemperature" -> ApiSpec.nullableSchema(numberSchema), "defaultTopP" -> ApiSpec.nullableSchema(numberSchema),
    "defaultMaxConcurrentRequests" -> ApiSpec.nullableSchema(ApiSpec.integerSchema()))

  /**
   * OpenAPI entries for the four endpoints. Each lists the unauthorised response beside its
   * success answer, plus the shared security requirement, matching the authenticated wrapper.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/system/providers" -> ApiSpec.getItem(ApiSpec.operation(
      "listProviders", List(ApiSpec.tSys), ApiSpec.okResponses("The provider catalog", ApiSpec.arraySchema(definitionSchema))
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "The LLM providers one may choose, with their defaults")),
    "/api/v1/system/provider" -> ApiSpec.getItem(ApiSpec.operation(
      "getProviderStatus", List(ApiSpec.tSys), ApiSpec.okResponses("The provider in force", providerSchema)
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "Whether the LLM provider in force answered its last call")),
    "/api/v1/system/throttle" -> ApiSpec.getItem(ApiSpec.operation(
      "getThrottleStatus", List(ApiSpec.tSys), ApiSpec.okResponses("Throttling of the provider in force", ApiSpec.objectSchema(
        "throttled" -> ApiSpec.booleanSchema("Whether its last answer was a 429"),
        "remainingMs" -> ApiSpec.integerSchema("What is left of the wait it asked for"),
        "consecutiveThrottles" -> ApiSpec.integerSchema())) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "Whether the LLM provider in force is throttling the calls")),
    "/api/v1/system/readiness" -> ApiSpec.getItem(ApiSpec.operation(
      "getReadiness", List(ApiSpec.tSys), ApiSpec.okResponses("Readiness", ApiSpec.objectSchema(
        "ready" -> ApiSpec.booleanSchema(), "knowledgeReady" -> ApiSpec.booleanSchema(), "modelsReady" -> ApiSpec.booleanSchema()))
        ++ ApiSpec.unauth, security = ApiSpec.sec, summary = "Whether the knowledge base and the models are ready"))
  )
