package unnamed

import io.circe.Json

object InstrumentInfoMirror {

  /** Generate a one-line description from a JSON Schema's top-level "properties",
   *  listing required properties first, then the rest, each group sorted by name.
   *  Returns None if there are no properties to describe. */
  final def describeProperties(json: Json, descriptions: Map[String, String]): Option[String] = {
    val cursor = json.hcursor
    // A missing or malformed required list counts as empty, so no property gets the required
    // suffix.
    val required = cursor.downField("required").as[List[String]].getOrElse(List.empty[String]).toSet
    val properties = cursor.downField("properties").as[Map[String, Json]].getOrElse(Map.empty[String, Json])
    if (properties.isEmpty) return None
    // false sorts before true, so required names lead: required b and optional a give "b, a".
    val entries = properties.toList.sortBy((name, _) => (!required.contains(name), name)).map { (name, propJson) =>
      val propType = propJson.hcursor.get[String]("type").getOrElse("any")
      val requiredSuffix = if (required.contains(name)) " (required)" else ""
      val description = propJson.hcursor.get[String]("description").toOption.map(d => " \u2014 " + d).getOrElse("")
      // Non-blank caller prose overrides the schema description; blank prose falls back to it.
      val fullDescription = descriptions.get(name).filter(_.trim.nonEmpty).map(prose => " \u2014 " + prose).getOrElse(description)
      // A missing, empty or non-string enum adds no suffix.
      val enumSuffix = propJson.hcursor.get[List[String]]("enum").toOption.filter(_.nonEmpty).map(vals => " (one of: " + vals.mkString(", ") + ")").getOrElse("")
      s"${name}: ${propType}${requiredSuffix}${fullDescription}${enumSuffix}"
    }
    Some(entries.mkString(", "))
  }
}
