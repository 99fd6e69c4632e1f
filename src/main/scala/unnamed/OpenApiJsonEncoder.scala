/*
 * Turns the OpenApiModel values into circe Json objects, with one hand-written Encoder given per
 * model type and thin encodeX wrappers that call them. Each encoder appends key/value pairs to a
 * list builder and then builds the object, so keys come out in the order they were appended.
 * Fields left as None and empty collections are left out rather than written as null or empty.
 * Nested values go through asJson, which picks up the givens in this object, so one call encodes a
 * whole document from the top down.
 */
package unnamed

import io.circe.Encoder
import io.circe.Json
import io.circe.syntax.*
import OpenApiModel.*

object OpenApiJsonEncoder {
  // The companions in object OpenApi encode through these.
  def encodeOpenApi(spec: OpenApiDocument): Json = OpenApiSpec(spec)
  /**
   * Inside this object the given named Info shadows the model's Info term, so Info(info) runs the
   * encoder's apply rather than building a model value; the same holds for each wrapper here.
   */
  def encodeInfo(info: Info): Json = Info(info)
  def encodeServer(server: Server): Json = Server(server)
  def encodePathItem(pathItem: PathItem): Json = PathItem(pathItem)
  def encodeOperation(operation: Operation): Json = Operation(operation)
  def encodeParameter(parameter: ApiParameter): Json = Parameter(parameter)
  def encodeRequestBody(requestBody: RequestBody): Json = RequestBody(requestBody)
  def encodeMediaType(mediaType: MediaType): Json = MediaType(mediaType)
  def encodeResponse(response: ApiResponse): Json = Response(response)
  def encodeSchema(schema: Schema): Json = Schema(schema)
  def encodeSecurityScheme(scheme: SecurityScheme): Json = SecurityScheme(scheme)
  def encodeComponents(components: Components): Json = Components(components)

  given OpenApiSpec: Encoder[OpenApiDocument] with {
    def apply(spec: OpenApiDocument): Json = {
      // openapi and info are always written. servers, paths, security and tags are written only
      // when non-empty, and components only when present.
      val builder = List.newBuilder[(String, Json)]
      builder += "openapi" -> spec.openapi.asJson
      builder += "info" -> spec.info.asJson
      if spec.servers.nonEmpty then builder += "servers" -> spec.servers.asJson
      if spec.paths.nonEmpty then builder += "paths" -> spec.paths.asJson
      spec.components.foreach(value => builder += "components" -> value.asJson)
      if spec.security.nonEmpty then builder += "security" -> spec.security.asJson
      if spec.tags.nonEmpty then builder += "tags" -> spec.tags.asJson
      // Json.obj keeps the appended order, so keys read openapi, info, servers, paths, components,
      // security, tags.
      Json.obj(builder.result()*)
    }
  }

