package unnamed

/**
 * The names OpenApiJsonEncoder and OpenApiSpecs use for the OpenAPI model: both naming sets
 * point at the case classes of object OpenApi.
 */
object OpenApiModel {
  type OpenApiDocument = OpenApi.OpenApiSpec
  val OpenApiDocument: OpenApi.OpenApiSpec.type = OpenApi.OpenApiSpec

  type InfoObject = OpenApi.Info
  type Info = OpenApi.Info
  val Info: OpenApi.Info.type = OpenApi.Info

  type ServerObject = OpenApi.Server
  type Server = OpenApi.Server
  val Server: OpenApi.Server.type = OpenApi.Server

  type TagObject = OpenApi.Tag
  val TagObject: OpenApi.Tag.type = OpenApi.Tag

  type ComponentsObject = OpenApi.Components
  type Components = OpenApi.Components
  val Components: OpenApi.Components.type = OpenApi.Components

  type SecuritySchemeObject = OpenApi.SecurityScheme
  type SecurityScheme = OpenApi.SecurityScheme
  val SecurityScheme: OpenApi.SecurityScheme.type = OpenApi.SecurityScheme

  type MediaTypeObject = OpenApi.MediaType
  type PathItem = OpenApi.PathItem
  type Operation = OpenApi.Operation
  type ApiParameter = OpenApi.Parameter
  type RequestBody = OpenApi.RequestBody
  type ApiResponse = OpenApi.Response
  type Schema = OpenApi.Schema
}
