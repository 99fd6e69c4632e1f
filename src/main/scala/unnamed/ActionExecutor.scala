/*
 * Runs a plan's actions in order and turns each instrument result into an ExecutedAction, with its
 * output and attachments kept on disk. `execute` walks the plan one action at a time: it checks
 * the activity's cancel signal, numbers the action and adds up usage. `runOne` sends the request
 * to the instrument manager and lets a stop registered in ActivityRegistry cut the wait short.
 * `executedOf` reads the output envelope, saves stdout through ActionOutputStore and records
 * attachments in AttachmentManager's map, which is shared per activity across the process.
 * `ActivityDirectory` reads saved outputs back by action number, and ConversationDirectories finds
 * or names a conversation's folder.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.{ActionOutputEnvelope, AttachmentRef, InstrumentMgmtError, InstrumentResult, InstrumentResultStatus,
  InvocationContext, InvocationError, PluginError, RegistrationError, SecurityError}
import io.circe.Json
import unnamed.ExecutionTypes.{ExecutionEnv, ExecutionResult}
import unnamed.InstrumentRequests.RunInstrumentRequest

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.matching.Regex

/**
 * Runs the actions of a plan one after another, each through the instrument manager's invoke pipeline
 * (role guard, risk gate, security rules, timeouts) with the caller's roles. Each output is written
 * under the conversation folder. The first failed action ends the plan; the actions after it are
 * discarded. Actions are numbered across the whole activity (1, 2, ...), as `{{action_N}}` counts them.
 */
