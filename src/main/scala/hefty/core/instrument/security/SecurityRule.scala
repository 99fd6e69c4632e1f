package hefty.core.instrument.security

import io.circe.*

// ============================================================================
// Security Rules
// ============================================================================

sealed trait SecurityRule:
  def id: String
  def appliesTo: Set[String]
  def enabled: Boolean

object SecurityRule:
  /**
   * Each case delegates to the subtype's encoder, which writes the "ruleType" tag the decoder
   * below switches on. A new subtype needs a case in both places.
   */
  given Encoder[SecurityRule] = Encoder.instance {
      case r: ParamRegexRule => ParamRegexRule.encoder(r)
      case r: PathBlocklistRule => PathBlocklistRule.encoder(r)
      case r: CommandBlocklistRule => CommandBlocklistRule.encoder(r)
      case r: HostBlocklistRule => HostBlocklistRule.encoder(r)
  }

  given Decoder[SecurityRule] = Decoder.instance { cursor =>
    // A missing "ruleType" or an unknown value fails the whole decode; no rule is skipped.
    cursor.get[String]("ruleType").flatMap {
      case "param_regex" => ParamRegexRule.decoder.tryDecode(cursor)
      case "path_blocklist" => PathBlocklistRule.decoder.tryDecode(cursor)
      case "command_blocklist" => CommandBlocklistRule.decoder.tryDecode(cursor)
      case "host_blocklist" => HostBlocklistRule.decoder.tryDecode(cursor)
      case other => Left(DecodingFailure(s"Unknown rule type: $other", cursor.history))
    }
  }
