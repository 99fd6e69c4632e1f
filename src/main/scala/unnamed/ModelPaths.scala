package unnamed

/** No first-commit model or service gives this group routes yet. */
object ModelPaths:
  val paths: Map[String, openapi.PathItem] = Map.empty
