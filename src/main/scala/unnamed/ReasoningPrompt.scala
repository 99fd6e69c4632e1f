package unnamed

import hefty.core.cognition.InstrumentInfo
import io.circe.Json
import io.circe.parser.parse

import scala.collection.mutable

/**
 * The prompt of one reasoning step and the reading of its reply. The model is asked for one JSON
 * document: `{"finalResponse": ...}` or `{"nextPlan": {"actions": [...], "confidence": ..., "responseDraft": ...}}`.
 */
object ReasoningPrompt:

  val InstrumentsHeading = "Instruments you can call:"
  val ResultsHeading = "Results of the actions run so far:"

  /** The turns of a reasoning request, system turn first; the oldest history turns are left out when the prompt would not fit `contextTokenLimit`. */
  def messages(
    protocol: ChatProtocol,
    context: ReasoningContext,
    executed: List[ExecutedAction],
    limit: Option[Int],
    contextTokenLimit: Int,
    replyTokens: Int
  ): List[Json] =
    val system = systemText(context, limit)
    val request = context.activity.input.rawText.getOrElse("")
    val tail = List(
      Option.when(context.loopRecaps.nonEmpty)(
        "Your earlier steps:\n" + context.loopRecaps.map(r => s"- step ${r.loop}: ${r.summary}").mkString("\n")),
      Option.when(executed.nonEmpty)(ResultsHeading + "\n" + executed.zipWithIndex.map(resultLine).mkString("\n")),
      Option.when(context.pendingCues.nonEmpty)("Notes:\n" + context.pendingCues.map("- " + _).mkString("\n"))
    ).flatten
    // About four characters a token; history is dropped oldest first until the rest fits.
    val fixedChars = system.length + request.length + tail.map(_.length).sum +
      context.continuationHistory.map(_.content.length).sum
    val budgetChars = if contextTokenLimit > 0 then (contextTokenLimit - replyTokens) * 4L - fixedChars else Long.MaxValue
    var usedChars = 0L
    val history = context.conversationHistory.reverse.takeWhile { m =>
      usedChars += m.content.length
      usedChars <= budgetChars
    }.reverse
    List(protocol.message("system", system, Nil, false)) ++
      history.map(m => protocol.message(m.role, m.content, Nil, false)) ++
      List(protocol.userMessage(request, context.imageContentParts)) ++
      tail.map(text => protocol.message("user", text, Nil, false)) ++
      context.continuationHistory.map(m => protocol.message(m.role, m.content, Nil, false))

  private def resultLine(action: ExecutedAction, index: Int): String =
    val status = if action.success then "success" else "error"
    val output =
      if action.success then action.digest.map(_.stdoutPreview).getOrElse("")
      else action.error.orElse(action.digest.map(_.stderrPreview)).getOrElse("")
    s"[${index + 1}] ${action.planned.instrument} ($status): ${output.replace('\n', ' ')}"

  private def instrumentLine(info: InstrumentInfo): String =
    val risk = info.riskLevel.fold("")(r => s" (risk: $r)")
    val params = info.inputSchema.flatMap(InstrumentInfo.compactSchema).fold("")(p => s" Parameters: $p.")
    s"- ${info.name}: ${info.description}$risk$params"

  def systemText(context: ReasoningContext, limit: Option[Int]): String =
    val lines = List(
      context.personaPreamble,
      Some(s"You are ${context.agentName.getOrElse("an assistant")}, working for ${context.userName.getOrElse("the user")}."),
      context.agentLanguage.map(l => s"Answer in this language: $l."),
      context.userInstructions.map(i => s"The user's instructions: $i"),
      context.conversationSource.map(s => s"The user writes through: $s."),
      context.keywordCatalog,
      context.activity.enrichment.map(_.matchedSkills).filter(_.nonEmpty).map(skills =>
        "Skills that apply:\n" + skills.map(s => s"- ${s.name}: ${s.guidance}").mkString("\n")),
      context.activity.enrichment.map(_.matchedAntipatterns).filter(_.nonEmpty).map(pitfalls =>
        "Pitfalls to avoid:\n" + pitfalls.map(a => s"- ${a.name}: ${a.guidance}").mkString("\n")),
      context.activityDirPath.map(d => s"Files for this request go to $d."),
      context.activityFilesUrl.map(u => s"The user downloads them from $u."),
      Some(
        if context.availableInstruments.isEmpty then "No instruments are available."
        else InstrumentsHeading + "\n" + context.availableInstruments.map(instrumentLine).mkString("\n")),
      Some(
        "Reply with exactly one JSON document and nothing else. When you can answer:\n" +
        """{"finalResponse": "<your answer>"}""" + "\n" +
        "When instruments must run first:\n" +
        """{"nextPlan": {"actions": [{"instrument": "<name>", "parameters": {}, "rationale": "<why>", "riskLevel": "<risk>"}], "confidence": 0.8, "responseDraft": "<the answer you expect>"}}""" + "\n" +
        "The results of the actions come back to you; a finalResponse may quote the output of action N as {{action_N}}."),
      limit.map(n => s"Plan at most $n actions.")
    )
    lines.flatten.filter(_.nonEmpty).mkString("\n\n")

  /**
   * Reads the model's reply. A reply cut mid-document is closed and read as far as it goes, and the
   * decision is marked truncated; so is one that stopped at the token cap. Prose without JSON is
   * taken as the final response.
   */
  def decision(text: String, usage: Option[TokenUsage], finishReason: Option[String]): ReasoningDecision =
    val cappedByLength = finishReason.contains("length")
    val body = stripFences(text)
    val start = body.indexOf('{')
    if start < 0 then
      ReasoningDecision(None, Option(body.trim).filter(_.nonEmpty), usage, cappedByLength, finishReason)
    else
      val candidate = body.substring(start)
      val (json, repaired) = parse(candidate).toOption.map(_ -> false).orElse(repair(candidate).map(_ -> true)) match
        case Some(found) => found
        case None => (Json.obj(), true)
      val cursor = json.hcursor
      val finalResponse = cursor.get[String]("finalResponse").toOption.filter(_.nonEmpty)
      val plan = cursor.get[Plan]("nextPlan").toOption
      ReasoningDecision(plan, finalResponse, usage, repaired || cappedByLength, finishReason)

  /** The text inside a ``` fence, or the text itself. */
  def stripFences(text: String): String =
    val trimmed = text.trim
    if trimmed.startsWith("```") then
      trimmed.dropWhile(_ != '\n').drop(1).stripSuffix("```").trim
    else trimmed

  /** Closes an unfinished JSON document: the open string, then the open arrays and objects, giving up the last members until it parses. */
  private def repair(text: String): Option[Json] =
    val closers = mutable.Stack[Char]()
    val commas = mutable.ListBuffer[(Int, List[Char])]()
    var inString = false
    var escaped = false
    text.zipWithIndex.foreach { (c, i) =>
      if inString then
        if escaped then escaped = false
        else if c == '\\' then escaped = true
        else if c == '"' then inString = false
      else c match
        case '"' => inString = true
        case '{' => closers.push('}')
        case '[' => closers.push(']')
        case '}' | ']' => if closers.nonEmpty then closers.pop()
        case ',' => commas += ((i, closers.toList))
        case _ => ()
    }
    val whole = (if escaped then text.dropRight(1) else text) + (if inString then "\"" else "")
    val attempts = (whole, closers.toList) :: commas.toList.reverse.map((i, open) => (text.substring(0, i), open))
    attempts.iterator.take(8).map((prefix, open) => parse(prefix + open.mkString).toOption).collectFirst { case Some(json) => json }