  given Info: Encoder[Info] with {
    def apply(info: Info): Json = {
      val builder = List.newBuilder[(String, Json)]
      builder += "title" -> info.title.asJson
      builder += "version" -> info.version.asJson
      // An Info with title API, version 1.0 and no description encodes as
      // {"title":"API","version":"1.0"}.
      info.description.foreach(value => builder += "description" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given Server: Encoder[Server] with {
    def apply(server: Server): Json = {
      val builder = List.newBuilder[(String, Json)]
      builder += "url" -> server.url.asJson
      server.description.foreach(value => builder += "description" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given Tag: Encoder[Tag] with
    /**
     * The derived encoder writes every field of Tag, so None fields come out as null, unlike
     * the other encoders here, which omit them.
     */
    def apply(value: Tag): Json = io.circe.Encoder.AsObject.derived[Tag].apply(value)

  given PathItem: Encoder[PathItem] with {
    def apply(pathItem: PathItem): Json = {
      val builder = List.newBuilder[(String, Json)]
      // Only these five methods are written, in this order. An item with none of them set encodes
      // as {}.
      pathItem.get.foreach(value => builder += "get" -> value.asJson)
      pathItem.put.foreach(value => builder += "put" -> value.asJson)
      pathItem.post.foreach(value => builder += "post" -> value.asJson)
      pathItem.patch.foreach(value => builder += "patch" -> value.asJson)
      pathItem.delete.foreach(value => builder += "delete" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given Operation: Encoder[Operation] with {
    def apply(operation: Operation): Json = {
      val builder = List.newBuilder[(String, Json)]
      operation.summary.foreach(value => builder += "summary" -> value.asJson)
      operation.description.foreach(value => builder += "description" -> value.asJson)
      operation.operationId.foreach(value => builder += "operationId" -> value.asJson)
      // Empty lists and maps are dropped. An operation with only a summary therefore has no
      // responses key.
      if operation.tags.nonEmpty then builder += "tags" -> operation.tags.asJson
      if operation.parameters.nonEmpty then builder += "parameters" -> operation.parameters.asJson
      operation.requestBody.foreach(value => builder += "requestBody" -> value.asJson)
      if operation.responses.nonEmpty then builder += "responses" -> operation.responses.asJson
      if operation.security.nonEmpty then builder += "security" -> operation.security.asJson
      Json.obj(builder.result()*)
    }
  }

  given Parameter: Encoder[ApiParameter] with {
    def apply(parameter: ApiParameter): Json = {
      val builder = List.newBuilder[(String, Json)]
      builder += "name" -> parameter.name.asJson
      builder += "in" -> parameter.in.asJson
      // required is written only when true, so false and absent look the same:
      // {"name":"id","in":"path","required":true} versus no required key at all.
      if parameter.required then builder += "required" -> parameter.required.asJson
      parameter.description.foreach(value => builder += "description" -> value.asJson)
      parameter.schema.foreach(value => builder += "schema" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given RequestBody: Encoder[RequestBody] with {
    def apply(requestBody: RequestBody): Json = {
      val builder = List.newBuilder[(String, Json)]
      requestBody.description.foreach(value => builder += "description" -> value.asJson)
      // As with parameters, a body with required false gets no required key.
      if requestBody.required then builder += "required" -> requestBody.required.asJson
      if requestBody.content.nonEmpty then builder += "content" -> requestBody.content.asJson
      Json.obj(builder.result()*)
    }
  }

  given MediaType: Encoder[MediaType] with {
    def apply(mediaType: MediaType): Json = {
      val builder = List.newBuilder[(String, Json)]
      // A MediaType without a schema encodes as {}.
      mediaType.schema.foreach(value => builder += "schema" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given Response: Encoder[ApiResponse] with {
    def apply(response: ApiResponse): Json = {
      val builder = List.newBuilder[(String, Json)]
      // description is written even when it is an empty string; content is dropped when empty.
      builder += "description" -> response.description.asJson
      if response.content.nonEmpty then builder += "content" -> response.content.asJson
      Json.obj(builder.result()*)
    }
  }

  given Schema: Encoder[Schema] with {
    def apply(schema: Schema): Json = {
      val builder = List.newBuilder[(String, Json)]
      // Nested schemas in properties, items, oneOf, anyOf and allOf go back through this same
      // given via asJson, so encoding recurses through the whole schema tree.
      schema.ref.foreach(value => builder += "$ref" -> value.asJson)
      schema.`type`.foreach(value => builder += "type" -> value.asJson)
      schema.format.foreach(value => builder += "format" -> value.asJson)
      schema.properties.foreach(value => builder += "properties" -> value.asJson)
      schema.items.foreach(value => builder += "items" -> value.asJson)
      schema.required.foreach(value => builder += "required" -> value.asJson)
      schema.oneOf.foreach(value => builder += "oneOf" -> value.asJson)
      schema.anyOf.foreach(value => builder += "anyOf" -> value.asJson)
      schema.allOf.foreach(value => builder += "allOf" -> value.asJson)
      schema.`enum`.foreach(value => builder += "enum" -> value.asJson)
      // A Boolean is written as a JSON true or false. A Schema recurses through this encoder,
      // which summon resolves to this same given.
      schema.additionalProperties.foreach {
        case value: Boolean =>
          builder += "additionalProperties" -> value.asJson
        case value: Schema =>
          builder += "additionalProperties" -> summon[Encoder[Schema]].apply(value)
      }
      schema.description.foreach(value => builder += "description" -> value.asJson)
      // example already holds Json, so it is added without asJson.
      schema.example.foreach(value => builder += "example" -> value)
      // None omits the key, but Some(false) still writes "nullable": false.
      schema.nullable.foreach(value => builder += "nullable" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }

  given Components: Encoder[Components] with {
    def apply(components: Components): Json = {
      val builder = List.newBuilder[(String, Json)]
      // With both maps empty the result is {}.
      if components.schemas.nonEmpty then builder += "schemas" -> components.schemas.asJson
      if components.securitySchemes.nonEmpty then builder += "securitySchemes" -> components.securitySchemes.asJson
      Json.obj(builder.result()*)
    }
  }

  given SecurityScheme: Encoder[SecurityScheme] with {
    def apply(securityScheme: SecurityScheme): Json = {
      val builder = List.newBuilder[(String, Json)]
      // type is always written. A scheme of type http with scheme bearer and nothing else gives
      // {"type":"http","scheme":"bearer"}.
      builder += "type" -> securityScheme.`type`.asJson
      securityScheme.scheme.foreach(value => builder += "scheme" -> value.asJson)
      securityScheme.bearerFormat.foreach(value => builder += "bearerFormat" -> value.asJson)
      securityScheme.description.foreach(value => builder += "description" -> value.asJson)
      Json.obj(builder.result()*)
    }
  }
}
