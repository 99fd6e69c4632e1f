package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.*
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*

import scala.concurrent.{ExecutionContext, Future}

/** The settings of a prompt-backed instrument are what PromptInstrumentUpdateRequest carries. */
type PromptSettings = InstrumentRequests.PromptInstrumentUpdateRequest
val PromptSettings = InstrumentRequests.PromptInstrumentUpdateRequest

/**
 * An instrument whose work is one LLM call: `{{param}}` placeholders in the template are filled
 * from the input, the prompt goes to the cognition provider, and the completion is the result
 * (checked as JSON when parseAsJson). Without a provider it answers COGNITION_UNAVAILABLE.
 */
class PromptInstrument(
  val name: String,
  initial: PromptSettings,
  cognitionProvider: Option[CognitionProvider],
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
) extends Instrument:
  @volatile private var current: PromptSettings = initial

  def settings: PromptSettings = current
  def update(settings: PromptSettings): Unit = current = settings

  def riskLevel: RiskLevel = current.riskLevel

  def metadata: InstrumentMetadata =
    val params = PromptInstrument.placeholders(current.promptTemplate)
    InstrumentMetadata(name, InstrumentCategory.Application, current.description, AccessMode.Shared, Platform.All,
      InstrumentHelpers.makeSchemaWithRequired(params, params.map(p => p -> InstrumentHelpers.prop("string", p))*),
      InstrumentHelpers.makeSchema(), Nil, 120_000L, 600_000L)

  def invoke(input: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
    val s = current
    cognitionProvider match
      case None => Future.successful(InstrumentHelpers.error("COGNITION_UNAVAILABLE", "No language model is configured"))
      case Some(cp) =>
        val prompt = PromptInstrument.placeholders(s.promptTemplate).foldLeft(s.promptTemplate) { (text, p) =>
          text.replace(s"{{$p}}", input.hcursor.downField(p).focus.fold("")(InstrumentHelpers.extractStdioFromJson))
        }
        val started = System.currentTimeMillis()
        val call = if s.parseAsJson then cp.completeJson(prompt, s.maxTokens) else cp.complete(prompt, s.maxTokens)
        call.map { (text, usage) =>
          val elapsed = System.currentTimeMillis() - started
          if s.parseAsJson && parse(text).isLeft then
            InstrumentHelpers.errorTimed("INVALID_JSON", s"The model did not answer with JSON: $text", elapsed)
          else InstrumentResult.stdio(stdout = text, durationMs = elapsed, llmUsage = usage.map(_.asJson))
        }

  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(
      if cognitionProvider.isDefined then InstrumentHealth.Healthy
      else InstrumentHealth.Unavailable("No language model is configured"))

object PromptInstrument:
  private val Placeholder = """\{\{\s*([A-Za-z0-9_]+)\s*\}\}""".r

  /** Parameter names the template asks for, in order of first use. */
  def placeholders(template: String): List[String] =
    Placeholder.findAllMatchIn(template).map(_.group(1)).toList.distinct

/** Instruments whose work is an LLM call; built with or without a provider. */
object CognitionInstrumentFactory:
  def instruments(cognitionProvider: Option[CognitionProvider]): List[Instrument] =
    List(new PromptInstrument(InstrumentNames.TextAssist, PromptSettings(
      "Transforms text with the language model: summarize, rewrite, translate or explain it as instructed.",
      "{{instruction}}\n\n{{text}}", 1000, parseAsJson = false, ModelHint.Fast, RiskLevel.ReadOnly),
      cognitionProvider))

/** Instruments that need a live provider. */
object CognitionProviderInstruments:
  def instruments(cognitionProvider: CognitionProvider): List[Instrument] =
    List(new PromptInstrument(InstrumentNames.Question, PromptSettings(
      "Asks the language model a question and returns its answer.",
      "{{question}}", 1000, parseAsJson = false, ModelHint.Full, RiskLevel.ReadOnly),
      Some(cognitionProvider)))
