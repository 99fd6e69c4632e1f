/*
 * Keeps the instruments from three sources: the internal list, plugin entries and dynamic ones,
 * both of these in concurrent maps. It runs each call through a fixed order of checks. invoke
 * looks the instrument up and checks the role filter against the command's risk. It then applies
 * the risk ceiling gate and the security interceptor, and finally checks the plugin's plan.
 * execute then blocks a thread of invokePool until the instrument answers or the deadline passes.
 * Timeout settings sit in an AtomicReference, so each call reads one consistent snapshot while
 * setTimeoutOverrides replaces it.
 */
package hefty.core.instrument

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.instrument.plugin.{PlanAuthorization, PluginManager}
import hefty.core.instrument.security.*
import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.util.Timeout
import unnamed.*
import unnamed.InstrumentRequests.{DynamicInstrumentRequest, PromptInstrumentUpdateRequest, RunInstrumentRequest}

import java.nio.file.Path
import java.util.concurrent.{Executors, TimeoutException}
import java.util.concurrent.atomic.AtomicReference
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * The registry of instruments (internal, plugin and dynamic), their catalog for the LLM filtered by
 * the caller's role, and the invoke pipeline: role guard, risk gate, security rules, plan check,
 * then the call itself under the activity id, PluginSafety and the configured timeout.
 */
