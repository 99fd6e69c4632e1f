package unnamed

import hefty.core.instrument.{InstrumentTimeoutConfig, InvocationContext, ModelHint, RiskLevel}
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object InstrumentRequests {

  /** Update timeout configuration overrides. */
  case class TimeoutOverridesRequest(
      overrides: Map[String, InstrumentTimeoutConfig.Entry]
  )

  object TimeoutOverridesRequest {
    /**
     * Configuration.default keeps field names as JSON keys unchanged; derivation needs a Decoder
     * for InstrumentTimeoutConfig.Entry in scope.
     */
    given Decoder[TimeoutOverridesRequest] = ConfiguredDecoder.derived(using Configuration.default)
  }

  /** Create a new dynamic instrument. */
  case class DynamicInstrumentRequest(
      name: Option[String],
      description: Option[String],
      sourceType: String,
      config: Json
  )

  object DynamicInstrumentRequest {
    /**
     * Only name and description may be absent; config accepts any JSON value without checking it.
     */
    given Decoder[DynamicInstrumentRequest] = ConfiguredDecoder.derived(using Configuration.default)
  }

  /** Update an existing prompt-backed instrument. */
  case class PromptInstrumentUpdateRequest(
      description: String,
      promptTemplate: String,
      maxTokens: Int,
      parseAsJson: Boolean,
      modelHint: ModelHint,
      riskLevel: RiskLevel
  )

  object PromptInstrumentUpdateRequest {
    /**
     * Every field is required, so a missing key fails decoding.
     */
    given Decoder[PromptInstrumentUpdateRequest] = ConfiguredDecoder.derived(using Configuration.default)
    given Encoder.AsObject[PromptInstrumentUpdateRequest] = Encoder.AsObject.derived
  }

  /** Run one instrument for a caller: its name and JSON input, the call context, the caller's roles
   *  and custom role, and the risk ceiling of the call (None: the agent default applies). */
  case class RunInstrumentRequest(
      instrument: String,
      params: Json,
      context: InvocationContext,
      roles: Set[UserRole],
      customRole: Option[CustomRoleConfig] = None,
      riskCeiling: Option[RiskLevel] = None
  )
}
