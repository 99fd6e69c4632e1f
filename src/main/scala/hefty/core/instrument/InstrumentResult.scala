package hefty.core.instrument

import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}

/**
 * Status is not checked against data or error, so each caller decides which of them to fill.
 */
final case class InstrumentResult(
  status: InstrumentResultStatus,
  data: Option[Json],
  error: Option[InstrumentError],
  durationMs: Long,
  llmUsage: Option[Json] = None,
  serviceUsage: Option[Json] = None
)

object InstrumentResult:
  given Encoder[InstrumentResult] = Encoder.AsObject.derived
  given Decoder[InstrumentResult] = Decoder.derived

  // Wraps standard output, error output and attachments into the result's data as an ActionOutputEnvelope.
  def stdio(
    stdout: String,
    stderr: String = "",
    attachments: List[AttachmentRef] = List.empty,
    status: InstrumentResultStatus = InstrumentResultStatus.Success,
    error: Option[InstrumentError] = None,
    durationMs: Long = 0L,
    llmUsage: Option[Json] = None,
    serviceUsage: Option[Json] = None
  ): InstrumentResult =
    val envelope = ActionOutputEnvelope(stdout = stdout, stderr = stderr, attachments = attachments)
    // data is always Some here, even when status is Error or Timeout.
    InstrumentResult(
      status = status,
      data = Some(envelope.asJson),
      error = error,
      durationMs = durationMs,
      llmUsage = llmUsage,
      serviceUsage = serviceUsage
    )

  /**
   * This overload takes these seven arguments positionally and delegates with serviceUsage set to
   * None.
   */
  def stdio(
    stdout: String,
    stderr: String,
    attachments: List[AttachmentRef],
    status: InstrumentResultStatus,
    error: Option[InstrumentError],
    durationMs: Long,
    llmUsage: Option[Json]
  ): InstrumentResult = stdio(
    stdout = stdout,
    stderr = stderr,
    attachments = attachments,
    status = status,
    error = error,
    durationMs = durationMs,
    llmUsage = llmUsage,
    serviceUsage = None
  )
