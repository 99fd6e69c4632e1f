/**
 * The names ApiSpec and the route groups use for the OpenAPI model. Each one points at a case
 * class of object unnamed.OpenApi (the type) or at its companion (the factory).
 */
package openapi

import unnamed.OpenApi

type Schema = OpenApi.Schema
val Schema: OpenApi.Schema.type = OpenApi.Schema

type PathItem = OpenApi.PathItem
val PathItem: OpenApi.PathItem.type = OpenApi.PathItem

type Operation = OpenApi.Operation
val Operation: OpenApi.Operation.type = OpenApi.Operation

type ApiParameter = OpenApi.Parameter
val ApiParameter: OpenApi.Parameter.type = OpenApi.Parameter

type RequestBody = OpenApi.RequestBody
val RequestBody: OpenApi.RequestBody.type = OpenApi.RequestBody

type ApiResponse = OpenApi.Response
val ApiResponse: OpenApi.Response.type = OpenApi.Response

type MediaType = OpenApi.MediaType

object MediaType {
  /** The schema a media type has when none is given: none, which encodes the media type as {}. */
  val noSchema: Option[Schema] = None

  def apply(schema: Option[Schema] = noSchema): MediaType = OpenApi.MediaType(schema)
}
