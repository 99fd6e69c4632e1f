/*
 * Serves the marketplace routes under /api/v1/marketplace, each behind authentication and a
 * marketplace client built from the current platform config. Browse and detail calls pass through
 * to the Platform, and each entry is marked with the version loaded here. Install and uninstall
 * change the local PluginManager, call PluginPaths.resync and then report to the Platform under
 * the caller's public key. A failed Platform call becomes 502, and a blank platform url gives 503
 * before any route runs. The paths map describes the same five endpoints for the API spec.
 */
package unnamed

import hefty.core.instrument.plugin.*
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.{StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.{Directive1, Route, StandardRoute}

import java.nio.file.Files
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/** The Platform's plugin marketplace: browse, see a plugin, install it here (download, SHA-256 check, load,
 *  report), uninstall it (and report), and the updates for the installed plugins. */
object MarketplacePaths:
  import RouteSupport.*
  import MarketplaceMessages.MarketplaceInstallRequest

  /** A client for the marketplace at the platform config's url, with its API key; 503 while no url is set. */
  private def marketplace(services: ServiceContext)(using ExecutionContext): Directive1[PluginMarketplaceClient] =
    // The config is read inside the route on each request, so a url set while running is used by
    // the next call. A url made only of spaces counts as unset.
    val platform = services.platformConfigRef.get
    if platform.url.trim.isEmpty then StandardRoute.toDirective(error(StatusCodes.ServiceUnavailable, "Platform not configured"))
    else provide(new PluginMarketplaceClient(platform.url, platform.apiKey.getOrElse("")))

  /** The answer of the marketplace, or 502 with why it failed. */
  private def fromPlatform[T](answer: Future[T])(inner: T => Route): Route =
    // Only a failed future becomes 502, with the exception's message as the body. A successful
    // answer, even None, goes to inner, which decides the status.
    onComplete(answer) {
      case Success(value) => inner(value)
      case Failure(e) => error(StatusCodes.BadGateway, e.getMessage)
    }

  /** Marks whether (and at which version) the plugin is installed here. */
  private def marked(plugins: PluginManager, entry: MarketplaceCatalogEntry): MarketplaceCatalogEntry =
    // Matching is by pluginId. An entry with no loaded plugin gets installed = false and
    // installedVersion = None, whatever the Platform sent in those fields.
    val installedVersion = plugins.getPlugin(entry.pluginId).map(_.manifest.version)
    entry.copy(installed = installedVersion.isDefined, installedVersion = installedVersion)

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "marketplace") {
      authenticated(services) { session =>
        marketplace(services) { client =>
          val plugins = PluginPaths.pluginManager(services)
          // The platform keeps install records per agent; the caller's key names this agent in them.
          val agentId = session.identity.publicKey
          concat(
            path("plugins") {
              get {
                parameters("search".optional, "category".optional) { (search, category) =>
                  fromPlatform(client.fetchCatalog(search, category)) { catalog =>
                    // Only the plugins list is rewritten; other catalog fields such as total pass
                    // through unchanged.
                    ok(catalog.copy(plugins = catalog.plugins.map(marked(plugins, _))))
                  }
                }
              }
            },
            path("plugins" / Segment) { pluginId =>
              get {
                fromPlatform(client.getPluginDetail(pluginId)) {
                  // The Platform reports an unknown id as None, which becomes 404 here rather than
                  // 502.
                  case Some(detail) => ok(detail.copy(plugin = marked(plugins, detail.plugin)))
                  case None => error(StatusCodes.NotFound, s"Plugin $pluginId is not in the marketplace")
                }
              }
            },
            path("install") {
              post {
                body[MarketplaceInstallRequest] { request =>
                  // For the expected failures, install completes with Left(status, message) and
                  // not with a failed future. A failed future, for example from reportInstall, is
                  // not turned into an error response here and goes to the route's exception
                  // handling.
                  onSuccess(install(services, client, plugins, request, agentId)) {
                    case Right(info) => ok(info)
                    case Left((status, message)) => error(status, message)
                  }
                }
              }
            },
            path("install" / Segment) { pluginId =>
              delete {
                // The plugin is removed locally and resynced before the Platform is told. If
                // reportUninstall then fails, the plugin stays removed and the failure reaches
                // exception handling rather than the 502 path.
                plugins.uninstallPlugin(pluginId) match
                  case Some(_) =>
                    PluginPaths.resync(services, plugins)
                    onSuccess(client.reportUninstall(agentId, pluginId))(ok(Json.obj("success" -> Json.True)))
                  case None => error(StatusCodes.NotFound, s"Plugin $pluginId is not installed")
              }
            },
            path("updates") {
              get {
                // The full local plugin list goes to the Platform, and its answer is returned
                // unchanged.
                fromPlatform(client.checkUpdates(plugins.listPlugins()))(ok(_))
              }
            }
          )
        }
      }
    }

  /** Downloads the version asked for (else the latest) with the SHA-256 the marketplace gives for it,
   *  installs it, and reports the install. */
  private def install(services: ServiceContext, client: PluginMarketplaceClient, plugins: PluginManager,
                      request: MarketplaceInstallRequest, agentId: String)(using ExecutionContext)
      : Future[Either[(StatusCode, String), PluginInfo]] =
    // An explicit request.version wins, else the latest published version. Its hash is looked up
    // in detail.versions first, then in latestVersion when the versions match. For example, a
    // request for 1.2.0 that appears in neither gives (Some, None) and a 404 before any download.
    client.getPluginDetail(request.pluginId).flatMap {
      case None => Future.successful(Left(StatusCodes.NotFound -> s"Plugin ${request.pluginId} is not in the marketplace"))
      case Some(detail) =>
        val version = request.version.orElse(detail.plugin.latestVersion.map(_.version))
        val sha256 = version.flatMap(v => detail.versions.find(_.version == v).map(_.artifactSha256)
          .orElse(detail.plugin.latestVersion.filter(_.version == v).map(_.artifactSha256)))
        (version, sha256) match
          case (Some(v), Some(sha)) =>
            // Each install gets its own temporary directory. The jar and the directory are both
            // deleted just below, so installPlugin must be done reading the jar before it returns.
            val downloads = Files.createTempDirectory("hefty-plugin-download")
            // The expected SHA-256 is handed to downloadPlugin; a hash mismatch or any other
            // download error arrives as Failure and is answered with 502.
            client.downloadPlugin(request.pluginId, v, downloads, Some(sha)).transformWith {
              case Failure(e) =>
                Files.deleteIfExists(downloads)
                Future.successful(Left(StatusCodes.BadGateway -> e.getMessage))
              case Success(jar) =>
                val installed = plugins.installPlugin(jar)
                // Resync runs whether installPlugin returned Left or Right, and before the
                // temporary files are deleted.
                PluginPaths.resync(services, plugins)
                Files.deleteIfExists(jar)
                Files.deleteIfExists(downloads)
                installed match
                  case Left(err) => Future.successful(Left(StatusCodes.BadRequest -> err.message))
                  case Right(manifest) =>
                    // After the report, the plugin is looked up again. If it is no longer loaded
                    // the answer is 400, even though the install was already reported to the
                    // Platform.
                    client.reportInstall(agentId, manifest.id, manifest.version)
                      .map(_ => plugins.getPlugin(manifest.id).toRight(StatusCodes.BadRequest -> s"Plugin ${manifest.id} did not stay loaded"))
                }
          // Covers both no version at all (none asked for and no latest) and a version with no
          // known hash. The message names the requested version, or "published" when none was
          // asked for.
          case _ => Future.successful(Left(StatusCodes.NotFound ->
            s"Plugin ${request.pluginId} has no version ${request.version.getOrElse("published")} in the marketplace"))
    }

  /**
   * These schemas only describe responses in the API spec; the routes above neither validate
   * against them nor encode with them.
   */
  private val versionSchema = ApiSpec.objectSchema(
    "version" -> ApiSpec.stringSchema(), "minHeftyVersion" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "platforms" -> ApiSpec.arraySchema(ApiSpec.stringSchema()), "isolationMode" -> ApiSpec.stringSchema(),
    "artifactSize" -> ApiSpec.integerSchema(), "artifactSha256" -> ApiSpec.stringSchema(),
    "changelog" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "publishedAt" -> ApiSpec.stringSchema())
  /**
   * Includes installed and installedVersion, the two fields that marked overwrites on every entry.
   */
  private val entrySchema = ApiSpec.objectSchema(
    "pluginId" -> ApiSpec.stringSchema(), "name" -> ApiSpec.stringSchema(), "description" -> ApiSpec.stringSchema(),
    "author" -> ApiSpec.stringSchema(), "category" -> ApiSpec.stringSchema(),
    "iconUrl" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()), "repository" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "latestVersion" -> ApiSpec.nullableSchema(versionSchema),
    "instruments" -> ApiSpec.arraySchema(ApiSpec.objectSchema("name" -> ApiSpec.stringSchema(),
      "description" -> ApiSpec.stringSchema(), "category" -> ApiSpec.stringSchema(), "riskLevel" -> ApiSpec.stringSchema(),
      "keywords" -> ApiSpec.arraySchema(ApiSpec.stringSchema()), "localizations" -> ApiSpec.objectSchema())),
    "installCount" -> ApiSpec.integerSchema(),
    "externalService" -> ApiSpec.nullableSchema(ApiSpec.objectSchema("name" -> ApiSpec.stringSchema(),
      "url" -> ApiSpec.stringSchema(), "apiKeyRequired" -> ApiSpec.booleanSchema())),
    "availableForPlans" -> ApiSpec.nullableSchema(ApiSpec.arraySchema(ApiSpec.stringSchema())),
    "localizations" -> ApiSpec.objectSchema(),
    "installed" -> ApiSpec.booleanSchema("Installed on this agent"),
    "installedVersion" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()))
  /**
   * Every marketplace operation adds 502 for a failed Platform call and 503 for an unset platform
   * url to the common errors.
   */
  private val platformErrors = ApiSpec.errors + ("502" -> ApiSpec.e502) + ("503" -> ApiSpec.e503)
  private val idParam = ApiSpec.pathParameter("pluginId", "The plugin's id", ApiSpec.stringSchema())

  /**
   * Keys mirror the routes above. Uninstall lives under /install/{pluginId}, not under /plugins.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/marketplace/plugins" -> ApiSpec.getItem(ApiSpec.operation(
      "marketplaceCatalog", List(ApiSpec.tMkt), ApiSpec.okResponses("The catalog", ApiSpec.objectSchema(
        "plugins" -> ApiSpec.arraySchema(entrySchema), "total" -> ApiSpec.integerSchema())) ++ platformErrors,
      params = List(ApiSpec.queryParameter("search", "Text in the id, name or description", ApiSpec.stringSchema()),
        ApiSpec.queryParameter("category", "Only this category", ApiSpec.stringSchema())),
      security = ApiSpec.sec, summary = "Browse the marketplace")),
    "/api/v1/marketplace/plugins/{pluginId}" -> ApiSpec.getItem(ApiSpec.operation(
      "marketplacePlugin", List(ApiSpec.tMkt), ApiSpec.okResponses("The plugin and its versions", ApiSpec.objectSchema(
        "plugin" -> entrySchema, "versions" -> ApiSpec.arraySchema(ApiSpec.objectSchema(
          "id" -> ApiSpec.stringSchema(), "pluginId" -> ApiSpec.stringSchema(), "version" -> ApiSpec.stringSchema(),
          "dependencies" -> ApiSpec.arraySchema(ApiSpec.stringSchema()), "artifactSha256" -> ApiSpec.stringSchema())))) ++ platformErrors,
      params = List(idParam), security = ApiSpec.sec, summary = "A marketplace plugin's detail")),
    "/api/v1/marketplace/install" -> ApiSpec.postItem(ApiSpec.operation(
      "marketplaceInstall", List(ApiSpec.tMkt), ApiSpec.okResponses("The installed plugin", PluginPaths.pluginSchema) ++ platformErrors,
      security = ApiSpec.sec, summary = "Install a plugin from the marketplace",
      description = "Downloads the version asked for (else the latest), refuses it (502) when its SHA-256 differs from the " +
        "marketplace's, loads it (400 with the reason when it cannot load) and reports the install to the Platform.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "pluginId" -> ApiSpec.stringSchema(), "version" -> ApiSpec.nullableSchema(ApiSpec.stringSchema())))))),
    "/api/v1/marketplace/install/{pluginId}" -> ApiSpec.deleteItem(ApiSpec.operation(
      "marketplaceUninstall", List(ApiSpec.tMkt), ApiSpec.okResponses("Uninstalled", ApiSpec.successSchema) ++ platformErrors,
      params = List(idParam), security = ApiSpec.sec, summary = "Uninstall a plugin and report it to the Platform")),
    "/api/v1/marketplace/updates" -> ApiSpec.getItem(ApiSpec.operation(
      "marketplaceUpdates", List(ApiSpec.tMkt), ApiSpec.okResponses("Installed plugins with a newer version",
        ApiSpec.arraySchema(ApiSpec.objectSchema("pluginId" -> ApiSpec.stringSchema(), "currentVersion" -> ApiSpec.stringSchema(),
          "availableVersion" -> ApiSpec.stringSchema(), "artifactSha256" -> ApiSpec.stringSchema(),
          "artifactSize" -> ApiSpec.integerSchema()))) ++ platformErrors,
      security = ApiSpec.sec, summary = "Updates for the installed plugins"))
  )
