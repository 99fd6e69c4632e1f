/*
 * Built-in instruments share BasicInstrument, which fixes origin Internal, risk ReadOnly, Shared
 * access and a healthy status. It also wraps each subclass's synchronous run in a Future on the
 * caller's context. Subclasses only read input JSON and build a result. noop and empty return
 * fixed output, health and metrics read JVM figures, logging writes to a named logger, and clock
 * formats the current instant in a zone.
 */
package unnamed

import hefty.core.instrument.*
import io.circe.Json
import io.circe.syntax.*
import org.slf4j.LoggerFactory

import java.lang.management.ManagementFactory
import java.time.{Instant, ZoneId, ZonedDateTime}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** Shared shape of the built-in instruments that always exist: internal, read-only, always healthy. */
abstract class BasicInstrument(
  val name: String,
  description: String,
  inputSchema: Json = InstrumentHelpers.makeSchema(),
  category: InstrumentCategory = InstrumentCategory.System
) extends Instrument:
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
  val riskLevel: RiskLevel = RiskLevel.ReadOnly
  /**
   * Built once per instance from the constructor arguments. The output schema is the empty one
   * from makeSchema().
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(name, category, description, AccessMode.Shared,
    Platform.All, inputSchema, InstrumentHelpers.makeSchema(), Nil, 10_000L, 30_000L)

  /** The instrument's work; a plain function of the input. */
  protected def run(input: Json, context: InvocationContext): InstrumentResult

  def invoke(input: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
    // Because run executes inside Future.apply, an exception it throws becomes a failed Future
    // instead of escaping invoke.
    Future(run(input, context))

  /**
   * No probe is made. These instruments report Healthy unconditionally.
   */
  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

/** Does nothing and succeeds. */
class NoOpInstrument() extends BasicInstrument("noop", "Does nothing and succeeds."):
  protected def run(input: Json, context: InvocationContext): InstrumentResult = InstrumentResult.stdio("")

/** An instrument whose result set is always empty. */
class EmptyInstrumentSet() extends BasicInstrument("empty", "Returns an empty result set."):
  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    // The stdout is the text "[]".
    InstrumentResult.stdio(Json.arr().noSpaces)

/** Health of the running server: status, uptime and heap use. */
object HealthInstrument extends BasicInstrument("health", "Reports the health of the server: status, uptime and memory."):
  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    val rt = Runtime.getRuntime
    // Used heap is committed memory minus free memory, e.g. 512 MiB total with 200 MiB free gives
    // 312 MiB.
    val used = rt.totalMemory() - rt.freeMemory()
    InstrumentHelpers.success(Json.obj(
      "status" -> "healthy".asJson,
      "uptimeMs" -> ManagementFactory.getRuntimeMXBean.getUptime.asJson,
      "heapUsed" -> InstrumentHelpers.formatBytes(used).asJson,
      "heapMax" -> InstrumentHelpers.formatBytes(rt.maxMemory()).asJson
    ))

/** Writes one line to the server log, under the activity id. */
object LoggingInstrument extends BasicInstrument("logging", "Writes a message to the server log.",
    InstrumentHelpers.makeSchemaWithRequired(List("message"),
      "message" -> InstrumentHelpers.prop("string", "Text to log"),
      "level" -> InstrumentHelpers.enumPropWithDefault(List("debug", "info", "warn", "error"), "Log level",
        Json.fromString("info")))):
  private val log = LoggerFactory.getLogger("hefty.instrument.logging")

  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    // A missing or non-string message yields a MISSING_PARAMETER error and nothing is logged.
    input.hcursor.get[String]("message").toOption match
      case None => InstrumentHelpers.error("MISSING_PARAMETER", "Parameter 'message' is required")
      case Some(message) =>
        // A missing level and any unrecognised value, such as "trace", both log at info.
        input.hcursor.get[String]("level").getOrElse("info") match
          case "debug" => log.debug(message)
          case "warn"  => log.warn(message)
          case "error" => log.error(message)
          case _       => log.info(message)
        InstrumentResult.stdio("logged")

/** The current date and time, in the system zone or a given one. */
object ClockInstrument extends BasicInstrument("clock", "Tells the current date, time and time zone.",
    InstrumentHelpers.makeSchema("timezone" -> InstrumentHelpers.prop("string", "IANA time zone, e.g. Europe/Paris"))):
  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    val zoneName = input.hcursor.get[String]("timezone").toOption
    // No usable timezone string means the system zone. An invalid name such as "Mars/Base" makes
    // ZoneId.of throw, which gives None and the INVALID_TIMEZONE error.
    zoneName.map(z => Try(ZoneId.of(z)).toOption).getOrElse(Some(ZoneId.systemDefault())) match
      case None => InstrumentHelpers.error("INVALID_TIMEZONE", s"Unknown time zone: ${zoneName.getOrElse("")}")
      case Some(zone) =>
        // One instant feeds both time and epochMs, so the two always agree.
        val now = Instant.now()
        InstrumentHelpers.success(Json.obj(
          "time" -> ZonedDateTime.ofInstant(now, zone).toString.asJson,
          "epochMs" -> now.toEpochMilli.asJson,
          "timezone" -> zone.getId.asJson
        ))

/** Runtime metrics of the JVM. */
object MetricsInstrument extends BasicInstrument("metrics", "Reports runtime metrics: memory, threads, processors and load."):
  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    val rt = Runtime.getRuntime
    InstrumentHelpers.success(Json.obj(
      "heapUsedBytes" -> (rt.totalMemory() - rt.freeMemory()).asJson,
      "heapMaxBytes" -> rt.maxMemory().asJson,
      "threads" -> ManagementFactory.getThreadMXBean.getThreadCount.asJson,
      "processors" -> rt.availableProcessors().asJson,
      "systemLoadAverage" -> ManagementFactory.getOperatingSystemMXBean.getSystemLoadAverage.asJson
    ))
