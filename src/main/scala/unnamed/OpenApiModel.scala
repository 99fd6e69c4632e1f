package unnamed

/**
 * The names OpenApiJsonEncoder and OpenApiSpecs use for the OpenAPI model: each points at a case
 * class of object OpenApi, the whole document (OpenApi.OpenApiSpec) being OpenApiDocument.
 */
object OpenApiModel {
  type OpenApiDocument = OpenApi.OpenApiSpec
  val OpenApiDocument: OpenApi.OpenApiSpec.type = OpenApi.OpenApiSpec

  type Info = OpenApi.Info
  val Info: OpenApi.Info.type = OpenApi.Info

  type Server = OpenApi.Server
  val Server: OpenApi.Server.type = OpenApi.Server

  type Tag = OpenApi.Tag
  val Tag: OpenApi.Tag.type = OpenApi.Tag

  type Components = OpenApi.Components
  val Components: OpenApi.Components.type = OpenApi.Components

  type SecurityScheme = OpenApi.SecurityScheme
  val SecurityScheme: OpenApi.SecurityScheme.type = OpenApi.SecurityScheme

  type MediaType = OpenApi.MediaType
  type PathItem = OpenApi.PathItem
  type Operation = OpenApi.Operation
  type ApiParameter = OpenApi.Parameter
  type RequestBody = OpenApi.RequestBody
  type ApiResponse = OpenApi.Response
  type Schema = OpenApi.Schema
}
