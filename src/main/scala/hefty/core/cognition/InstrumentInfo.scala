/*
 * Describes an instrument as a plain record and turns its JSON input schema into a one-line
 * summary of its parameters, using localized descriptions where they are given.
 */
package hefty.core.cognition

import io.circe.Json

final case class InstrumentInfo(
                                 name: String,
                                 category: String,
                                 description: String,
                                 origin: Option[String] = None,
                                 riskLevel: Option[String] = None,
                                 inputSchema: Option[Json] = None,
                                 group: Option[String] = None,
                                 localizedParamDescriptions: Map[String, Map[String, String]] = Map.empty,
                                 commandRiskLevels: Map[String, String] = Map.empty
                               )

object InstrumentInfo {
  /**
   * Gives the same summary with no localized descriptions.
   */
  def compactSchema(schema: Json): Option[String] = {
    compactSchema(schema, Map.empty)
  }

  // Summarises the schema's properties, preferring localized parameter descriptions
  def compactSchema(schema: Json, localized: Map[String, String]): Option[String] = {
    // Yields None when properties is absent, not an object or empty; for example,
    // {"q":{"description":"query"},"n":{}} gives "q: query, n".
    schema.hcursor.downField("properties").focus.flatMap(_.asObject).filter(_.nonEmpty).map { properties =>
      properties.toList.map { case (param, spec) =>
        // A localized entry wins over the schema's own description even when both exist.
        val description = localized.get(param).orElse(spec.hcursor.get[String]("description").toOption)
        description.fold(param)(text => s"$param: $text")
      }.mkString(", ")
    }
  }
}
