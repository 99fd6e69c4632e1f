package hefty.core.api

import org.apache.pekko.http.scaladsl.server.Route

/** Routes a plugin adds to the HTTP API; ApiRoutes mounts them under /api/v1. */
trait RouteProvider:
  def routes: Route