class InstrumentManager(
  config: Config,
  cognitionProvider: Option[CognitionProvider] = None,
  conversationStore: Option[ConversationStore] = None,
  embeddingService: Option[EmbeddingService] = None,
  knowledgeStore: Option[KnowledgeStore] = None,
  vectorIndexer: Option[VectorIndexer] = None,
  knowledgeRetriever: Option[KnowledgeRetriever] = None,
  dataDir: Option[Path] = None,
  securityPolicy: Option[SecurityPolicy] = Some(SecurityPolicy.default),
  sessionManager: Option[ActorRef[SessionManager.Command]] = None,
  customConfigPath: Option[Path] = None
)(using system: ActorSystem[?]) extends LazyLogging:

  /**
   * A plugin instrument together with the plugin that owns it and the plans it is limited to;
   * authorizedRun reads this for the plan check.
   */
  private case class PluginEntry(pluginId: String, instrument: Instrument, availableForPlans: Option[List[String]])

  val instrumentFilter: RoleBasedInstrumentFilter = RoleBasedInstrumentFilter.fromConfig(config)

  /**
   * With no policy, calls pass through a no-op interceptor; otherwise the tiered rules check every
   * call.
   */
  private val interceptor: SecurityInterceptor =
    securityPolicy.fold(NoOpSecurityInterceptor)(new TieredSecurityInterceptor(_))

  /**
   * An explicit config path, when given, is read together with the config; the AtomicReference
   * lets overrides be swapped without locking.
   */
  private val timeoutConfig = new AtomicReference(
    customConfigPath.fold(InstrumentTimeoutConfig.fromConfig(config))(InstrumentTimeoutConfig.fromConfig(config, _)))

  /**
   * The internal instruments are given this manager, so they can reach the registry.
   */
  private val internal: List[Instrument] = InternalInstruments.all(
    cognitionProvider = cognitionProvider,
    conversationStore = conversationStore,
    embeddingService = embeddingService,
    knowledgeStore = knowledgeStore,
    vectorIndexer = vectorIndexer,
    knowledgeRetriever = knowledgeRetriever,
    dataDir = dataDir,
    instrumentManager = Some(this)
  )
  /**
   * Plugin instruments are keyed by instrument name, not by plugin id; unregistering filters them
   * by pluginId.
   */
  private val plugins = TrieMap.empty[String, PluginEntry]
  private val dynamic = TrieMap.empty[String, Instrument]
  private val shutdownHooks = TrieMap.empty[String, () => Unit]

  // Each call blocks one of these threads while it waits for the instrument, up to its timeout.
  private val invokePool = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool { r =>
    // Daemon threads keep a hung instrument call from holding the JVM open at exit.
    val t = new Thread(r, "instrument-invoke")
    t.setDaemon(true)
    t
  })

  // ── Registry ──

  def instruments: List[Instrument] = internal ++ plugins.values.map(_.instrument) ++ dynamic.values

  /**
   * The lookup runs in order internal, plugins, dynamic, so the first instrument with the name
   * wins.
   */
  def get(name: String): Option[Instrument] = instruments.find(_.name == name)

  /** Registers a plugin's instruments; refused when a name is already taken by another source. */
  def registerPluginInstruments(pluginId: String, pluginInstruments: List[Instrument],
                                availableForPlans: Option[List[String]]): Either[RegistrationError, Unit] =
    // A name counts as taken if any instrument has it and it is not already held by this same
    // plugin; e.g. plugin p registering "x" again is allowed, but "x" held by another plugin or by
    // a dynamic instrument is refused.
    val taken = pluginInstruments.map(_.name).filter(n => get(n).exists(i => !plugins.get(n).exists(_.pluginId == pluginId)))
    if taken.nonEmpty then Left(RegistrationError(s"Instrument names already in use: ${taken.mkString(", ")}"))
    else
      // Old entries are dropped first, so instruments missing from the new list do not linger.
      unregisterPluginInstruments(pluginId)
      pluginInstruments.foreach(i => plugins.put(i.name, PluginEntry(pluginId, i, availableForPlans)))
      Right(())

  def unregisterPluginInstruments(pluginId: String): Unit =
    plugins.filterInPlace((_, e) => e.pluginId != pluginId)

  /**
   * Volatile so a manager joined on one thread is seen by readers on other threads.
   */
  @volatile private var joinedPluginManager: Option[PluginManager] = None

  /** The plugin manager whose instruments are registered here (joined by InstrumentModule). */
  def pluginManager: Option[PluginManager] = joinedPluginManager

  def joinPluginManager(manager: PluginManager): Unit = joinedPluginManager = Some(manager)

  /** Creates and registers a dynamic instrument. The config holds the fields of the DynamicSource
   *  case named by sourceType (url, feedUrl, endpoint + connectionId, templateId); a custom_prompt
   *  also takes promptTemplate, maxTokens, parseAsJson, modelHint and riskLevel. */
  def createDynamicInstrument(request: DynamicInstrumentRequest): Either[InstrumentMgmtError, Instrument] =
    // A blank or missing name becomes sourceType plus a counter; e.g. sourceType "x" with two
    // dynamic instruments gives "x_3". Such a name can still clash, and the check further down
    // then refuses it.
    val name = request.name.filter(_.trim.nonEmpty).getOrElse(s"${request.sourceType}_${dynamic.size + 1}")
    val description = request.description.getOrElse(s"Dynamic ${request.sourceType} instrument")
    val cfg = request.config.hcursor
    val created: Either[InstrumentMgmtError, Instrument] =
      // The request config is merged over the defaults, so any type or templateId field it holds
      // overrides these. Decode failures become RegistrationError carrying the decoder's message.
      Json.obj("type" -> Json.fromString(request.sourceType), "templateId" -> Json.fromString(name))
        .deepMerge(request.config).as[DynamicSource].left.map(e => RegistrationError(e.message)).flatMap {
          case source: DynamicSource.CustomPrompt =>
            // Only promptTemplate is required; the other settings default to 1000 tokens, no JSON
            // parsing, the Full model hint and ReadOnly risk.
            cfg.get[String]("promptTemplate").left.map(_ => RegistrationError("custom_prompt needs promptTemplate")).map { template =>
              new PromptInstrument(name, PromptSettings(description, template,
                cfg.get[Int]("maxTokens").getOrElse(1000), cfg.get[Boolean]("parseAsJson").getOrElse(false),
                cfg.get[ModelHint]("modelHint").getOrElse(ModelHint.Full),
                cfg.get[RiskLevel]("riskLevel").getOrElse(RiskLevel.ReadOnly)),
                cognitionProvider, InstrumentOrigin.Dynamic(source))
            }
          case _: DynamicSource.McpClient =>
            Left(RegistrationError("mcp_client instruments are not available: no MCP client is configured"))
          case source => Right(new DynamicInstrument(name, description, source))
        }
    created.flatMap { instrument =>
      // Uniqueness is checked against every source only after the instrument is built, so a clash
      // discards it.
      if get(name).isDefined then Left(RegistrationError(s"An instrument named '$name' already exists"))
      else
        dynamic.put(name, instrument)
        Right(instrument)
    }

  /** Applies new settings to a prompt-backed instrument. */
  def updatePromptInstrument(name: String, request: PromptInstrumentUpdateRequest): Either[InstrumentMgmtError, PromptInstrument] =
    get(name) match
      case Some(p: PromptInstrument) =>
        // The instrument is changed in place, so later lookups and calls see the new settings.
        p.update(request)
        Right(p)
      case Some(_) => Left(InvocationError(s"Instrument '$name' is not prompt-backed"))
      case None    => Left(InvocationError(s"Unknown instrument: $name"))

  // ── Timeouts ──

  def timeouts: InstrumentTimeoutConfig = timeoutConfig.get()

  /** Sets per-instrument (or per-phase) maximum timeouts; they count as user overrides. */
  def setTimeoutOverrides(overrides: Map[String, InstrumentTimeoutConfig.Entry]): InstrumentTimeoutConfig =
    // New entries replace existing ones with the same key, and every key given here is recorded as
    // a user override.
    timeoutConfig.updateAndGet(t => t.copy(overrides = t.overrides ++ overrides,
      userOverrideNames = t.userOverrideNames ++ overrides.keySet))

  // ── Catalog ──

  /** Every instrument, as the LLM sees it. */
  def instrumentCatalog(): List[InstrumentInfo] = instruments.map(InstrumentManager.infoOf)

  /** The catalog as the caller's roles and custom role allow it. */
  def catalogFor(roles: Set[UserRole], customRole: Option[CustomRoleConfig] = None): List[InstrumentInfo] =
    instrumentFilter.filterInstrumentInfo(instrumentCatalog(), roles, customRole)

  // ── Invoke ──

  /** The services' instrumentExecutor. */
  def runInstrument(request: RunInstrumentRequest, ec: ExecutionContext): Future[Either[InstrumentMgmtError, InstrumentResult]] =
    invoke(request)(using ec)

  def invoke(request: RunInstrumentRequest)(using ec: ExecutionContext): Future[Either[InstrumentMgmtError, InstrumentResult]] =
    get(request.instrument) match
      case None => Future.successful(Left(InvocationError(s"Unknown instrument: ${request.instrument}")))
      case Some(instrument) =>
        val info = InstrumentManager.infoOf(instrument)
        // The command is the first dispatch parameter present in params whose value is a string;
        // non-string values are skipped.
        val command = RoleBasedInstrumentFilter.dispatchParamNames.flatMap(p => request.params.hcursor.downField(p).focus)
          .find(_.isString)
        // With no command, the empty string is passed, so the risk comes from the instrument
        // alone.
        val commandRisk = CommandRiskResolver.resolve(info, command.flatMap(_.asString).getOrElse(""))
        if !instrumentFilter.isInstrumentAllowed(instrument.name, commandRisk, request.roles, request.customRole,
            Some(info.category), info.origin) then
          Future.successful(Left(SecurityError(s"Instrument '${instrument.name}' is not allowed for the caller's role")))
        else
          // When there is no ceiling, the gate is skipped. Otherwise evaluate yields the first
          // token that exceeds the ceiling, and any such token refuses the call.
          riskCeiling(request).flatMap { ceiling =>
            ceiling.flatMap(max => CommandRiskGateEvaluator.evaluate(info, command, max).map(max -> _)) match
              case Some((max, offender)) =>
                val allowed = if offender.allowedCommands.isEmpty then "" else s"; allowed commands: ${offender.allowedCommands.mkString(", ")}"
                Future.successful(Left(SecurityError(s"'${offender.token}' exceeds the allowed risk level $max$allowed")))
              case None =>
                // RequiresApproval has no approval flow here and is returned as a refusal carrying
                // its prompt; Sanitized runs with the rewritten params.
                interceptor.validate(instrument, request.params, request.context).flatMap {
                  case Denied(rule, reason)       => Future.successful(Left(SecurityError(reason, Some(rule))))
                  case RequiresApproval(prompt, _) => Future.successful(Left(SecurityError(prompt)))
                  case Sanitized(params, _)       => authorizedRun(instrument, params, request.context)
                  case Allowed                    => authorizedRun(instrument, request.params, request.context)
                }
          }

  /** The caller's ceiling, else the agent default from the agent profile. */
  private def riskCeiling(request: RunInstrumentRequest)(using ec: ExecutionContext): Future[Option[RiskLevel]] =
    // A ceiling set on the request wins; otherwise it is asked from the session manager, and the
    // ask times out after 2 seconds.
    if request.riskCeiling.isDefined then Future.successful(request.riskCeiling)
    else
      given Timeout = Timeout(2.seconds)
      AgentDefaultRiskResolver.resolve(sessionManager)

  private def authorizedRun(instrument: Instrument, params: Json, context: InvocationContext)(using ec: ExecutionContext)
      : Future[Either[InstrumentMgmtError, InstrumentResult]] =
    // The reference check makes the plan rules apply only to the exact instance this plugin
    // registered, not to another instrument that happens to share the name.
    val plan = plugins.get(instrument.name).filter(_.instrument eq instrument).map(e =>
      PlanAuthorization.check(context.billingPlan, context.purchasedPlugins, e.availableForPlans, e.pluginId))
    plan match
      // A failed plan check is not a Left: it comes back as a successful Either holding an
      // Error-status result, as if the instrument had answered.
      case Some(Left(error)) =>
        Future.successful(Right(InstrumentResult.stdio("", error.message, status = InstrumentResultStatus.Error, error = Some(error))))
      case _ => execute(instrument, params, context).map(Right(_))

  private def execute(instrument: Instrument, params: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
    val t = timeoutConfig.get()
    // Plugin and platform-service instruments share timeout settings under their plugin id or
    // label; others are keyed by their own name.
    val phase = instrument.origin match
      case InstrumentOrigin.Plugin(id)             => id
      case InstrumentOrigin.PlatformService(label) => label
      case _                                       => instrument.name
    val maxMs = t.resolveMax(phase, instrument.metadata, Some(instrument.name))
    // The caller's timeout can only shorten the limit; e.g. maxMs 60000 and a context timeout of
    // 10000 give callMs 10000. The deadline adds the buffer to that, so the instrument gets a
    // little longer than the time it is told.
    val callMs = context.timeoutMs.fold(maxMs)(math.min(_, maxMs))
    val deadlineMs = callMs + t.actionTimeoutBufferMs
    Future {
      InstrumentMdc.withActivityId(context.activityId) {
        PluginSafety.guard(instrument.name, logger) {
          val started = System.currentTimeMillis()
          // The wait blocks an invokePool thread rather than the caller's pool. Only a
          // TimeoutException becomes a Timeout result with the elapsed time; the instrument is
          // told callMs through its context.
          try Await.result(instrument.invoke(params, context.copy(timeoutMs = Some(callMs))), deadlineMs.millis)
          catch case _: TimeoutException =>
            val message = s"Instrument '${instrument.name}' timed out after $deadlineMs ms"
            InstrumentResult.stdio("", message, status = InstrumentResultStatus.Timeout,
              error = Some(InstrumentError("TIMEOUT", message, None)), durationMs = System.currentTimeMillis() - started)
        }
      }
    }(using invokePool)

  // ── Lifecycle ──

  /** Adds a step to shutdown() (e.g. stopping the plugin manager). */
  def onShutdown(name: String)(hook: () => Unit): Unit = shutdownHooks.put(name, hook)

  def shutdown(): Unit =
    // Every hook runs even if an earlier one throws; failures are only logged.
    shutdownHooks.foreach { (name, hook) =>
      try hook()
      catch case e: Exception => logger.warn(s"Instrument shutdown step '$name' failed: ${e.getMessage}")
    }
    // shutdownNow interrupts calls still waiting in Await, so it runs after the hooks.
    invokePool.shutdownNow()

object InstrumentManager:
  /** The LLM-facing catalog entry of an instrument. */
  def infoOf(instrument: Instrument): InstrumentInfo =
    // Localized parameter descriptions keep only parameters that have a description, and languages
    // left with none are dropped; risk levels are turned into strings.
    val m = instrument.metadata
    InstrumentInfo(
      name = instrument.name,
      category = InstrumentCategory.asString(m.category),
      description = m.description,
      origin = Some(RoleBasedInstrumentFilter.originLabel(instrument.origin)),
      riskLevel = Some(instrument.riskLevel.toString),
      inputSchema = Some(m.inputSchema),
      group = m.group,
      localizedParamDescriptions = m.localizations.map((lang, strings) =>
        lang -> strings.parameters.getOrElse(Map.empty).collect { case (p, ParamStrings(Some(d))) => p -> d }
      ).filter(_._2.nonEmpty),
      commandRiskLevels = m.commandRiskLevels.map((c, r) => c -> r.toString)
    )
