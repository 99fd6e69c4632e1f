/*
 * Builds the server's single Pekko HTTP route tree from many path groups and from plugin route
 * providers. Each path group is built from the shared ServiceContext, and the file, event,
 * event-stream and feedback groups also get the SSE event bus. All groups are joined with ~, so a
 * request goes to each route in turn until one of them accepts it.
 */
package unnamed

import services.ServiceContext
import hefty.core.api.RouteProvider
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

object ApiRoutes:
  def buildRoutes(services: ServiceContext, eventBus: SseEventBus, providers: List[RouteProvider])(using ActorSystem[?], ExecutionContext): Route =
    val authRoutes = AuthPaths.routes(services)
    val accountRoutes = AccountPaths.routes(services)
    val conversationRoutes = ConversationPaths.routes(services)
    val chatRoutes = ChatPaths.routes(services)
    val sessionRoutes = SessionPaths.routes(services)
    val activityRoutes = ActivityPaths.routes(services)
    val fileRoutes = FilePaths.routes(services, eventBus)
    val eventRoutes = EventPaths.routes(services, eventBus)
    val knowledgeRoutes = KnowledgePaths.routes(services)
    val eventStreamRoutes = EventStreamRoutes.eventStreamRoute(services, eventBus)
    val pluginRoutes = PluginPaths.routes(services)
    val marketplaceRoutes = MarketplacePaths.routes(services)
    val initiativeRoutes = InitiativePaths.routes(services)
    val secretRoutes = SecretPaths.routes(services)
    val instrumentRoutes = InstrumentPaths.routes(using services)
    val bridgeRoutes = BridgePaths.routes(services)
    val modelRoutes = ModelRoutes.routes(services)
    val platformRoutes = PlatformPaths.routes(services)
    val feedbackRoutes = FeedbackPaths.routes(services, eventBus)
    val logRoutes = LogPaths.routes(services)
    val customRoleRoutes = CustomRolePaths.routes(services)
    val accessRoutes = AccessPaths.routes(services)
    val userRoutes = UserPaths.routes(services)
    val knowledgePipelineRoutes = KnowledgePipelinePaths.routes(services)
    val systemRoutes = SystemPaths.routes(services)
    val chatStreamRoutes = ChatStreamPaths.routes(services)
    val docsRoutes = SwaggerUiRoutes.docsRoutes()
    val extraRoutes = ExtraRoutes.routes(services)
    // Starts the fold from reject, so an empty provider list gives a route that always rejects and
    // falls through. Each provider's routes are wrapped in pathPrefix("api" / "v1"); for example,
    // a provider path "x" answers /api/v1/x. With providers A and B the result is reject ~
    // prefix(A) ~ prefix(B).
    val providerRoutes: Route = providers.foldLeft(reject: Route) { (acc, provider) =>
      acc ~ pathPrefix("api" / "v1") {
        provider.routes
      }
    }
    // The order sets precedence. Built-in groups are tried first, and provider routes come last,
    // so they only see requests that every built-in route rejected.
    authRoutes ~ accountRoutes ~ conversationRoutes ~ chatRoutes ~ sessionRoutes ~ activityRoutes ~ fileRoutes ~ eventRoutes ~
      knowledgeRoutes ~ eventStreamRoutes ~ pluginRoutes ~ marketplaceRoutes ~ initiativeRoutes ~ secretRoutes ~ instrumentRoutes ~
      bridgeRoutes ~ modelRoutes ~ platformRoutes ~ feedbackRoutes ~ logRoutes ~ customRoleRoutes ~ accessRoutes ~ userRoutes ~
      knowledgePipelineRoutes ~ systemRoutes ~ chatStreamRoutes ~ docsRoutes ~ extraRoutes ~ providerRoutes
