/*
 * Builds reusable OpenAPI pieces for the service's HTTP API specification: security requirement
 * lists, tag names, shared error responses, schema and parameter constructors, and builders for
 * operations and path items. Schema helpers feed responses and request bodies, those are passed to
 * operation, and each operation is placed under one HTTP method of a PathItem. Vals are
 * initialized top to bottom, but each one here refers only to defs or to vals above it, so moving
 * a val above one it uses would leave that reference null during startup.
 */
package unnamed

import openapi.*

object ApiSpec {

  // ── Security requirements ────────────────────────────────────────
  private val bearerSecurity = List(Map("bearerAuth" -> List.empty[String]))
  /**
   * An empty security list on an operation overrides any global requirement in OpenAPI, which
   * marks the operation as public.
   */
  private val noSecurity = List.empty[Map[String, List[String]]]
  /**
   * Requires the bearerAuth scheme with an empty scope list, since bearer schemes carry no scopes.
   */
  val sec = bearerSecurity
  val defaultSecurity = sec
  val pub = noSecurity

  // ── Reusable schemas ─────────────────────────────────────────────
  val success = objectSchema("success" -> booleanSchema(""))
  val successSchema = success
  /**
   * Neither property is listed as required, so both are optional in the schema.
   */
  val token = objectSchema("token" -> stringSchema(""), "expiresAt" -> stringSchema(""))

  // ── Tags ─────────────────────────────────────────────────────────
  val tAuth              = "Auth"
  val tAccount           = "Account"
  val tConv              = "Conversations"
  val tChat              = "Chat"
  val tAct               = "Activities"
  val tFile              = "Files"
  val tEvt               = "Events"
  val eventsTagValue     = tEvt
  val tKnow              = "Knowledge"
  val tPipe              = "Knowledge Pipeline"
  val tSys               = "System"
  val tAdmin             = "Admin"
  val tInstr             = "Instruments"
  val tPlug              = "Plugins"
  val tMkt               = "Marketplace"
  val tInit              = "Initiatives"
  val tPersona           = "Personas"
  private val tPI        = "Periodic Initiatives"
  val tBridge            = "Bridges"
  val tSec               = "Secrets"
  val tPlat              = "Platform"
  val tFB                = "Feedback"
  val tLog               = "Logs"

  // ── Error response definitions ──────────────────────────────────
  private val errMedia = Map("application/json" -> MediaType(Some(objectSchema(
    "error" -> stringSchema("Error message"),
    "code" -> nullableSchema(stringSchema("Machine-readable error code; present on typed error responses only"))))))
  /**
   * Every error response shares errMedia: an object with an error string and a nullable code
   * string.
   */
  val e400 = ApiResponse("Bad request", errMedia)
  val e401 = ApiResponse("Unauthorized", errMedia)
  val e403 = ApiResponse("Access denied", errMedia)
  val e404 = ApiResponse("Not found", errMedia)
  val e409 = ApiResponse("Conflict", errMedia)
  private val e500 = ApiResponse("Internal server error", errMedia)
  val e502 = ApiResponse("Bad gateway", errMedia)
  val e503 = ApiResponse("Platform not configured", errMedia)
  /**
   * Covers only 400, 401, 404 and 500. Operations that can return 403, 409, 502 or 503 must add
   * those entries themselves.
   */
  val errors = Map("400" -> e400, "401" -> e401, "404" -> e404, "500" -> e500)
  val unauth = Map("401" -> e401)
  val unauthorizedResponses = unauth
  /**
   * objectSchema with no arguments yields properties Some(empty map), so the body is an object
   * with no declared fields.
   */
  val created = Map("201" -> ApiResponse("Created", Map("application/json" -> MediaType(Some(objectSchema())))))
  val noContent = Map("204" -> ApiResponse("No content"))
  /**
   * On Map ++, the right side wins when keys repeat. Here the keys 201, 400, 401, 404 and 500 are
   * all distinct, so nothing is overwritten.
   */
  val createdE = created ++ errors

  // ═══════════════════════════════════════════════════════════════
  // HELPERS
  // ═══════════════════════════════════════════════════════════════

