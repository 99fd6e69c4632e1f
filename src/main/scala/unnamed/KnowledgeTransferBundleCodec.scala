package unnamed

import io.circe.{Decoder, Encoder}

/**
 * Circe codecs for [[KnowledgeTransferBundle]]. The decoder validates the
 * bundle in its `emap` step: the format name and version must match, and
 * every item must be a JSON object.
 */
object KnowledgeTransferBundleCodec:

  val FormatName: String = "hefty-knowledge-bundle"
  val CurrentVersion: Int = 1

  /**
   * The encoder writes whatever format and version a bundle holds, but the decoder accepts only
   * FormatName and CurrentVersion, so other values do not round-trip.
   */
  given Encoder[KnowledgeTransferBundle] = Encoder.AsObject.derived[KnowledgeTransferBundle]

  given Decoder[KnowledgeTransferBundle] =
    // Checks run in order and stop at the first failure, so a wrong format is reported even when
    // the version is also wrong.
    Decoder.derived[KnowledgeTransferBundle].emap { bundle =>
      if bundle.format != FormatName then
        Left(s"Unrecognized knowledge bundle format '${bundle.format}'; expected '$FormatName'")
      else if bundle.version != CurrentVersion then
        Left(
          s"Unsupported knowledge bundle version ${bundle.version}; " +
            s"this instance understands version $CurrentVersion"
        )
      else if bundle.items.exists(json => !json.isObject) then
        Left("Malformed knowledge bundle: items must all be JSON objects")
      else Right(bundle)
    }
