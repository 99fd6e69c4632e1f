/*
 * Models an OpenAPI document as nested immutable case classes, with OpenApiSpec at the root and
 * Components, PathItem, Operation, Schema and the rest beneath it. Each companion object supplies
 * a circe Encoder, so calling asJson on any of these values finds its encoder through the type's
 * implicit scope. Tag's encoder is derived automatically. Every other encoder hands the value to
 * the matching method on OpenApiJsonEncoder, which shapes the JSON output.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.syntax.*

object OpenApi {

  /**
   * Only openapi has a default, "3.1.0". Every other field must be supplied, so empty lists and
   * maps reach the encoder rather than being omitted.
   */
  final case class OpenApiSpec(
      openapi: String = "3.1.0",
      info: Info,
      servers: List[Server],
      paths: Map[String, PathItem],
      components: Option[Components],
      security: List[Map[String, List[String]]],
      tags: List[Tag]
  ) {
    /**
     * asJson picks up the given encoder in the companion object, so the result is whatever
     * OpenApiJsonEncoder.encodeOpenApi returns for this spec.
     */
    def toJson: Json = this.asJson
  }

  object OpenApiSpec {
    given encoder: Encoder[OpenApiSpec] =
      Encoder.instance(spec => OpenApiJsonEncoder.encodeOpenApi(spec))
  }

  case class Info(
      title: String,
      version: String,
      description: Option[String]
  )

  object Info {
    given Encoder[Info] = Encoder.instance(info => OpenApiJsonEncoder.encodeInfo(info))
  }

  final case class Server( url: String, description: Option[String])

  object Server {
    given Encoder[Server] =
      Encoder.instance(server => OpenApiJsonEncoder.encodeServer(server))
  }

  final case class Tag(
      name: String,
      description: String
  )

  object Tag {
    /**
     * This is the only encoder derived instead of delegated. With Configuration.default, member
     * names are kept as written, so the JSON keys are name and description.
     */
    given Encoder[Tag] = ConfiguredEncoder.derived[Tag](using Configuration.default)
  }

  /**
   * Every method defaults to None, so PathItem() is a path with no operations, and PathItem(get =
   * Some(op)) sets just one.
   */
  final case class PathItem(
      get: Option[Operation] = None,
      put: Option[Operation] = None,
      post: Option[Operation] = None,
      patch: Option[Operation] = None,
      delete: Option[Operation] = None
  )

  object PathItem {
    given Encoder[PathItem] =
      Encoder.instance(pathItem => OpenApiJsonEncoder.encodePathItem(pathItem))
  }

  /**
   * No field has a default, so each Operation must spell out its empty lists and maps.
   */
  final case class Operation(
      summary: Option[String],
      description: Option[String],
      operationId: Option[String],
      tags: List[String],
      parameters: List[Parameter],
      requestBody: Option[RequestBody],
      responses: Map[String, Response],
      security: List[Map[String, List[String]]]
  )

  object Operation {
    given Encoder[Operation] =
      Encoder.instance(operation => OpenApiJsonEncoder.encodeOperation(operation))
  }

  case class Parameter(
      name: String,
      in: String,
      required: Boolean,
      description: Option[String],
      schema: Option[Schema]
  )

  object Parameter {
    given Encoder[Parameter] =
      Encoder.instance(parameter => OpenApiJsonEncoder.encodeParameter(parameter))
  }

  /**
   * A request body is marked required unless the caller passes required = false.
   */
  final case class RequestBody(description: Option[String] = None, content: Map[String, MediaType], required: Boolean = true)

  object RequestBody {
    given Encoder[RequestBody] =
      Encoder.instance(requestBody => OpenApiJsonEncoder.encodeRequestBody(requestBody))
  }

  final case class MediaType(
      schema: Option[Schema] = None
  )

  object MediaType {
    given Encoder[MediaType] =
      Encoder.instance(mediaType => OpenApiJsonEncoder.encodeMediaType(mediaType))
  }

  /** OpenAPI Response Object
    *
    * @param description
    *   A description of the response. REQUIRED.
    * @param content
    *   A map containing descriptions of potential response payloads.
    */
  case class Response(description: String, content: Map[String, MediaType] = Map.empty)

  object Response {
    given Encoder[Response] =
      Encoder.instance(response => OpenApiJsonEncoder.encodeResponse(response))
  }

  /**
   * additionalProperties is a union because OpenAPI allows either a boolean or a schema there, so
   * the encoder must handle both branches.
   */
  case class Schema(
      `type`: Option[String] = None,
      format: Option[String] = None,
      properties: Option[Map[String, Schema]] = None,
      items: Option[Schema] = None,
      required: Option[List[String]] = None,
      ref: Option[String] = None,
      oneOf: Option[List[Schema]] = None,
      anyOf: Option[List[Schema]] = None,
      allOf: Option[List[Schema]] = None,
      `enum`: Option[List[String]] = None,
      additionalProperties: Option[Boolean | Schema] = None,
      description: Option[String] = None,
      example: Option[Json] = None,
      nullable: Option[Boolean] = None
  )

  /**
   * Schema refers to itself through properties, items, oneOf, anyOf, allOf and
   * additionalProperties, so encodeSchema must handle nested schemas. Every field defaults to
   * None, so Schema(`type` = Some("string")) builds a one-field schema.
   */
  object Schema {
    given encoder: Encoder[Schema] =
      Encoder.instance(schema => OpenApiJsonEncoder.encodeSchema(schema))
  }

  /**
   * Unlike scheme and bearerFormat, description has no default and must be passed, even as None.
   */
  final case class SecurityScheme(`type`: String, scheme: Option[String] = None, bearerFormat: Option[String] = None, description: Option[String])

  object SecurityScheme {
    given Encoder[SecurityScheme] =
      Encoder.instance(scheme => OpenApiJsonEncoder.encodeSecurityScheme(scheme))
  }

  /**
   * Both maps are required. Components itself is optional in OpenApiSpec.
   */
  final case class Components(
      schemas: Map[String, Schema],
      securitySchemes: Map[String, SecurityScheme]
  )

  object Components {
    given Encoder[Components] =
      Encoder.instance(components => OpenApiJsonEncoder.encodeComponents(components))
  }
}
