/*
 * Defines the JSON-RPC 2.0 envelope types and the per-method payloads exchanged with external
 * plugins, each with circe codecs derived under Configuration.default. A request's params and a
 * response's result travel as raw Json, so a caller encodes a payload type into params and decodes
 * result into the type that matches the method named by one of the method-name constants. Two
 * decoders patch the incoming object before handing it to the derived decoder, so that an optional
 * collection may be left out of the JSON.
 */
package hefty.core.instrument.plugin

import hefty.core.instrument.LocalizedStrings
import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder, Configuration}

/**
 * JSON-RPC 2.0 protocol for external plugins.
 *
 * Methods: initialize, listInstruments, invoke, healthCheck, shutdown.
 */
object ExternalPluginProtocol:

  // ── JSON-RPC 2.0 Message Types ─

  /** JSON-RPC 2.0 request */
  final case class JsonRpcRequest(
      jsonrpc: String = "2.0",
      method:  String,
      params:  Option[Json] = None,
      id:      Long
  )
  /**
   * Configuration.default does not fill in Scala default values when decoding, so an incoming
   * request must carry "jsonrpc" and "id", while a missing "params" still decodes as None because
   * it is an Option.
   */
  object JsonRpcRequest:
    given Encoder[JsonRpcRequest] = ConfiguredEncoder.derived[JsonRpcRequest](using Configuration.default)
    given Decoder[JsonRpcRequest] = ConfiguredDecoder.derived[JsonRpcRequest](using Configuration.default)

  /** JSON-RPC 2.0 response */
  final case class JsonRpcResponse(
      jsonrpc: String = "2.0",
      result:  Option[Json] = None,
      error:   Option[JsonRpcError] = None,
      id:      Long
  )
  /**
   * The decoder accepts both or neither of result and error, and does not check that "jsonrpc"
   * equals "2.0".
   */
  object JsonRpcResponse:
    given Encoder[JsonRpcResponse] = ConfiguredEncoder.derived[JsonRpcResponse](using Configuration.default)
    given Decoder[JsonRpcResponse] = ConfiguredDecoder.derived[JsonRpcResponse](using Configuration.default)

  /** JSON-RPC 2.0 error object */
  final case class JsonRpcError(
      code:    Int,
      message: String,
      data:    Option[Json] = None
  )
  object JsonRpcError:
    given Encoder[JsonRpcError] = ConfiguredEncoder.derived[JsonRpcError](using Configuration.default)
    given Decoder[JsonRpcError] = ConfiguredDecoder.derived[JsonRpcError](using Configuration.default)

  // ── Method Names ───

  val MethodInitialize:      String = "initialize"
  val MethodListInstruments: String = "listInstruments"
  val MethodInvoke:          String = "invoke"
  val MethodHealthCheck:     String = "healthCheck"
  val MethodShutdown:        String = "shutdown"

  // ── Method Payloads ─

  /** initialize params */
  final case class InitializeParams(
    pluginId: String,
    dataDir: String,
    config: Map[String, String],
    heftyVersion: String,
    availableForPlans: Option[List[String]] = None
  )
  object InitializeParams:
    given Encoder[InitializeParams] = ConfiguredEncoder.derived[InitializeParams](using Configuration.default)
    given Decoder[InitializeParams] = ConfiguredDecoder.derived[InitializeParams](using Configuration.default)

  /** listInstruments result */
  final case class ListInstrumentsResult(
    instruments: List[InstrumentDescriptorMsg]
  )
  object ListInstrumentsResult:
    given Encoder[ListInstrumentsResult] = ConfiguredEncoder.derived[ListInstrumentsResult](using Configuration.default)
    given Decoder[ListInstrumentsResult] = ConfiguredDecoder.derived[ListInstrumentsResult](using Configuration.default)

  /** Serializable instrument descriptor */
  final case class InstrumentDescriptorMsg(
    name: String,
    riskLevel: String,
    category: String,
    description: String,
    inputSchema: Json,
    outputSchema: Json,
    sideEffects: List[String],
    defaultTimeoutMs: Long,
    maxTimeoutMs: Long,
    keywords: List[String],
    localizations: Map[String, LocalizedStrings] = Map.empty
  )
  object InstrumentDescriptorMsg:

    // ConfiguredEncoder: encode all fields normally
    given Encoder[InstrumentDescriptorMsg] =
      ConfiguredEncoder.derived[InstrumentDescriptorMsg](using Configuration.default)

    // ConfiguredDecoder: localizations may be missing from the JSON
    given Decoder[InstrumentDescriptorMsg] =
      // The derived decoder alone would reject an object without "localizations", because the
      // field's Map.empty default is not used under Configuration.default.
      val base = ConfiguredDecoder.derived[InstrumentDescriptorMsg](using Configuration.default)
      Decoder.instance: cursor =>
        // If "localizations" is missing from JSON, add empty object before calling base decoder.
        val json = cursor.value.asObject match
          // Only a JSON object lacking the key is patched, so a sent value passes through
          // unchanged and a non-object reaches the base decoder, which reports the failure; for
          // example, {"name":"x",...} without the key gains "localizations":{} and decodes to
          // Map.empty.
          case Some(obj) if !obj.contains("localizations") =>
            Json.fromJsonObject(obj.add("localizations", Json.obj()))
          case _ =>
            cursor.value
        base.decodeJson(json)

  /** invoke params */
  final case class InvokeParams(
    instrument: String,
    params: Json,
    activityId: Option[String],
    sessionId: Option[String],
    dataDirPath: Option[String],
    billingPlan: Option[String] = None,
    purchasedPlugins: List[String] = List.empty
  )
  object InvokeParams:

    /**
     * Encoding always writes purchasedPlugins, even when empty, so the patch in the decoder
     * matters only for senders that omit it.
     */
    given Encoder[InvokeParams] =
      ConfiguredEncoder.derived[InvokeParams](using Configuration.default)

    given Decoder[InvokeParams] =
      val base = ConfiguredDecoder.derived[InvokeParams](using Configuration.default)
      // Like the descriptor decoder, this adds the missing key before delegation, because the
      // List.empty default is not applied by the derived decoder.
      Decoder.instance: cursor =>
        // A missing "purchasedPlugins" is decoded as an empty array.
        val json = cursor.value.asObject match
          // An object without "purchasedPlugins" gains an empty array, which decodes as
          // List.empty; billingPlan needs no patch since a missing Option already decodes as None.
          case Some(obj) if !obj.contains("purchasedPlugins") =>
            Json.fromJsonObject(obj.add("purchasedPlugins", Json.arr()))
          case _ =>
            cursor.value
        base.decodeJson(json)

  /** invoke result */
  final case class InvokeResult(
    status: String,
    data: Json,
    error: Option[Json] = None,
    durationMs: Long = 0
  )
  /**
   * durationMs has a default of 0, but the derived decoder still requires the field in the JSON,
   * because Configuration.default does not apply defaults.
   */
  object InvokeResult:
    given Encoder[InvokeResult] = ConfiguredEncoder.derived[InvokeResult](using Configuration.default)
    given Decoder[InvokeResult] = ConfiguredDecoder.derived[InvokeResult](using Configuration.default)

  /** healthCheck params */
  final case class HealthCheckParams(instrument: String)
  object HealthCheckParams:
    given Encoder[HealthCheckParams] = ConfiguredEncoder.derived[HealthCheckParams](using Configuration.default)
    given Decoder[HealthCheckParams] = ConfiguredDecoder.derived[HealthCheckParams](using Configuration.default)

  /** healthCheck result */
  final case class HealthCheckResult(
    status: String,
    message: Option[String] = None
  )
  /**
   * A missing "message" decodes as None, while a missing "status" makes decoding fail.
   */
  object HealthCheckResult:
    given Encoder[HealthCheckResult] = ConfiguredEncoder.derived[HealthCheckResult](using Configuration.default)
    given Decoder[HealthCheckResult] = ConfiguredDecoder.derived[HealthCheckResult](using Configuration.default)
