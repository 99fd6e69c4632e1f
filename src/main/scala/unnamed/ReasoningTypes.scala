package unnamed

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.InstrumentManager
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

object ActivityRunner:
  /**
   * What a reasoning run takes from the server: the instruments the model may plan (and the manager
   * that runs them), the data folder and the server's external URL, the loop limit, the keyword
   * catalog builder and the account and licence cells.
   */
  final case class ExecutionConfig(
    instrumentManager: InstrumentManager,
    availableInstruments: () => List[InstrumentInfo],
    allPromptInstruments: () => List[InstrumentInfo],
    maxReflectionLoops: () => Int,
    accountInfoRef: AtomicReference[Option[AccountInfo]],
    certificateLevelRef: AtomicReference[Option[CertificateLevel]],
    instrumentFilter: Option[RoleBasedInstrumentFilter] = None,
    availablePromptInstruments: Option[() => List[InstrumentInfo]] = None,
    dataDir: Option[Path] = None,
    externalBaseUrl: Option[String] = None,
    keywordCatalog: Option[Option[String] => String] = None
  )

type ExecutionConfig = ActivityRunner.ExecutionConfig

/** Usage of executed actions is counted in the same builder as LLM usage. */
type ExecutionUsage = UsageBuilder
val ExecutionUsage: UsageBuilder.type = UsageBuilder

trait UsageSink:
  def add(usage: UsageBuilder): Unit

trait LoopRecorder:
  def record(loop: LoopRecord): Unit

object Reasoning:
  /** Usage of a whole run, readable while the run is still going (for lost usage on failure). */
  final class UsageTracker extends UsageSink:
    val ref: AtomicReference[UsageBuilder] = new AtomicReference(UsageBuilder.empty)
    def add(usage: UsageBuilder): Unit = ref.updateAndGet(_.add(usage))

  /** The loops a run has finished so far. */
  final class LoopTracker extends LoopRecorder:
    private val loops = new AtomicReference(Vector.empty[LoopRecord])
    def record(loop: LoopRecord): Unit = loops.updateAndGet(_ :+ loop)
    def completedLoops: List[LoopRecord] = loops.get.toList

final case class PlannedActionSummary(instrument: String, rationale: Option[String], riskLevel: Option[String], loopNumber: Option[Int])

final case class ExecutedActionSummary(
  instrument: String,
  status: String,
  success: Boolean,
  filePath: Option[String],
  stdoutPreview: Option[String],
  stderrPreview: Option[String],
  sizeBytes: Option[Long],
  error: Option[String],
  rationale: Option[String],
  loopNumber: Option[Int],
  parameters: Option[Json],
  durationMs: Option[Long],
  attachmentSummary: Option[String]
)

/** One reasoning loop: its text (final response or plan draft), the plan, what ran and what it cost. */
final case class LoopRecord(
  loopNumber: Int,
  text: String,
  planned: List[PlannedActionSummary],
  executedActions: List[ExecutedActionSummary],
  stats: Option[UsageBuilder],
  thinking: Option[String]
)

object PlannedActionSummary:
  given Encoder[PlannedActionSummary] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[PlannedActionSummary] = ConfiguredDecoder.derived(using Configuration.default)

object ExecutedActionSummary:
  given Encoder[ExecutedActionSummary] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[ExecutedActionSummary] = ConfiguredDecoder.derived(using Configuration.default)

object LoopRecord:
  private given Encoder[UsageBuilder] = ConfiguredEncoder.derived(using Configuration.default)
  private given Decoder[UsageBuilder] = ConfiguredDecoder.derived(using Configuration.default.withDefaults)
  given Encoder[LoopRecord] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[LoopRecord] = ConfiguredDecoder.derived(using Configuration.default)

/** What the model is reminded of about an earlier loop; `discarded` are the planned actions left unrun because an earlier action of their plan failed. */
final case class LoopRecap(loop: Int, summary: String, thinking: Option[String], discarded: List[PlannedAction])

final case class LoopState(
  context: ReasoningContext,
  loopCount: Int = 0,
  allExecutedActions: List[ExecutedAction] = List.empty,
  completedLoops: List[LoopRecord] = List.empty,
  usageStats: UsageBuilder = UsageBuilder.empty,
  truncationReattempts: Int = 0,
  continuationRounds: Int = 0,
  continuationPrefix: Option[String] = None,
  activityActionOffset: Int = 0
):
  def addUsage(usage: UsageBuilder): LoopState = copy(usageStats = usageStats.add(usage))

final case class ReasoningResult(
  response: String,
  reasoningLoops: List[LoopRecord],
  usageStats: Option[UsageBuilder],
  finalContext: ReasoningContext,
  truncated: Boolean,
  finishReason: Option[String]
)

/** The activity was stopped; `reason` says why. */
class ActivityStoppedException(val reason: String) extends RuntimeException(reason)

/** Reasoning saw the stop flag of the activity. */
class ActivityCancelledException(val activityId: String) extends ActivityStoppedException(s"Activity $activityId was stopped")

class ReasoningLoopLimitExceeded(val loopCount: Int)
  extends RuntimeException(s"Reasoning reached $loopCount loops without a final response")

class ResponseTruncatedException(message: String) extends RuntimeException(message)

object LlmErrors:
  /** Statuses that mean the provider is set up wrong (bad request, key, payment, model), not a passing fault. */
  def isConfigurationError(statusCode: Int): Boolean = Set(400, 401, 402, 403, 404).contains(statusCode)
