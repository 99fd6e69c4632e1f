/*
 * Runs as a separate process that reads one JSON-RPC request per line from standard input and
 * writes one JSON response per line to standard output. It stops when input ends or a shutdown
 * request arrives. The loaded provider is mutable state held by the main loop. Until an initialize
 * request loads the provider class from the JAR named on the command line, list, invoke and
 * health-check requests get a "Not initialized" error. Invoke and health-check look up an
 * instrument by name, block on its future with a time limit, and turn results or exceptions into
 * result or error objects.
 */
package hefty.core.instrument.plugin

import hefty.core.instrument._
import hefty.core.instrument.plugin.ExternalPluginProtocol._
import io.circe.syntax._
import io.circe.parser.decode
import org.slf4j.LoggerFactory

import java.io.{BufferedReader, InputStreamReader, PrintWriter}
import java.net.URLClassLoader
import java.nio.file.{Files, Paths}
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*
import scala.util.Try

/**
 * Entry point for the external plugin host process.
 *
 * It loads the actual plugin, then communicates via stdin/stdout JSON-RPC.
 *
 * Usage: ExternalPluginHost <pluginJarPath> <providerClass>
 */
object ExternalPluginHost:

  private val logger = LoggerFactory.getLogger("hefty.plugin.external-host")

  def main(args: Array[String]): Unit =
    given ExecutionContext = ExecutionContext.global
    // With fewer than two arguments the process exits with status 1 before reading any input;
    // extra arguments are ignored.
    if args.length < 2 then
      System.err.println("Usage: ExternalPluginHost <pluginJarPath> <providerClass>")
      System.exit(1)

    val jarPath = args(0)
    val providerClass = args(1)

    val reader = new BufferedReader(new InputStreamReader(System.in))
    // Auto-flush is on, so each println reaches the parent process at once rather than waiting for
    // the buffer to fill.
    val writer = new PrintWriter(System.out, true)

    // Null until an initialize succeeds; a later successful initialize replaces it with the newly
    // loaded instance.
    var provider: InstrumentProvider | Null = null
    var running = true

    while running do
      try
        val line = reader.readLine()
        // readLine returns null at end of stream, meaning the parent closed stdin; the loop ends
        // without writing a response.
        if line == null then
          running = false
        else
          val response = decode[JsonRpcRequest](line) match
            case Left(e) =>
              // The request id cannot be known when the line fails to parse, so id 0 is used;
              // -32700 is the JSON-RPC parse error code.
              JsonRpcResponse(error = Some(JsonRpcError(-32700, s"Parse error: ${e.getMessage}")), id = 0)

            case Right(request) =>
              request.method match
                case MethodInitialize =>
                  handleInitialize(request, jarPath, providerClass) match
                    case Right((p, r)) =>
                      provider = p
                      r
                    case Left(r) => r

                case MethodListInstruments =>
                  // -32002 is a server-defined code, used both here and when an invoke or health
                  // check names an unknown instrument.
                  if provider == null then errorResponse(request.id, -32002, "Not initialized")
                  else
                    // Enum-like values such as risk level and category go over the wire as their
                    // toString text.
                    val instruments = provider.nn.instruments.map(d => InstrumentDescriptorMsg(
                      name = d.name,
                      riskLevel = d.riskLevel.toString,
                      category = d.metadata.category.toString,
                      description = d.metadata.description,
                      inputSchema = d.metadata.inputSchema,
                      outputSchema = d.metadata.outputSchema,
                      sideEffects = d.metadata.sideEffects,
                      defaultTimeoutMs = d.metadata.defaultTimeoutMs,
                      maxTimeoutMs = d.metadata.maxTimeoutMs,
                      keywords = d.metadata.keywords,
                      localizations = d.metadata.localizations
                    ))
                    val result = ListInstrumentsResult(instruments)
                    JsonRpcResponse(result = Some(result.asJson), id = request.id)

                case MethodInvoke =>
                  if provider == null then errorResponse(request.id, -32002, "Not initialized")
                  else handleInvoke(request, provider.nn)

                case MethodHealthCheck =>
                  if provider == null then errorResponse(request.id, -32002, "Not initialized")
                  else handleHealthCheck(request, provider.nn)

                case MethodShutdown =>
                  if provider != null then
                    // Try discards any exception from the provider's shutdown, so the success
                    // response is still written before the loop exits.
                    Try(provider.nn.shutdown())
                  running = false
                  JsonRpcResponse(result = Some(io.circe.Json.obj("success" -> io.circe.Json.fromBoolean(true))), id = request.id)

                case other =>
                  errorResponse(request.id, -32601, s"Method not found: $other")

          // noSpaces keeps each response on a single line, matching the line-per-message framing
          // that the reader side uses.
          writer.println(response.asJson.noSpaces)
      catch
        // The exception is logged and the loop continues, but no response is written for that
        // line.
        case e: Exception =>
          logger.warn("Error processing request: {}", e.getMessage, e)

  private def handleInitialize(request: JsonRpcRequest, jarPath: String, providerClass: String)(using ExecutionContext): Either[JsonRpcResponse, (InstrumentProvider, JsonRpcResponse)] =
    // Missing params and params that fail to decode both become None and produce -32602, the
    // JSON-RPC invalid params code.
    val params = request.params.flatMap(_.as[InitializeParams].toOption)
    params match
      case None =>
        Left(errorResponse(request.id, -32602, "Invalid initialize params"))

      case Some(p) =>
        // Set once created, so a failed initialize closes it and the JAR is not left open.
        var classLoader: URLClassLoader = null
        try
          // This host's class loader is the parent, so the plugin resolves InstrumentProvider to
          // the same class as the host and the cast below can succeed.
          classLoader = URLClassLoader(
            Array(java.nio.file.Paths.get(jarPath).toUri.toURL),
            getClass.getClassLoader
          )
          val clazz = classLoader.loadClass(providerClass)
          // Needs a no-argument constructor; if the class does not implement InstrumentProvider,
          // the cast throws and the catch below reports it.
          val prov = clazz.getDeclaredConstructor().newInstance().asInstanceOf[InstrumentProvider]

          // Creates the data directory and any missing parents before the plugin can use it.
          Files.createDirectories(Paths.get(p.dataDir))
          val ctx = new PluginContext:
            override val pluginId: String = p.pluginId
            override val dataDir: java.nio.file.Path = Paths.get(p.dataDir)
            override val config = p.config
            override val heftyVersion: String = p.heftyVersion
            override val logger = LoggerFactory.getLogger(s"hefty.plugin.${p.pluginId}")
            override val availableForPlans = None
            // In this mode cognition and embedding requests return already-failed futures, so
            // plugins see a failure rather than a hang.
            override def requestCognition(prompt: String, maxTokens: Int) =
              Future.failed(new UnsupportedOperationException("Cognition not available in External mode"))
            override def requestEmbedding(text: String) =
              Future.failed(new UnsupportedOperationException("Embedding not available in External mode"))
          prov.initialize(ctx)

          val response = JsonRpcResponse(
            result = Some(io.circe.Json.obj("success" -> io.circe.Json.fromBoolean(true))),
            id = request.id
          )
          Right((prov, response))
        catch
          case e: Exception =>
            // On success the loader stays open, because the provider's classes are still loaded
            // through it.
            if classLoader != null then classLoader.close()
            Left(errorResponse(request.id, -32000, s"Initialization failed: ${e.getMessage}"))

  private def handleInvoke(request: JsonRpcRequest, provider: InstrumentProvider)(using ExecutionContext): JsonRpcResponse =
    val params = request.params.flatMap(_.as[InvokeParams].toOption)
    params match
      case None => errorResponse(request.id, -32602, "Invalid invoke params")
      case Some(p) =>
        val instrument = provider.instruments.find(_.name == p.instrument)
        instrument match
          case None => errorResponse(request.id, -32002, s"Instrument not found: ${p.instrument}")
          case Some(inst) =>
            // Missing activity or session ids become empty strings, and the context timeout is the
            // instrument's maximum, not its default.
            val ctx = InvocationContext(
              activityId = p.activityId.getOrElse(""),
              sessionId = p.sessionId.getOrElse(""),
              traceId = None,
              dataDirPath = p.dataDirPath,
              timeoutMs = Some(inst.metadata.maxTimeoutMs),
              billingPlan = p.billingPlan,
              purchasedPlugins = p.purchasedPlugins
            )
            val timeout = inst.metadata.maxTimeoutMs.millis
            try
              // Await blocks the single request loop, so no other request is read until this
              // returns. For example, a maxTimeoutMs of 30000 gives up after 30 seconds, and the
              // timeout exception is reported as -32000.
              val result = Await.result(inst.invoke(p.params, ctx), timeout)
              val invokeResult = InvokeResult(
                status = result.status.toString,
                data = result.data.getOrElse(io.circe.Json.obj()),
                error = result.error.map(e => io.circe.Json.obj(
                  "code" -> io.circe.Json.fromString(e.code),
                  "message" -> io.circe.Json.fromString(e.message)
                )),
                durationMs = result.durationMs
              )
              JsonRpcResponse(result = Some(invokeResult.asJson), id = request.id)
            catch
              case e: Exception =>
                errorResponse(request.id, -32000, s"Invoke failed: ${e.getMessage}")

  private def handleHealthCheck(request: JsonRpcRequest, provider: InstrumentProvider)(using ExecutionContext): JsonRpcResponse =
    val params = request.params.flatMap(_.as[HealthCheckParams].toOption)
    params match
      case None => errorResponse(request.id, -32602, "Invalid healthCheck params")
      case Some(p) =>
        val instrument = provider.instruments.find(_.name == p.instrument)
        instrument match
          case None => errorResponse(request.id, -32002, s"Instrument not found: ${p.instrument}")
          case Some(inst) =>
            try
              // The limit is a fixed 5 seconds whatever the instrument's timeout metadata says.
              val health = Await.result(inst.healthCheck(), 5.seconds)
              val (status, message) = health match
                case InstrumentHealth.Healthy => ("healthy", None)
                case InstrumentHealth.Degraded(m) => ("degraded", Some(m))
                case InstrumentHealth.Unavailable(m) => ("unavailable", Some(m))
              val result = HealthCheckResult(status, message)
              JsonRpcResponse(result = Some(result.asJson), id = request.id)
            catch
              case e: Exception =>
                errorResponse(request.id, -32000, s"Health check failed: ${e.getMessage}")

  /**
   * Builds a response that carries only an error, echoing the caller's id.
   */
  private def errorResponse(id: Long, code: Int, message: String): JsonRpcResponse =
    JsonRpcResponse(error = Some(JsonRpcError(code, message)), id = id)
