/*
 * Serves and documents the routes under api/v1/plugins for any authenticated session: list,
 * install from a jar path, uninstall by id, and set a plugin's config. Each request fetches the
 * PluginManager joined to the instrument manager and throws when none is joined. Install and
 * uninstall are followed by resync, because the instrument manager hears of loads and rebuilds
 * from the plugin manager but not of unloads. A config write is checked against the plugin's
 * schema, applied and then probed, so the reply says whether the plugin is now offered.
 */
package unnamed

import hefty.core.instrument.{InstrumentHealth, InstrumentOrigin}
import hefty.core.instrument.plugin.{PluginAvailability, PluginManager}
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.nio.file.Path
import scala.concurrent.{ExecutionContext, Future}

/** Plugins on this agent: install from a jar path, list, uninstall, and set a plugin's config against its schema. */
object PluginPaths:
  import RouteSupport.*
  import InstallMessages.InstallRequest

  /** The plugin manager InstrumentModule joined to the instrument manager. */
  def pluginManager(services: ServiceContext): PluginManager =
    // Throws IllegalStateException when no plugin manager is joined. The routes call this inside
    // the authenticated block, so the throw happens per request rather than when the routes are
    // built.
    services.instrumentManager.pluginManager.getOrElse(throw new IllegalStateException("No plugin manager joined"))

  /** Drops from the instrument manager the instruments of plugins no longer loaded: the plugin
   *  manager tells it of loads and rebuilds only, not of unloads. */
  def resync(services: ServiceContext, plugins: PluginManager): Unit =
    // Collects the ids of plugin-origin instruments whose plugin is no longer loaded, and distinct
    // makes each id unregister only once. Example: instruments from plugins a, a and b with only b
    // still loaded give a single unregisterPluginInstruments(a).
    services.instrumentManager.instruments.map(_.origin)
      .collect { case InstrumentOrigin.Plugin(id) if !plugins.isPluginLoaded(id) => id }
      .distinct.foreach(services.instrumentManager.unregisterPluginInstruments)

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "plugins") {
      authenticated(services) { _ =>
        val plugins = pluginManager(services)
        concat(
          pathEnd {
            get {
              // Loaded plugins come first, then the plugins refused at load, in the order the
              // listing schema states.
              ok(plugins.listPlugins() ++ plugins.listFailedPlugins())
            }
          },
          path("install") {
            post {
              body[InstallRequest] { request =>
                // installPlugin runs on ec, off the routing thread. resync runs on both outcomes,
                // before the reply is chosen.
                onSuccess(Future(plugins.installPlugin(Path.of(request.jarPath)))) { result =>
                  resync(services, plugins)
                  result match
                    // Answers with the plugin as the manager now reports it under the manifest's
                    // id.
                    case Right(manifest) => ok(plugins.getPlugin(manifest.id))
                    case Left(err) => error(StatusCodes.BadRequest, err.message)
                }
              }
            }
          },
          path(Segment) { pluginId =>
            delete {
              // None means no such plugin was installed, which answers 404 without a resync.
              plugins.uninstallPlugin(pluginId) match
                case Some(_) =>
                  resync(services, plugins)
                  ok(Json.obj("success" -> Json.True))
                case None => error(StatusCodes.NotFound, s"Plugin $pluginId is not installed")
            }
          },
          path(Segment / "config") { pluginId =>
            put {
              body[Map[String, String]] { config =>
                // Three cases: no schema and not loaded answers 404, loaded but no schema answers
                // 400, and a schema present leads to the required-key check.
                plugins.getConfigSchema(pluginId) match
                  case None if !plugins.isPluginLoaded(pluginId) => error(StatusCodes.NotFound, s"Plugin $pluginId is not installed")
                  case None => error(StatusCodes.BadRequest, s"Plugin $pluginId has no config schema")
                  case Some(schema) =>
                    // The config is written only when no required key is missing. A non-empty
                    // missing list answers 400 with the reason PluginAvailability builds from the
                    // id and the missing keys.
                    PluginAvailability.missingRequiredKeys(schema, config) match
                      case Nil =>
                        // liveUpdate is the manager's answer from the write. The availability
                        // probe runs only after the write.
                        val liveUpdate = plugins.updatePluginConfig(pluginId, config)
                        // offered is true only for Offered; reason carries the Withheld text and
                        // is null when the plugin is offered.
                        onSuccess(availability(plugins, pluginId)) { offered =>
                          ok(Json.obj(
                            "pluginId" -> Json.fromString(pluginId),
                            "liveUpdate" -> Json.fromBoolean(liveUpdate),
                            "offered" -> Json.fromBoolean(offered == PluginAvailability.Offered),
                            "reason" -> (offered match
                              case PluginAvailability.Withheld(reason) => Json.fromString(reason)
                              case PluginAvailability.Offered => Json.Null)))
                        }
                      case missing => error(StatusCodes.BadRequest, PluginAvailability.notConfiguredReason(pluginId, missing))
              }
            }
          }
        )
      }
    }

  /** Configured, so offered once its service answers the availability probe (if it has one). */
  private def availability(plugins: PluginManager, pluginId: String)(using ExecutionContext): Future[PluginAvailability] =
    // With no probe the plugin is offered at once. With a probe, a health that isResponding
    // accepts gives Offered; otherwise the result is Withheld, carrying the Unavailable reason
    // when the health has one. A probe whose future fails becomes Withheld with the exception's
    // message rather than failing the request.
    plugins.availabilityProbe(pluginId) match
      case None => Future.successful(PluginAvailability.Offered)
      case Some(probe) =>
        probe().map { health =>
          if PluginAvailability.isResponding(health) then PluginAvailability.Offered
          else PluginAvailability.Withheld(PluginAvailability.notRespondingReason(pluginId, health match
            case InstrumentHealth.Unavailable(reason) => Some(reason)
            case _ => None))
        }.recover { case e => PluginAvailability.Withheld(PluginAvailability.notRespondingReason(pluginId, Option(e.getMessage))) }

  /**
   * Shared within the package. failureReason describes why a plugin was refused, and isolationMode
   * is limited to three values.
   */
  private[unnamed] val pluginSchema = ApiSpec.objectSchema(
    "id" -> ApiSpec.stringSchema(), "name" -> ApiSpec.stringSchema(), "version" -> ApiSpec.stringSchema(),
    "author" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "description" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "category" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "isolationMode" -> ApiSpec.enumSchema("InProcess", "ClassLoaderIsolated", "External"),
    "state" -> ApiSpec.stringSchema("\"initialized\", or {\"state\": \"failed\", \"error\"} for a plugin refused at load"),
    "jarPath" -> ApiSpec.stringSchema(), "instrumentCount" -> ApiSpec.integerSchema(),
    "instruments" -> ApiSpec.arraySchema(ApiSpec.stringSchema()), "hasConfigSchema" -> ApiSpec.booleanSchema(),
    "loadedAt" -> ApiSpec.stringSchema(), "externalService" -> ApiSpec.nullableSchema(ApiSpec.objectSchema(
      "name" -> ApiSpec.stringSchema(), "url" -> ApiSpec.stringSchema(), "apiKeyRequired" -> ApiSpec.booleanSchema())),
    "failureReason" -> ApiSpec.objectSchema("kind" -> ApiSpec.stringSchema(), "requiredVersion" -> ApiSpec.stringSchema(),
      "pluginAbiVersion" -> ApiSpec.stringSchema(), "runningCoreVersion" -> ApiSpec.stringSchema()))
  /**
   * The path parameter used by both the uninstall and the config operations.
   */
  private val idParam = ApiSpec.pathParameter("pluginId", "The plugin's id", ApiSpec.stringSchema())

  /**
   * The install, uninstall and config operations use okResponsesWithErrors, while the list
   * operation adds only the unauthorised response.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/plugins" -> ApiSpec.getItem(ApiSpec.operation(
      "listPlugins", List(ApiSpec.tPlug), ApiSpec.okResponses("Loaded plugins, then those refused at load",
        ApiSpec.arraySchema(pluginSchema)) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "List plugins")),
    "/api/v1/plugins/install" -> ApiSpec.postItem(ApiSpec.operation(
      "installPlugin", List(ApiSpec.tPlug), ApiSpec.okResponsesWithErrors("The installed plugin", pluginSchema),
      security = ApiSpec.sec, summary = "Install a plugin from a jar on this machine",
      description = "The jar is copied into the plugin folder and loaded; a plugin already loaded is updated. " +
        "A plugin that cannot load (newer core, other platform, missing dependency, instrument name taken) answers 400 with the reason.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("jarPath" -> ApiSpec.stringSchema("Path of the plugin jar")))))),
    "/api/v1/plugins/{pluginId}" -> ApiSpec.deleteItem(ApiSpec.operation(
      "uninstallPlugin", List(ApiSpec.tPlug), ApiSpec.okResponsesWithErrors("Uninstalled", ApiSpec.successSchema),
      params = List(idParam), security = ApiSpec.sec, summary = "Uninstall a plugin (unload it and delete its jars)")),
    "/api/v1/plugins/{pluginId}/config" -> ApiSpec.putItem(ApiSpec.operation(
      "setPluginConfig", List(ApiSpec.tPlug), ApiSpec.okResponsesWithErrors("The config is set", ApiSpec.objectSchema(
        "pluginId" -> ApiSpec.stringSchema(), "liveUpdate" -> ApiSpec.booleanSchema("The plugin rebuilt its instruments now"),
        "offered" -> ApiSpec.booleanSchema(), "reason" -> ApiSpec.nullableSchema(ApiSpec.stringSchema("Why it is withheld")))),
      params = List(idParam), security = ApiSpec.sec, summary = "Set a plugin's config",
      description = "Checked against the plugin's config schema: a required key missing or blank answers 400 naming " +
        "the hefty.plugins.<id>.<key> settings. The plugin is then offered once its service answers its availability probe.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.kv))))
  )
