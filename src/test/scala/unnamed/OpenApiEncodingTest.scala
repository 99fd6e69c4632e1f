/*
 * Pins the exact JSON that the circe encoders for the OpenAPI model produce. Expected values are
 * compared as parsed Json where only content matters and as noSpaces strings where key order
 * matters too. The checks cover omission of blank or absent fields, both forms of
 * additionalProperties, $ref placement, operations built with ApiSpec helpers, and the top-level
 * document with and without its optional parts.
 */
package unnamed

import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import OpenApiModel.*

class OpenApiEncodingTest {

  /**
   * Parses an expected literal, turning a malformed literal into a test failure with the parser's
   * message.
   */
  private def json(text: String): Json = parse(text).fold(e => fail(e.toString), identity)

  @Test
  def schemaRules(): Unit = {
    // Blank descriptions and absent fields are left out rather than written as null.
    assertEquals(json("""{"type":"string"}"""), ApiSpec.stringSchema("").asJson)
    // nullableSchema keeps the wrapped schema's fields and adds nullable true.
    assertEquals(json("""{"type":"string","description":"d","nullable":true}"""),
      ApiSpec.nullableSchema(ApiSpec.stringSchema("d")).asJson)
    // additionalProperties as a schema, and as a boolean.
    assertEquals(json("""{"type":"object","properties":{},"additionalProperties":{"type":"string"}}"""), ApiSpec.kv.asJson)
    // With no properties given, no properties key is written, unlike kv, which writes an empty
    // object.
    val closed = openapi.Schema(`type` = Some("object"), additionalProperties = Some(false))
    assertEquals(json("""{"type":"object","additionalProperties":false}"""), closed.asJson)
    // $ref comes first and the other fields are still written beside it.
    val ref = openapi.Schema(ref = Some("#/components/schemas/X"), `enum` = Some(List("a")))
    // Compared as a noSpaces string so that the key order is checked as well as the content.
    assertEquals("""{"$ref":"#/components/schemas/X","enum":["a"]}""", ref.asJson.noSpaces)
  }

  @Test
  def operationRules(): Unit = {
    // Empty security, tags and parameters are left out; an optional parameter writes no "required".
    val public = ApiSpec.operation("op", Nil, ApiSpec.noContent, List(ApiSpec.queryParameter("q", "query", ApiSpec.integerSchema())), ApiSpec.pub)
    assertEquals(json("""{"operationId":"op","parameters":[{"name":"q","in":"query","description":"query","schema":{"type":"integer"}}],
      "responses":{"204":{"description":"No content"}}}"""), public.asJson)
    // The unauth response carries a shared error schema whose code field is nullable, and sec
    // encodes as a single bearerAuth requirement with no scopes.
    val secured = ApiSpec.operation("op", List(ApiSpec.tEvt), ApiSpec.unauth, security = ApiSpec.sec, summary = "s",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.success)))
    assertEquals(json("""{"summary":"s","operationId":"op","tags":["Events"],
      "requestBody":{"required":true,"content":{"application/json":{"schema":{"type":"object","properties":{"success":{"type":"boolean"}}}}}},
      "responses":{"401":{"description":"Unauthorized","content":{"application/json":{"schema":{"type":"object","properties":{
        "error":{"type":"string","description":"Error message"},
        "code":{"type":"string","description":"Machine-readable error code; present on typed error responses only","nullable":true}}}}}}},
      "security":[{"bearerAuth":[]}]}"""), secured.asJson)
    // A media type with no schema, and a path item with no operations, encode as {}.
    assertEquals(Json.obj(), openapi.MediaType(openapi.MediaType.noSchema).asJson)
    assertEquals(Json.obj(), openapi.PathItem().asJson)
  }

  @Test
  def wholeDocument(): Unit = {
    // One public GET path is enough to show how paths, operations and responses nest.
    val paths: Map[String, openapi.PathItem] =
      Map("/api/v1/ping" -> ApiSpec.getItem(ApiSpec.operation("ping", List(ApiSpec.tSys), ApiSpec.okResponses("ok", ApiSpec.successSchema), security = ApiSpec.pub)))
    val doc = OpenApiDocument(
      info = Info(title = "T", version = "1", description = None),
      servers = List(Server(url = "http://localhost:41890", description = None)),
      paths = paths,
      components = Some(Components(schemas = Map.empty,
        securitySchemes = Map("bearerAuth" -> SecurityScheme(`type` = "http", scheme = Some("bearer"), description = None)))),
      security = ApiSpec.defaultSecurity,
      tags = List(Tag("System", "System status"))
    )
    // Compared as a string, so the top-level order is fixed as openapi, info, servers, paths,
    // components, security, tags. The None descriptions of info and server are dropped.
    val expected =
      """{"openapi":"3.1.0","info":{"title":"T","version":"1"},"servers":[{"url":"http://localhost:41890"}],""" +
      """"paths":{"/api/v1/ping":{"get":{"operationId":"ping","tags":["System"],"responses":{"200":{"description":"ok",""" +
      """"content":{"application/json":{"schema":{"type":"object","properties":{"success":{"type":"boolean"}}}}}}}}}},""" +
      """"components":{"securitySchemes":{"bearerAuth":{"type":"http","scheme":"bearer"}}},""" +
      """"security":[{"bearerAuth":[]}],"tags":[{"name":"System","description":"System status"}]}"""
    assertEquals(expected, doc.toJson.noSpaces)
    // Without servers, paths, security and tags only openapi and info remain; present components stay as {}.
    val bare = doc.copy(servers = Nil, paths = Map.empty, components = Some(Components(Map.empty, Map.empty)), security = Nil, tags = Nil)
    assertEquals("""{"openapi":"3.1.0","info":{"title":"T","version":"1"},"components":{}}""", bare.toJson.noSpaces)
  }
}
