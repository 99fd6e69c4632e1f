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
        url = "http://localhost:41890",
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
      DecoderFunctions.paths,
      MiscPaths.paths,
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
      TagObject("Auth", "Authentication and session management"),
      TagObject("Account", "User account and profile management"),
      TagObject("Conversations", "Conversation CRUD operations"),
      TagObject("Chat", "Chat message processing"),
      TagObject("Activities", "Activity tracking and management"),
      TagObject("Files", "Activity file serving"),
      TagObject("Events", "Server-Sent Events streaming"),
      TagObject("Knowledge", "Knowledge base management"),
      TagObject("Knowledge Pipeline", "Knowledge improvement pipeline"),
      TagObject("System", "System status and configuration"),
      TagObject("Instruments", "Instrument management"),
      TagObject("Plugins", "Plugin management"),
      TagObject("Marketplace", "Plugin marketplace"),
      TagObject("Initiatives", "Autonomous initiatives"),
      TagObject("Personas", "Persona management and access control"),
      TagObject("Bridges", "Channel bridge management"),
      TagObject("Secrets", "Secret management"),
      TagObject("Platform", "Platform configuration"),
      TagObject("Feedback", "User feedback"),
      TagObject("Logs", "Activity and conversation logs"),
      TagObject("Custom Roles", "Custom role CRUD management")
    )
  )
}
