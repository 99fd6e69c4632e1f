package hefty.core.instrument

import io.circe.*
import io.circe.syntax.*

final case class InstrumentMetadata(
  name: String,
  category: InstrumentCategory,
  description: String,
  accessMode: AccessMode,
  platform: Platform,
  inputSchema: Json,
  outputSchema: Json,
  sideEffects: List[String],
  defaultTimeoutMs: Long,
  maxTimeoutMs: Long,
  keywords: List[String] = List.empty,
  group: Option[String] = None,
  localizations: Map[String, LocalizedStrings] = Map.empty,
  commandRiskLevels: Map[String, RiskLevel] = Map.empty
)

object InstrumentMetadata:
  private val baseEncoder = Encoder.AsObject.derived[InstrumentMetadata]
  private val baseDecoder = Decoder.derived[InstrumentMetadata]

  // Removes the given field when it holds an empty JSON object.
  private def dropWhenEmptyObject(fields: JsonObject, key: String): JsonObject =
    // A missing key or a non-empty value is left alone; only an empty object is dropped.
    if fields(key).exists(_.asObject.exists(_.isEmpty)) then fields.remove(key) else fields

  // Fills in the optional fields so that input without them still decodes.
  private def withDefaults(obj: JsonObject): JsonObject =
    // The derived decoder does not use the case-class defaults. Each missing field therefore gets
    // a value equal to its default here.
    val withKeywords = if obj.contains("keywords") then obj else obj.add("keywords", Json.arr())
    val withGroup = if withKeywords.contains("group") then withKeywords else withKeywords.add("group", Json.Null)
    val withLocalizations =
      if withGroup.contains("localizations") then withGroup else withGroup.add("localizations", Json.obj())
    if withLocalizations.contains("commandRiskLevels") then withLocalizations
    else withLocalizations.add("commandRiskLevels", Json.obj())

  /**
   * Empty localizations and commandRiskLevels are dropped on output, and withDefaults restores
   * them as empty maps on decode. Empty keywords and a None group are still written.
   */
  given Encoder[InstrumentMetadata] = baseEncoder.mapJson { json =>
    json.asObject match
      case Some(fields) =>
        Json.fromJsonObject(dropWhenEmptyObject(dropWhenEmptyObject(fields, "localizations"), "commandRiskLevels"))
      case _ => json
  }

  /**
   * The JSON is rewritten before the derived decoder reads it; non-object input passes through
   * unchanged.
   */
  given Decoder[InstrumentMetadata] = baseDecoder.prepare(
    _.withFocus(_.mapObject(withDefaults))
  )
