package hefty.core.instrument.security

import hefty.core.instrument.Instrument
import hefty.core.instrument.InvocationContext
import io.circe.Json
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

/** Interceptor for validating and sanitizing instrument invocations.
  */
trait SecurityInterceptor:
  /** Validate an instrument invocation before execution.
    *
    * @param instrument The instrument being invoked
    * @param params The parameters passed to the instrument
    * @param context The invocation context
    * @return A decision to allow, deny, or sanitize the invocation
    */
  def validate(
    instrument: Instrument,
    params: Json,
    context: InvocationContext
  )(using ExecutionContext): Future[SecurityDecision]
