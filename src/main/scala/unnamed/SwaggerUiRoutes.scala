/*
 * Serves API documentation under api/v1/docs: openapi.json returns the spec from
 * OpenApiSpecs.buildSpec as compact JSON, while index.html and the prefix with a trailing slash
 * both return one static Swagger UI page. That page loads its assets from a CDN and points the UI
 * at the openapi.json path served here, so the prefix in the route and the url in the page must
 * stay in step.
 */
package unnamed

import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route

// ════════════════════════════════════════════════════════════════════════
// Swagger UI
// ════════════════════════════════════════════════════════════════════════

object SwaggerUiRoutes {

  def docsRoutes(): Route =
    pathPrefix("api" / "v1" / "docs") {
      concat(
        path("openapi.json") {
          get {
            // The spec is rebuilt on every request; nothing is cached between calls.
            val spec = OpenApiSpecs.buildSpec()
            // noSpaces renders the JSON with no indentation or whitespace.
            val json = spec.toJson.noSpaces
            complete(HttpResponse(
              status = StatusCodes.OK,
              entity = HttpEntity(ContentTypes.`application/json`, json)
            ))
          }
        },
        path("index.html") {
          get {
            complete(HttpResponse(
              status = StatusCodes.OK,
              entity = HttpEntity(ContentTypes.`text/html(UTF-8)`, swaggerUiHtml)
            ))
          }
        },
        pathSingleSlash {
          get {
            // Serve index.html for the root docs path
            complete(HttpResponse(
              status = StatusCodes.OK,
              entity = HttpEntity(ContentTypes.`text/html(UTF-8)`, swaggerUiHtml)
            ))
          }
        }
      )
    }

  /**
   * stripMargin strips each line's leading whitespace up to and including the "|", leaving the
   * HTML unindented.
   */
  private val swaggerUiHtml: String =
    """<!DOCTYPE html>
      |<html lang="en">
      |<head>
      |  <meta charset="UTF-8" />
      |  <meta name="viewport" content="width=device-width, initial-scale=1.0" />
      |  <title>Hefty API Documentation</title>
      |  <link rel="stylesheet" href="https://cdn.jsdelivr.net/npm/swagger-ui-dist@5/swagger-ui.css" />
      |</head>
      |<body>
      |  <div id="swagger-ui"></div>
      |  <script src="https://cdn.jsdelivr.net/npm/swagger-ui-dist@5/swagger-ui-bundle.js"></script>
      |  <script>
      |    window.ui = SwaggerUIBundle({
      |      url: '/api/v1/docs/openapi.json',
      |      dom_id: '#swagger-ui',
      |      layout: 'BaseLayout'
      |    });
      |  </script>
      |</body>
      |</html>""".stripMargin
}
