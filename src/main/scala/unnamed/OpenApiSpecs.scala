package unnamed

import OpenApiModel.*

/**
 * Aggregates all OpenAPI specification pieces into a single document. Each
 * route group defines its own paths; this builder assembles them together with
 * shared schemas, security schemes, and tags.
 */
object OpenApiSpecs {

  /** Build the complete OpenAPI specification by assembling all path
    * groups defined across the application.
    */
  def buildSpec(): OpenApiDocument = OpenApiDocument(
    info = Info(
      title = "Hefty REST API",
      version = ApiVersions.current,
      description = Some("REST API for the Hefty AI agent platform.")
    ),
    servers = List(
      Server(
        url = AppBootstrap.ExternalBaseUrl,
        description = Some("Local development server")
      )
    ),
    paths = List(
      AuthPaths.paths,
      AccountPaths.paths,
      ConversationPaths.paths,
      ChatPaths.paths,
      ActivityPaths.paths,
      FilePaths.paths,
      EventPaths.paths,
      KnowledgePaths.paths,
      KnowledgePipelinePaths.paths,
      SystemPaths.paths,
      EventStreamRoutes.getOpenApiPaths,
      PluginPaths.paths,
      MarketplacePaths.paths,
      InitiativePaths.paths,
      InstrumentPaths.paths,
      SecretPaths.paths,
      BridgePaths.paths,
      ModelPaths.paths,
      PlatformPaths.paths,
      FeedbackPaths.paths,
      LogPaths.paths,
      CustomRolePaths.paths,
      AccessPaths.paths,
      UserPaths.paths,
      SessionPaths.paths,
      ChatStreamPaths.paths
    ).flatten.toMap,
    components = Some(
      Components(
        schemas = Map(
          "ErrorResponse" -> ApiSpec.objectSchema(
            "error" -> ApiSpec.stringSchema("Error message")
          ),
          "SuccessResponse" -> ApiSpec.successSchema
        ),
        securitySchemes = Map(
          "bearerAuth" -> SecurityScheme(`type` = "http", scheme = Some("bearer"), description = Some("Opaque session token from /api/v1/auth/authenticate"))
        )
      )
    ),
    security = ApiSpec.defaultSecurity,
    tags = List(
      Tag("Auth", "Authentication and session management"),
      Tag("Account", "User account and profile management"),
      Tag("Conversations", "Conversation CRUD operations"),
      Tag("Chat", "Chat message processing"),
      Tag("Activities", "Activity tracking and management"),
      Tag("Files", "Activity file serving"),
      Tag("Events", "Server-Sent Events streaming"),
      Tag("Knowledge", "Knowledge base management"),
      Tag("Knowledge Pipeline", "Knowledge improvement pipeline"),
      Tag("System", "System status and configuration"),
      Tag("Instruments", "Instrument management"),
      Tag("Plugins", "Plugin management"),
      Tag("Marketplace", "Plugin marketplace"),
      Tag("Initiatives", "Autonomous initiatives"),
      Tag("Personas", "Persona management and access control"),
      Tag("Bridges", "Channel bridge management"),
      Tag("Secrets", "Secret management"),
      Tag("Platform", "Platform configuration"),
      Tag("Feedback", "User feedback"),
      Tag("Logs", "Activity and conversation logs"),
      Tag("Custom Roles", "Custom role CRUD management")
    )
  )
}