object ActionExecutor extends LazyLogging:

  /**
   * Group 1 is the digit run; only decimal digits match, so `{{action_x}}` is left alone.
   */
  private val Placeholder = """\{\{action_(\d+)\}\}""".r
  /**
   * Limit for the stdout and stderr previews in ActionDigest, in characters, not bytes.
   */
  private val PreviewChars = 4000

  /** Replaces each `{{action_N}}` with the value `resolve(N)` gives; unknown ones are kept as they are. */
  def substitutePlaceholders(text: String, resolve: Int => Option[Json]): String =
    // A JSON string value goes in without quotes and any other JSON in compact form;
    // quoteReplacement stops `$` or `\` in the value from being read as group references. Example:
    // resolve(2) = Some("ok") turns "see {{action_2}}" into "see ok", Some(3) gives "see 3", and
    // None leaves the placeholder.
    Placeholder.replaceAllIn(text, m =>
      Regex.quoteReplacement(resolve(m.group(1).toInt).map(json => json.asString.getOrElse(json.noSpaces)).getOrElse(m.matched)))

  /**
   * `offset` is the number of the last action already run in this activity, so with offset 3 this
   * plan's actions become 4, 5, and so on. The result carries the last number used, so the next
   * plan can continue from it.
   */
  def execute(context: ReasoningContext, plan: Plan, env: ExecutionEnv, offset: Int)(using ec: ExecutionContext): Future[ExecutionResult] =
    val activityId = context.activity.id

    // `number` is the last number given out; `done` holds the successful actions in plan order.
    def run(remaining: List[PlannedAction], number: Int, done: List[ExecutedAction], usage: UsageBuilder): Future[ExecutionResult] =
      remaining match
        case Nil => Future.successful(ExecutionResult(done, None, List.empty, number, usage))
        case action :: rest =>
          // The check comes before each action, so a stop between actions fails the Future instead
          // of producing a result.
          if env.signalManager.isCancelled(activityId) then Future.failed(new ActivityCancelledException(activityId))
          else
            runOne(activityId, action, number + 1, env).flatMap { executed =>
              // Every attempted action, failed or not, adds one to actionCount plus its LLM usage,
              // if it reported any.
              val total = usage.add(UsageBuilder(actionCount = 1)).add(executed.actionUsage.fold(UsageBuilder.empty)(UsageBuilder.of))
              // On failure the result holds the earlier successes, the failed action, the actions
              // not yet run and the failed action's number.
              if executed.success then run(rest, number + 1, done :+ executed, total)
              else Future.successful(ExecutionResult(done, Some(executed), rest, number + 1, total))
            }

    run(plan.actions, offset, List.empty, UsageBuilder.empty)

  private def runOne(activityId: String, action: PlannedAction, number: Int, env: ExecutionEnv)(using ec: ExecutionContext): Future[ExecutedAction] =
    // `durationMs` is measured from here, so it includes building the request and waiting for the
    // outcome.
    val started = System.currentTimeMillis()
    // stopRequested is a closure, so the instrument sees the cancel state as it is when it checks.
    // billingPlan is read from the ref at each invocation.
    val invocation = InvocationContext(
      activityId = activityId,
      sessionId = env.sessionId,
      traceId = None,
      autonomous = env.autonomous,
      publicKey = env.publicKey,
      dataDirPath = env.dataDir.map(_.toString),
      conversationDirPath = env.conversationDirPath,
      localApiBaseUrl = env.localApiBaseUrl,
      userAgent = env.userAgent,
      billingPlan = env.certificateLevelRef.get.map(_.slug),
      agentLanguage = env.agentLanguage,
      stopRequested = () => env.signalManager.isCancelled(activityId)
    )
    // The caller's roles, custom role config and persona risk level travel with the request, so
    // the manager's guards judge this caller.
    val request = RunInstrumentRequest(action.instrument, Json.fromFields(action.parameters), invocation,
      env.userRoles, env.customRoleConfig, env.personaAllowedRiskLevel)
    // A stop completes the pending call at once with the cancellation; the instrument sees stopRequested.
    val pending = Promise[Either[InstrumentMgmtError, InstrumentResult]]()
    // tryFailure leaves the promise untouched if invoke has already completed it.
    ActivityRegistry.register(activityId, () => pending.tryFailure(new ActivityCancelledException(activityId)))
    // completeWith only takes effect if the promise is still open, so whichever of invoke and the
    // stop comes first decides the outcome.
    pending.completeWith(env.executionConfig.instrumentManager.invoke(request))
    // Any throwable that is not an ActivityStoppedException becomes Left(InvocationError) with its
    // message ("null" if it has none). An ActivityStoppedException keeps the Future failed.
    pending.future
      .recover { case e: Throwable if !e.isInstanceOf[ActivityStoppedException] => Left(InvocationError(String.valueOf(e.getMessage))) }
      .map { outcome =>
        val durationMs = System.currentTimeMillis() - started
        outcome match
          case Left(error) =>
            // A refusal has no digest and no usage; its error text comes from `describe`.
            ActivityLogger.log(activityId)(logger.info(s"Action $number (${action.instrument}) refused: ${describe(error)}"))
            ExecutedAction(action, false, None, Some(describe(error)), durationMs, Some(env.loopNumber), None)
          case Right(result) => executedOf(activityId, action, number, env, result, durationMs)
      }

  private def executedOf(activityId: String, action: PlannedAction, number: Int, env: ExecutionEnv,
                         result: InstrumentResult, durationMs: Long): ExecutedAction =
    // `envelope` is None when there is no data or the data does not decode as an
    // ActionOutputEnvelope.
    val envelope = result.data.flatMap(_.as[ActionOutputEnvelope].toOption)
    // Stdout is the envelope's stdout, otherwise the raw data (a JSON string without quotes, other
    // JSON pretty-printed), otherwise "".
    val stdout = envelope.map(_.stdout).orElse(result.data.map(d => d.asString.getOrElse(d.spaces2))).getOrElse("")
    val stderr = envelope.map(_.stderr).getOrElse("")
    val conversationDir = env.conversationDirPath.map(Paths.get(_))
    // The output is saved only when a conversation folder is known. The stored path is relative to
    // that folder, e.g. "actions/<activityId>/action_4.txt".
    val filePath = conversationDir.map { dir =>
      dir.relativize(ActionOutputStore.save(dir, activityId, number, stdout)).toString
    }
    val attachments = conversationDir.fold("")(dir =>
      AttachmentManager(dir, activityId, env.localApiBaseUrl).register(envelope.map(_.attachments).getOrElse(List.empty)))
    // sizeBytes counts the whole stdout in UTF-8, not just the preview, so "é" counts 2.
    val digest = ActionDigest(filePath.getOrElse(""), stdout.take(PreviewChars), stderr.take(PreviewChars),
      stdout.getBytes(UTF_8).length.toLong, attachments)
    val success = result.status == InstrumentResultStatus.Success
    // The error text is the result's error message, then a non-empty stderr, then "<instrument>
    // ended with <status>".
    val error = Option.when(!success)(
      result.error.map(_.message).orElse(Option(stderr).filter(_.nonEmpty)).getOrElse(s"${action.instrument} ended with ${result.status}"))
    ExecutedAction(action, success, Some(digest), error, durationMs, Some(env.loopNumber),
      result.llmUsage.flatMap(_.as[TokenUsage].toOption))

  /**
   * Known error types give their message; any other falls back to toString.
   */
  private def describe(error: InstrumentMgmtError): String = error match
    case SecurityError(message, _) => message
    case InvocationError(message) => message
    case RegistrationError(message) => message
    case PluginError(_, message) => message
    case other => other.toString

/** The saved output of an activity's actions, by action number. */
trait ActionResults:
  def lookup(index: Int): Option[String]

object ActivityDirectory:
  def create(conversationDir: Path, activityId: String, externalBaseUrl: Option[String]): ActionResults =
    index => ActionOutputStore.load(conversationDir, activityId, index)

