package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

// The route groups ApiRoutes joins and OpenApiSpecs documents. A group whose part holds no routes
// yet rejects every request and documents no path; each part moves its group to a file of its own.

object ConversationPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object ChatPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object SessionPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object ActivityPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object KnowledgePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object PluginPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object MarketplacePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object InitiativePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object BridgePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object PlatformPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object LogPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object AccessPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object KnowledgePipelinePaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object SystemPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object ChatStreamPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object FilePaths:
  def routes(services: ServiceContext, eventBus: SseEventBus)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object EventPaths:
  def routes(services: ServiceContext, eventBus: SseEventBus)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object FeedbackPaths:
  def routes(services: ServiceContext, eventBus: SseEventBus)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object MiscPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject

object OtherPaths:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject

object ExtraRoutes:
  def routes(services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject

object DecoderFunctions:
  def routes(using services: ServiceContext)(using ActorSystem[?], ExecutionContext): Route = reject
  val paths: Map[String, openapi.PathItem] = Map.empty

object ModelPaths:
  val paths: Map[String, openapi.PathItem] = Map.empty
