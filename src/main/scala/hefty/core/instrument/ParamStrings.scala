package hefty.core.instrument

import io.circe.{Decoder, Encoder}

/**
 * The field is optional, so {} decodes to ParamStrings(), and ParamStrings() encodes back to {}.
 */
final case class ParamStrings(
  description: Option[String] = None
)

object ParamStrings:
  private val baseEncoder = Encoder.AsObject.derived[ParamStrings]

  // Null-valued fields are left out of the encoded object.
  given Encoder[ParamStrings] = baseEncoder.mapJson(_.mapObject(_.filter { (_, value) => !value.isNull }))
  given Decoder[ParamStrings] = Decoder.derived
