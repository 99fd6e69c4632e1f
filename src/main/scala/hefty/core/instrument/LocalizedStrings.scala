package hefty.core.instrument

import io.circe.{Decoder, Encoder}

/**
 * Every field is optional: a missing key and an explicit null both decode to None, and None fields
 * are left out on encode.
 */
final case class LocalizedStrings(
  name: Option[String] = None,
  description: Option[String] = None,
  keywords: Option[List[String]] = None,
  parameters: Option[Map[String, ParamStrings]] = None
)

object LocalizedStrings:
  private val baseEncoder = Encoder.AsObject.derived[LocalizedStrings]

  // Null-valued fields are left out of the encoded object.
  given Encoder[LocalizedStrings] = baseEncoder.mapJson(_.mapObject(_.filter { (_, value) => !value.isNull }))
  given Decoder[LocalizedStrings] = Decoder.derived
