/*
 * Describes the four model routes as OpenAPI path items: reading the configured models and
 * download progress, switching the text model, switching the cognition connection, and starting
 * pulls. The private schemas are built once and shared. modelSchema appears twice inside
 * statusSchema, connectionSchema answers both PUT operations, and adminErrors serves the three
 * Owner-or-Admin operations. Only the paths map is public, and its keys are the literal route
 * strings, so a route renamed in ModelRoutes needs its key changed here too.
 */
package unnamed

/** Documentation of the model routes; ModelRoutes serves them. */
object ModelPaths:
  /**
   * One configured model as GET /api/v1/models reports it; the same schema describes both
   * textModel and embeddingModel.
   */
  private val modelSchema = ApiSpec.objectSchema("name" -> ApiSpec.stringSchema(),
    "available" -> ApiSpec.booleanSchema("Whether the model host holds it (a remote provider's model: whether the provider answers)"))
  /**
   * One pull's progress; percentComplete, completedBytes, totalBytes and error are nullable, so a
   * client has to accept null for each of them.
   */
  private val progressSchema = ApiSpec.objectSchema(
    "modelName" -> ApiSpec.stringSchema(), "status" -> ApiSpec.stringSchema("queued, the host's step, success, or the error"),
    "percentComplete" -> ApiSpec.nullableSchema(ApiSpec.integerSchema()),
    "completedBytes" -> ApiSpec.nullableSchema(ApiSpec.integerSchema()),
    "totalBytes" -> ApiSpec.nullableSchema(ApiSpec.integerSchema()),
    "error" -> ApiSpec.nullableSchema(ApiSpec.booleanSchema()))
  /**
   * The GET body. downloadProgress is made by copying an empty object schema with
   * additionalProperties set, which gives an object with free keys whose values follow
   * progressSchema.
   */
  private val statusSchema = ApiSpec.objectSchema(
    "ollamaAvailable" -> ApiSpec.booleanSchema("Whether the local model host answers"),
    "ollamaVersion" -> ApiSpec.nullableSchema(ApiSpec.stringSchema()),
    "textModel" -> modelSchema, "embeddingModel" -> modelSchema,
    "totalModels" -> ApiSpec.integerSchema(), "allModels" -> ApiSpec.arraySchema(ApiSpec.stringSchema()),
    "downloadProgress" -> ApiSpec.objectSchema().copy(additionalProperties = Some(progressSchema)))
  /**
   * The answer of both PUT operations; the schema holds only whether an API key is set, never the
   * key itself.
   */
  private val connectionSchema = ApiSpec.objectSchema(
    "provider" -> ApiSpec.stringSchema(), "backend" -> ApiSpec.stringSchema(), "baseUrl" -> ApiSpec.stringSchema(),
    "textModel" -> ApiSpec.stringSchema(), "apiKeySet" -> ApiSpec.booleanSchema())
  /**
   * The shared error responses plus 403, for the operations limited to Owner or Admin; the GET
   * operation adds only the unauthorised response instead.
   */
  private val adminErrors = ApiSpec.errors + ("403" -> ApiSpec.e403)

  /**
   * The download operation documents 202 with no body, which matches the Accepted status its route
   * completes with.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/models" -> ApiSpec.getItem(ApiSpec.operation(
      "getModels", List(ApiSpec.tSys), ApiSpec.okResponses("The configured models", statusSchema) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "The configured text and embedding models, the model host's models and download progress")),
    "/api/v1/models/text" -> ApiSpec.putItem(ApiSpec.operation(
      "setTextModel", List(ApiSpec.tSys), ApiSpec.okResponses("The cognition settings now in force", connectionSchema)
        ++ adminErrors, security = ApiSpec.sec, summary = "Switch the text model (Owner or Admin)",
      description = "The next LLM call uses it. A local provider starts pulling it when the host lacks it.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema("model" -> ApiSpec.stringSchema()))))),
    "/api/v1/models/connection" -> ApiSpec.putItem(ApiSpec.operation(
      "setCognitionConnection", List(ApiSpec.tSys), ApiSpec.okResponses("The cognition settings now in force", connectionSchema)
        ++ adminErrors, security = ApiSpec.sec, summary = "Switch the LLM provider, its base URL and API key (Owner or Admin)",
      description = "`backend` names a provider of the catalog; an empty baseUrl takes its default URL. Another " +
        "provider starts with its default text model; the same provider keeps the text model and, when none " +
        "is given, the API key.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "backend" -> ApiSpec.stringSchema(), "baseUrl" -> ApiSpec.stringSchema(),
        "apiKey" -> ApiSpec.nullableSchema(ApiSpec.stringSchema())))))),
    "/api/v1/models/download" -> ApiSpec.postItem(ApiSpec.operation(
      "downloadModels", List(ApiSpec.tSys), Map("202" -> openapi.ApiResponse("Pulls started")) ++ adminErrors,
      security = ApiSpec.sec, summary = "Pull the configured models the local model host lacks (Owner or Admin)",
      description = "Progress shows in downloadProgress of GET /api/v1/models."))
  )