/** Action outputs on disk: `<conversation folder>/actions/<activityId>/action_<N>.txt`. */
object ActionOutputStore:
  def path(conversationDir: Path, activityId: String, actionIndex: Int): Path =
    // The same layout is used by save, load and ActivityDirectory's lookup.
    conversationDir.resolve("actions").resolve(activityId).resolve(s"action_$actionIndex.txt")

  def save(conversationDir: Path, activityId: String, actionIndex: Int, text: String): Path =
    val file = path(conversationDir, activityId, actionIndex)
    // Folders are created first, so the first action of an activity can be written. writeString
    // replaces an existing file with the same number.
    Files.createDirectories(file.getParent)
    Files.writeString(file, text)

  def load(conversationDir: Path, activityId: String, actionIndex: Int): Option[String] =
    // None when the file is missing or is not a regular file.
    Some(path(conversationDir, activityId, actionIndex)).filter(Files.isRegularFile(_)).map(Files.readString)

object PlaceholderValue:
  /** An action output as it is put into a response. */
  def render(value: String): String = value.trim

/**
 * The attachments (files) an activity's actions produced. Their record is kept per activity outside
 * any one manager, so the activity's end can clear it through a new manager.
 */
final class AttachmentManager(conversationDir: Path, activityId: String, externalBaseUrl: Option[String]):
  /**
   * Meta holds only the activity id. Every manager for that activity reads and writes the same
   * shared entries.
   */
  val attachmentMeta: AttachmentManager.Meta = AttachmentManager.Meta(activityId)

  /** Records the attachments and describes them for the model: name, type, size and link. */
  def register(attachments: List[AttachmentRef]): String =
    // Entries are keyed by file name, so a later attachment with the same name replaces the
    // earlier one.
    attachments.foreach(attachmentMeta.put)
    // Example: "a.png (image/png, <size>) <link>", with entries joined by "; "; an empty list
    // gives "".
    attachments.map(a => s"${a.fileName} (${a.mediaType}, ${ByteFormat.format(a.sizeBytes)})${linkOf(a).fold("")(" " + _)}").mkString("; ")

  private def linkOf(attachment: AttachmentRef): Option[String] =
    // A link is made only when the ref stays inside the conversation folder after normalizing
    // (refs such as "../x" get none) and a base URL is set. Backslashes become "/" for the URL.
    Try(conversationDir.resolve(attachment.ref).normalize()).toOption
      .filter(_.startsWith(conversationDir.normalize()))
      .flatMap(file => externalBaseUrl.map(url =>
        s"$url/api/v1/activities/$activityId/files/${conversationDir.normalize().relativize(file).toString.replace('\\', '/')}"))

object AttachmentManager:
  /**
   * Process-wide and keyed by activity id; TrieMap lets concurrent activities update it.
   */
  private val byActivity = TrieMap.empty[String, TrieMap[String, AttachmentRef]]

  final case class Meta(activityId: String):
    def put(attachment: AttachmentRef): Unit =
      byActivity.getOrElseUpdate(activityId, TrieMap.empty).put(attachment.fileName, attachment)
    /**
     * Returns an immutable snapshot; later puts do not change it.
     */
    def all: Map[String, AttachmentRef] = byActivity.get(activityId).fold(Map.empty)(_.toMap)
    def clear(): Unit = byActivity.remove(activityId)

/**
 * The folder of a conversation's files: `<dataDir>/conversations/<title>-<conversationId>`. A folder
 * the conversation already has is kept when its title changes.
 */
object ConversationDirectories:
  def resolve(dataDir: Path, title: String, conversationId: String): Path =
    // An existing folder ending in "-<conversationId>" takes precedence, so a renamed title keeps
    // the old folder.
    resolve(dataDir, conversationId).getOrElse(root(dataDir).resolve(s"${slug(title)}-$conversationId"))

  /** The conversation's existing folder. */
  def resolve(dataDir: Path, conversationId: String): Option[Path] =
    val dir = root(dataDir)
    if !Files.isDirectory(dir) then None
    else
      // The stream from Files.list holds an open directory handle, hence the close in finally.
      // Only directories are matched, and the first match wins.
      val listing = Files.list(dir)
      try listing.iterator.asScala.find(p => Files.isDirectory(p) && p.getFileName.toString.endsWith(s"-$conversationId"))
      finally listing.close()

  private def root(dataDir: Path): Path = dataDir.resolve("conversations")

  private def slug(title: String): String =
    // Runs of anything but a-z and 0-9 become "-". Example: "Hello, World!" gives "hello-world-",
    // then "hello-world". A title with no such characters, e.g. "日本", ends up empty and becomes
    // "conversation".
    val s = title.toLowerCase.replaceAll("[^a-z0-9]+", "-").stripPrefix("-").take(40).stripSuffix("-")
    if s.isEmpty then "conversation" else s

object PathFormatter:
  def format(dataDir: Path): String = dataDir.toAbsolutePath.normalize().toString

object MediaTypeCheck:
  /**
   * The check ignores case, so "IMAGE/PNG" counts as an image.
   */
  def isImage(mediaType: String): Boolean = mediaType.toLowerCase.startsWith("image/")
