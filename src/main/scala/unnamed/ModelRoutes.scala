/*
 * Serves the routes under api/v1/models to authenticated sessions, with the two switches and the
 * download also wrapped in privileged. Every handler starts from inForce, which lays the live
 * provider settings and the current reflection limit over the loaded configuration, so reads and
 * switches see what the running provider uses. A switch builds a new ServerConfig, hands it to
 * switchTo to rebuild the provider, and answers with the effective cognition settings. Pulls run
 * on a Future that is not awaited, so their progress shows only through later GET calls.
 */
package unnamed

import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future, blocking}

/**
 * The models (documented in ModelPaths.paths): the configured models on the model host, switching the
 * text model or the cognition connection (Owner or Admin; the next LLM call uses the new settings),
 * and pulling the configured models the host lacks.
 */
object ModelRoutes:
  import RouteSupport.*

  /** The configuration in force, with the reflection limit as it stands now. */
  private def inForce(services: ServiceContext): ServerConfig =
    // CognitionProviders.inForce merges in the swappable provider's settings; the copy then
    // replaces maxReflectionLoops with the reference's current value, which can differ from the
    // loaded one.
    val config = CognitionProviders.inForce(services.config, services.swappableCognitionProvider)
    config.copy(cognition = config.cognition.copy(maxReflectionLoops = services.maxReflectionLoopsRef.get))

  /**
   * The reply of both PUT routes; apiKey is reduced to the boolean apiKeySet, so the key is not
   * echoed back.
   */
  private def connectionJson(e: ServerConfig.EffectiveCognition): Json = Json.obj(
    "provider" -> e.provider.asJson, "backend" -> e.backend.asJson, "baseUrl" -> e.baseUrl.asJson,
    "textModel" -> e.textModel.asJson, "apiKeySet" -> e.apiKey.isDefined.asJson)

  /** The configured models: on the model host when one is local; a remote text model counts as there while its provider answers. */
  def modelsStatus(services: ServiceContext): ConfiguredModelsStatus =
    val config = inForce(services)
    val e = config.cognition.effective
    // The registry lookup gives an Option and forall is true on None, so a provider with no
    // registry entry reads as available. Only a recorded entry with available false marks the text
    // model unavailable.
    val remoteText = ModelConfig(e.textModel, services.providerAvailabilityRegistry.get(e.provider).forall(_.available))
    // With no model manager every provider is remote: the host is reported unavailable, with no
    // version, zero models and an empty progress map, and the embedding model is reported as
    // available.
    val status = services.modelManager.fold(
      ProviderStatus(false, e.provider, None, remoteText, ModelConfig(config.embedding.embeddingModel, true), 0, Nil, Map.empty)
    ) { manager =>
      // Asks the host about both models, then keeps its answer only for the models the
      // configuration places on this host.
      val onHost = manager.status(e.textModel, config.embedding.embeddingModel)
      // Example: a remote text provider plus an ollama embedding at the manager's host gives local
      // = List(embedding model). textModel then falls back to remoteText, while embeddingModel
      // keeps the host's answer.
      val local = ModelModule.localModels(config).filter(_._1 == manager.hostUrl).map(_._2)
      onHost.copy(
        textModel = if local.contains(e.textModel) then onHost.textModel else remoteText,
        embeddingModel = if local.contains(config.embedding.embeddingModel) then onHost.embeddingModel
          else ModelConfig(config.embedding.embeddingModel, true))
    }
    // Repacks the ProviderStatus fields, in order, into the response type.
    ConfiguredModelsStatus(status.available, status.version, status.textModel, status.embeddingModel,
      status.totalModels, status.allModels, status.downloadProgress)

  /** Rebuilds the provider from `next`; a local provider starts pulling what it lacks. */
  private def switchTo(services: ServiceContext, next: ServerConfig)(using ExecutionContext): Route =
    // The provider is rebuilt before the reply is built, so the next LLM call uses next. If this
    // call throws, no pull starts and no reply is built here.
    services.rebuildCognitionProvider(next)
    // Only an ollama backend starts pulls. They run on ec inside blocking and are not awaited, so
    // the reply does not wait for the download and an ensureModels failure does not reach the
    // caller.
    if next.cognition.effective.backend == "ollama" then Future(blocking(services.ensureModels()))
    ok(connectionJson(next.cognition.effective))

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "models") {
      authenticated(services) { session =>
        concat(
          pathEnd {
            // modelsStatus runs inside blocking on ec, and onSuccess holds the reply until it
            // finishes.
            get(onSuccess(Future(blocking(modelsStatus(services))))(ok(_)))
          },
          path("text") {
            put {
              privileged(session) {
                body[ModelRequests.TextModelRequest] { request =>
                  // Only textModel changes; provider, URL, key, token limits and configuredAt stay
                  // as inForce reports them.
                  val config = inForce(services)
                  switchTo(services, config.copy(cognition = config.cognition.copy(
                    effective = config.cognition.effective.copy(textModel = request.model))))
                }
              }
            }
          },
          path("connection") {
            put {
              privileged(session) {
                body[ModelRequests.CognitionConnectionRequest] { request =>
                  // An unknown backend id answers 400 before anything is rebuilt.
                  ProviderCatalog.findById(request.backend) match
                    case None => error(StatusCodes.BadRequest, s"Unknown provider '${request.backend}'")
                    case Some(definition) =>
                      val config = inForce(services)
                      val e = config.cognition.effective
                      // same decides what carries over. Switching to the current provider keeps
                      // its text model, its context limit and, when the request sends none, its
                      // stored key. Another provider takes the catalog defaults and keeps a key
                      // only if the request sends one.
                      val same = definition.id == e.provider
                      // maxTokens always carries over, and an empty baseUrl becomes the
                      // definition's default URL. Example: the current provider is A with key k. A
                      // request for A with apiKey None keeps k; a request for B with apiKey None
                      // ends with no key.
                      val effective = ServerConfig.EffectiveCognition(
                        definition.id, ProviderCatalog.backendFor(definition.id),
                        Some(request.baseUrl).filter(_.nonEmpty).getOrElse(definition.defaultUrl),
                        if same then e.textModel else definition.defaultTextModel,
                        request.apiKey.orElse(if same then e.apiKey else None), e.maxTokens,
                        if same then e.contextTokenLimit else definition.defaultContextTokenLimit)
                      // configuredAt is set to the moment of this switch.
                      switchTo(services, config.copy(cognition = config.cognition.copy(
                        effective = effective, configuredAt = Some(Instant.now()))))
                }
              }
            }
          },
          path("download") {
            post {
              privileged(session) {
                complete {
                  // The pulls start in the background and the reply is 202 at once; their progress
                  // appears under downloadProgress of the GET route.
                  Future(blocking(services.ensureModels()))
                  StatusCodes.Accepted
                }
              }
            }
          }
        )
      }
    }
