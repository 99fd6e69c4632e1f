package hefty.core.instrument.security

import hefty.core.instrument.Instrument
import hefty.core.instrument.InvocationContext
import io.circe.Json
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

/** No-op security interceptor that allows all operations.
  *
  * Used when no security policy is configured or loaded.
  */
object NoOpSecurityInterceptor extends SecurityInterceptor:
  def validate(
    instrument: Instrument,
    params: Json,
    context: InvocationContext
  )(using ExecutionContext): Future[SecurityDecision] =
    // Ignores instrument, params and context; never denies or sanitizes, so every call proceeds
    // unchanged.
    Future.successful(Allowed)
