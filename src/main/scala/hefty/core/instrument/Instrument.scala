package hefty.core.instrument

import hefty.core.instrument.security.SecurityRule
import io.circe.*

/** Core trait for all instruments.
  */
trait Instrument:
  /** Unique name for this instrument. */
  def name: String

  /** Origin of this instrument. */
  def origin: InstrumentOrigin

  /** Risk level for this instrument. */
  def riskLevel: RiskLevel

  /** Metadata for docs and discovery. */
  def metadata: InstrumentMetadata

  /** Full descriptor for registry, docs, and routing. */
  def descriptor: InstrumentDescriptor = InstrumentDescriptor.fromMetadata(metadata, origin)

  /** Invoke the instrument with structured JSON input.
    */
  def invoke(input: Json, context: InvocationContext)(using
      ec: scala.concurrent.ExecutionContext,
  ): scala.concurrent.Future[InstrumentResult]

  /** Health check for the instrument. */
  def healthCheck()(using ec: scala.concurrent.ExecutionContext): scala.concurrent.Future[InstrumentHealth]

  /** Optional security rules provided by this instrument. */
  def securityRules: scala.List[SecurityRule] = scala.List.empty