  def stringSchema(description: String = ""): Schema = Schema(`type` = Some("string"), description = Option(description).filter(v => v.nonEmpty))
  def integerSchema(description: String = ""): Schema = Schema(`type` = Some("integer"), description = Option(description).filter(v => v.nonEmpty))
  def booleanSchema(description: String = ""): Schema = Schema(`type` = Some("boolean"), description = Option(description).filter(v => v.nonEmpty))
  def arraySchema(items: Schema, description: String = ""): Schema = Schema(`type` = Some("array"), items = Some(items), description = Option(description).filter(v => v.nonEmpty))
  /**
   * toMap keeps the last schema when a property name repeats. No required list is set, so every
   * property is optional.
   */
  def objectSchema(properties: (String, Schema)*): Schema = Schema(`type` = Some("object"), properties = Some(properties.toMap))
  /**
   * Copies each named field and sets nullable to Some(true). Any Schema field not named here falls
   * back to its default, so a new Schema field has to be added to this copy as well.
   */
  def nullableSchema(schema: Schema): Schema = {
    val s = schema
    Schema(`type` = s.`type`, format = s.format, properties = s.properties, items = s.items, required = s.required, ref = s.ref, oneOf = s.oneOf, anyOf = s.anyOf, allOf = s.allOf, `enum` = s.`enum`, additionalProperties = s.additionalProperties, description = s.description, example = s.example, nullable = Some(true))
  }
  /**
   * With no values this gives enum Some(Nil) rather than None.
   */
  def enumSchema(values: String*): Schema = Schema(`type` = Some("string"), `enum` = Some(values.toList))

  def queryParameter(name: String, description: String, schema: Schema): ApiParameter =
    ApiParameter(name = name, in = "query", required = false, description = Some(description), `schema` = Some(schema))
  /**
   * OpenAPI requires path parameters to be required, so this sets required true, while query
   * parameters are always optional.
   */
  def pathParameter(name: String, description: String, schema: Schema): ApiParameter =
    ApiParameter(name = name, in = "path", required = true, description = Some(description), `schema` = Some(schema))

  def emptyStringSchema = stringSchema("")
  val bearer = ApiParameter(name = "Authorization", in = "header", required = true, description = Some("Bearer token"), `schema` = Some(stringSchema("")))

  val bearerHeaderParameter = bearer

  /**
   * Uses the same error body as the fixed error responses but with a caller-chosen description.
   */
  def errorResponse(description: String) = ApiResponse(description, errMedia)

  def jsonResponse(description: String, schema: Schema) =
    ApiResponse(description, Map("application/json" -> MediaType(Some(schema))))

  def okResponses(description: String, schema: Schema) =
    Map("200" -> jsonResponse(description, schema))
  /**
   * Gives a 200 JSON response merged with the four shared errors.
   */
  def okResponsesWithErrors(description: String, schema: Schema) =
    okResponses(description, schema) ++ errors

  def jsonRequestBody(schema: Schema): RequestBody =
    RequestBody(content = Map("application/json" -> MediaType(Some(schema))), required = true)

  // Builds an operation; blank summary and description are left out.
  def operation(
    operationId: String, tags: List[String], responses: Map[String, ApiResponse],
    params: List[ApiParameter] = Nil, security: List[Map[String, List[String]]],
    summary: String = "", description: String = "", requestBody: Option[RequestBody] = None
  ): Operation =
    // Security has no default, so each call must pass sec or pub explicitly. Blank summary and
    // description become None, the same way the schema helpers treat descriptions.
    Operation(
      operationId = Some(operationId), summary = Option(summary).filter(_.nonEmpty), description = Option(description).filter(_.nonEmpty),
      tags = tags, parameters = params, requestBody = requestBody, responses = responses, security = security
    )

  // ═══════════════════════════════════════════════════════════════
  // REUSABLE SCHEMAS
  // ═══════════════════════════════════════════════════════════════

  // Object schema whose additional properties are strings
  val kv = {
    val s = objectSchema()
    // Copies the empty object schema and sets additionalProperties to a string schema, so
    // arbitrary keys map to string values.
    Schema(`type` = s.`type`, format = s.format, properties = s.properties, items = s.items, required = s.required, ref = s.ref, oneOf = s.oneOf, anyOf = s.anyOf, allOf = s.allOf, `enum` = s.`enum`, additionalProperties = Some(stringSchema("")), description = s.description, example = s.example, nullable = s.nullable)
  }

  // ═══════════════════════════════════════════════════════════════
  // PATH ITEMS
  // ═══════════════════════════════════════════════════════════════

  def getItem(getOp: Operation) = PathItem(get = Some(getOp))
  def postItem(postOp: Operation) = PathItem(post = Some(postOp))
  def putItem(putOp: Operation) = PathItem(put = Some(putOp))
  def deleteItem(deleteOp: Operation) = PathItem(delete = Some(deleteOp))
  def getAndPutItem(getOp: Operation, putOp: Operation) = PathItem(get = Some(getOp), put = Some(putOp))
  def getAndDeleteItem(getOp: Operation, deleteOp: Operation) = PathItem(get = Some(getOp), delete = Some(deleteOp))
  def getPatchAndDeleteItem(getOp: Operation, patchOp: Operation, deleteOp: Operation) = PathItem(get = Some(getOp), patch = Some(patchOp), delete = Some(deleteOp))
  def getAndPostItem(getOp: Operation, postOp: Operation) = PathItem(get = Some(getOp), post = Some(postOp))
}
