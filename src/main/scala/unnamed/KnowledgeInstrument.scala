/*
 * Routes a JSON 'command' parameter to one of five handlers that share one knowledge store. Search
 * asks an optional retriever and trims its results. Recall walks a fallback chain from documents
 * to entities to skills. List shows one page of stored skills. Delete removes a skill from the
 * store and then from the vector index. Learn runs LLM entity extraction alongside either verbatim
 * storage or LLM skill synthesis, then saves the extracted entities. Skill and entity writes go
 * through a lazily built KnowledgeWriter, while entity documents are embedded and indexed directly
 * here. Each handler measures its duration from a t0 taken at its own start.
 */
package unnamed

import java.nio.file.Path
import java.time.Instant
import java.util.UUID

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument._
import io.circe.Json
import io.circe.syntax._
import unnamed.ExtractionSchemas.{CandidateEntity, CandidateSkill, CandidateSkillSet, EntityExtraction}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * This class (literally "Knowledge Instrument") manages entity extraction,
 * persistance, retrieval and knowledge-domain operations such as skillset
 * discovery, antipattern surfacing, and skill learning.
 */
class KnowledgeInstrument(
  cognitionProvider: CognitionProvider,
  store: KnowledgeStore,
  embeddingService: EmbeddingService,
  indexer: VectorIndexer,
  dataDir: Option[Path],
  findSkillMaxSkills: Int,
  findSkillMaxAntipatterns: Int,
  retriever: Option[KnowledgeRetriever] = None
) extends Instrument with LazyLogging {
  /**
   * Built on first use, so search, recall, list and delete, which go to the store and indexer
   * directly, never construct it. It shares the same store, indexer and embedding service as this
   * instrument.
   */
  private lazy val persistenceService = new KnowledgeWriter(store, indexer, embeddingService, 0.85f, None)

  /**
   * The metadata below also uses this value as its first field, so renaming it changes the
   * advertised instrument name too.
   */
  override val name: String = "knowledge"
  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  /**
   * This is the instrument-wide level; commandRiskLevels in the metadata narrows search, recall and list
   * to ReadOnly.
   */
  override val riskLevel: RiskLevel = RiskLevel.LocalWrite

  /**
   * The command description and the property descriptions tell callers how the commands behave.
   * The handlers below must keep matching them: recall fallbacks, learn replace/merge rules,
   * verbatim requiring name, and the defaults (maxChars 16384, limit 50, verbatim false). The
   * schema marks only 'command' as required, so each handler checks its own required parameters.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name,
    InstrumentCategory.Process,
    "Unified knowledge instrument with five commands. " +
      "Command 'search': find relevant skills and antipatterns via hybrid search. " +
      "Parameters: query (required string, the search query describing what you need). " +
      "Command 'learn': decompose structured text into focused skills with entity extraction. " +
      "A synthesized skill whose name exactly matches an Active stored skill REPLACES its content " +
      "(guidance and description, version bump, re-indexed); a similar but differently-named skill is " +
      "MERGED (guidance appended); skills the user stored verbatim are never touched by synthesis — " +
      "re-learn with verbatim: true to replace them. The learn summary reports created/merged/replaced " +
      "counts. Parameters: skill_text (required string, raw skill text content), name (optional string, " +
      "skill name theme), category (optional string, e.g. devops, coding, workflow), focus (optional " +
      "string, focus directive for the LLM), verbatim (optional boolean, default false: store the " +
      "sanitized skill_text unchanged under the exact name title with no LLM rewriting — select this " +
      "whenever the user asks to store text exactly as given under a given title; requires name). " +
      "Command 'recall': retrieve stored entity content by a query or by identifiers. Recall searches " +
      "entity documents and entities first; on miss it falls back to skills — exact skill title first, " +
      "then skill full-text search — returning the skill's full guidance (capped by maxChars) under a " +
      "skill-origin header ('search' remains the discovery surface with truncated guidance previews). " +
      "Parameters: query (string, free-text search across entity documents and entities, then skills by " +
      "exact title and full text on miss), or documentId (string, exact document ID from entity hints), " +
      "or entityName (string, entity name to look up; on miss, exact skill title read-back), title " +
      "(string, used only together with entityName to narrow results), maxChars (optional integer, " +
      "default 16384). Command 'list': enumerate stored skills with id, name, description, status, " +
      "category. Parameters: category (optional string, filter to a single category), limit (optional " +
      "integer, default 50). Command 'delete': delete a stored skill by 'id', or by 'name' when exactly " +
      "one active skill has that name; an ambiguous name lists candidates without deleting.",
    AccessMode.Exclusive,
    Platform.All,
    InstrumentHelpers.makeSchemaWithRequired(
      List("command"),
      "command" -> InstrumentHelpers.enumProp(
        List("search", "learn", "recall", "list", "delete"),
        description = "The operation to perform: 'search' for skill/antipattern lookup, 'learn' to " +
          "ingest skill text, 'recall' to retrieve entity data, 'list' to enumerate stored skills, " +
          "'delete' to remove a stored skill"
      ),
      "query" -> InstrumentHelpers.prop("string", "For 'search': skill/antipattern search query. " +
        "For 'recall': free-text search across entity documents and entities; on miss, skills by exact " +
        "title, then skill full-text search, returning full skill guidance (capped by maxChars) under a " +
        "skill-origin header"),
      "skill_text" -> InstrumentHelpers.prop("string", "Raw skill text content to learn from " +
        "(e.g. contents of a skill.md file, for learn command). Synthesized skills replace same-named " +
        "Active skills; user-stored verbatim skills are never touched by synthesis"),
      "focus" -> InstrumentHelpers.prop("string", "Optional focus directive for the LLM when " +
        "learning (e.g. 'focus on deployment pipeline steps')"),
      "name" -> InstrumentHelpers.prop("string", "For 'learn': skill name theme skills are decomposed " +
        "into focused sub-skills under — a synthesized skill whose name exactly matches an Active " +
        "stored skill replaces its content. For 'delete': exact name of the skill to delete"),
      "id" -> InstrumentHelpers.prop("string", "Skill id to delete (for delete command)"),
      "category" -> InstrumentHelpers.prop("string", "Optional skill category such as devops, coding, workflow (for learn and list commands)"),
      "verbatim" -> InstrumentHelpers.propWithDefault("boolean", "For 'learn': store the sanitized " +
        "skill_text unchanged under the exact 'name' title with no LLM rewriting — synthesis never " +
        "mutates or shadows a user-stored title, so re-learn with this flag to replace it; use whenever " +
        "the user asks to store text exactly as given under a given title (requires name)",
        Json.fromBoolean(false)),
      "documentId" -> InstrumentHelpers.prop("string", "Exact document ID from entity hints to retrieve directly (for recall command)"),
      "entityName" -> InstrumentHelpers.prop("string", "Entity name to look up documents for; on miss, exact skill title read-back (for recall command)"),
      "title" -> InstrumentHelpers.prop("string", "Document title substring — only used together with entityName to narrow results (for recall command)"),
      "maxChars" -> InstrumentHelpers.propWithDefault("integer", "Maximum characters to return from recall (default 16384)", Json.fromInt(16384)),
      "limit" -> InstrumentHelpers.propWithDefault("integer", "Maximum number of skills to return for list command (default 50)", Json.fromInt(50))
    ),
    InstrumentHelpers.makeSchema(
      "result" -> InstrumentHelpers.prop("string", "Result summary")
    ),
    List("knowledge_store"),
    180000L,
    600000L,
    List("knowledge", "search", "learn", "skill", "recall", "list", "delete", "forget", "entity", "antipattern", "guidance", "teach", "instruction"),
    commandRiskLevels = Map(
      "search" -> RiskLevel.ReadOnly,
      "recall" -> RiskLevel.ReadOnly,
      "list" -> RiskLevel.ReadOnly,
      "learn" -> RiskLevel.LocalWrite,
      "delete" -> RiskLevel.LocalWrite
    )
  )

  /**
   * Trims and lower-cases the command, so ' Search ' selects search. A missing or non-string
   * command reads as the empty string, falls into the last case, and the message quotes it as ''.
   */
  override def invoke(parameters: Json, context: InvocationContext)
                     (implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val command = parameters.hcursor.get[String]("command")
      .getOrElse("").trim.toLowerCase
    command match {
      case "delete" => executeDelete(parameters)
      case "recall" => executeRecall(parameters, context)
      case "search" => executeSearch(parameters, context)
      case "list"   => executeList(parameters)
      case "learn"  => executeLearn(parameters, context)
      case other    => Future.successful(
        InstrumentResult.stdio(
          stdout = "",
          stderr = s"Invalid or missing command '$other'. Valid commands: search, learn, recall, list, delete.",
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("INVALID_COMMAND", "Valid commands are: search, learn, recall, list, delete", None))
        )
      )
    }
  }

  /**
   * Reports Healthy without probing the store, the indexer or the retriever.
   */
  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  /**
   * Builds an Error-status result with the code and message. durationMs is measured from the
   * caller's t0 at the moment the result is built.
   */
  private def errorResult(code: String, msg: String, t0: Long) =
    InstrumentResult.stdio(stdout = "", stderr = msg,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError(code, msg, None)),
      durationMs = System.currentTimeMillis() - t0)

  /**
   * An id takes priority over a name. An id that matches nothing gives NOT_FOUND even if the name
   * would have matched. Blank strings count as absent, so an id of '  ' together with a valid name
   * resolves by name.
   */
  private def executeDelete(parameters: Json)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val t0 = System.currentTimeMillis()
    val idOpt = parameters.hcursor.get[String]("id").toOption.filter(_.trim.nonEmpty)
    val nameOpt = parameters.hcursor.get[String]("name").toOption.filter(_.trim.nonEmpty)
    (idOpt, nameOpt) match {
      case (None, None) =>
        Future.successful(errorResult("INVALID_INPUT", "id or name is required for delete command", t0))
      case (Some(id), _) =>
        store.findSkill(id) match {
          case None =>
            Future.successful(errorResult("NOT_FOUND", s"No skill found with id '$id'.", t0))
          case Some(skill) =>
            logger.debug("knowledge (delete) resolved by id: {}", skill.id)
            deleteSkill(skill, t0)
        }
      case (None, Some(name)) =>
        // Only active skills are considered by name. Exactly one match is deleted. Several matches
        // produce a listing and delete nothing.
        store.skills.findAllActiveByName(name) match {
          case Nil =>
            Future.successful(errorResult("NOT_FOUND", s"No skill found with name '$name'.", t0))
          case skill :: Nil =>
            logger.debug("knowledge (delete) resolved by name '{}': {}", name, skill.id)
            deleteSkill(skill, t0)
          // Ambiguity returns a success-status result so the candidate ids reach stdout for a
          // retry by id. For example, two active skills named 'deploy' give the header line, two
          // '- id | name | description' lines, and then the retry hint.
          case candidates =>
            logger.debug("knowledge (delete) ambiguous name '{}' ({} candidates: {}); nothing deleted", name, candidates.size, candidates.map(_.id).mkString(", "))
            val lines = candidates.map(skill => s"- ${skill.id} | ${skill.name} | ${skill.description}")
            val msg = s"Name '$name' is ambiguous — ${candidates.size} active skill(s) share it. Nothing was deleted."
            val stdout = (msg +: (lines :+ "Retry with a specific id to delete the intended skill.")).mkString("\n")
            Future.successful(InstrumentResult.stdio(stdout,
              durationMs = System.currentTimeMillis() - t0))
        }
    }
  }

  /**
   * Resolution order: first a documentId that exists, then a document found by entityName
   * (narrowed by title if given). With a query, it then tries full-text document search, entity
   * statements, exact skill title and skill full-text search. Without a query, it tries entity
   * statements by entityName and then exact skill title. Only the documentId/entityName branch can
   * read content back from disk, through renderDocument.
   */
  private def executeRecall(parameters: Json, context: InvocationContext)
                           (implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val t0 = System.currentTimeMillis()
    // maxChars caps each rendered item separately, not the combined output. Five document hits can
    // therefore return about five times maxChars plus headers. A missing or non-integer value
    // becomes 16384. A zero or negative value yields empty bodies, because every length exceeds it
    // and take returns nothing.
    val maxChars = parameters.hcursor.get[Int]("maxChars").getOrElse(16384)

    val queryOpt = parameters.hcursor.get[String]("query").toOption.filter(_.trim.nonEmpty)
    // documentId is not checked for blanks. An id that getDocument cannot find simply falls
    // through to the entityName lookup.
    val docIdOpt = parameters.hcursor.get[String]("documentId").toOption

    (queryOpt, docIdOpt.flatMap(store.getDocument).orElse(findDocumentByEntity(parameters))) match {
      case (_, Some(doc)) =>
        // Runs on the execution context rather than Future.successful, so the possible disk read
        // in findDocumentFile happens inside the future.
        Future(renderDocument(doc, maxChars, t0))
      case (Some(query), None) =>
        val entityDocs =
          if (query.isBlank) Nil
          else store.searchDocuments(query, 5).flatMap((docId, _) => store.getDocument(docId))
        if (entityDocs.nonEmpty) {
          Future.successful(InstrumentResult.stdio(
            stdout = entityDocs.map(doc => renderEntityDocument(doc, maxChars)).mkString("\n\n"),
            durationMs = System.currentTimeMillis() - t0))
        } else {
          // Entity statements are tried only after documents miss. An entity with no statements
          // counts as a miss and falls through to skills.
          store.findEntityByName(query) match {
            case Some(entity) if entity.statements.nonEmpty =>
              val stmts = entity.statements.map(st => s"${st.predicate}: ${st.value}").mkString("\n")
              Future.successful(InstrumentResult.stdio(stmts, durationMs = System.currentTimeMillis() - t0))
            case _ =>
              // An exact title match yields a single skill. Otherwise up to five full-text hits
              // are used, with unresolvable ids dropped. None means both paths found nothing.
              val skillHits = store.findSkillByName(query) match {
                case Some(skill) =>
                  logger.debug("knowledge (recall) skill fallback (query, exact title) - hits=1, skillId={}", skill.id)
                  Some(List(skill))
                case None =>
                  val skills = store.searchSkills(query, 5).flatMap((skillId, _) => store.findSkill(skillId))
                  if (skills.isEmpty) None
                  else {
                    logger.debug("knowledge (recall) skill fallback (query, fts) - hits={}, query='{}'", skills.size, query.take(80))
                    Some(skills)
                  }
              }
              skillHits match {
                case Some(skills) =>
                  Future.successful(InstrumentResult.stdio(
                    stdout = skills.map(skill => formatSkill(skill, maxChars)).mkString("\n\n"),
                    durationMs = System.currentTimeMillis() - t0))
                case None =>
                  // query.take(100) keeps the echoed query bounded in the error message.
                  val stderr = s"No entity documents, entities, skill titles, or skill text found matching '${query.take(100)}'."
                  Future.successful(InstrumentResult.stdio("", stderr,
                    status = InstrumentResultStatus.Error,
                    error = Some(InstrumentError("NOT_FOUND", stderr, None)),
                    durationMs = System.currentTimeMillis() - t0))
              }
          }
        }
      // Reached without a usable query when neither documentId nor entityName located a document.
      // With no entityName, every lookup below is None and the message reads "No data found for
      // entity '?'." elapsed is fixed here, before the lookups run.
      case (None, None) =>
        val elapsed = System.currentTimeMillis() - t0
        val entityNameOpt = parameters.hcursor.get[String]("entityName").toOption
        entityNameOpt.flatMap(store.findEntityByName) match {
          case Some(entity) if entity.statements.nonEmpty =>
            val stmts = entity.statements.map(st => s"${st.predicate}: ${st.value}").mkString("\n")
            Future.successful(InstrumentResult.stdio(stmts, durationMs = elapsed))
          case _ =>
            val skillFallback = entityNameOpt.flatMap(store.findSkillByName)
            skillFallback match {
              case Some(skill) =>
                logger.debug("knowledge (recall) skill fallback (entityName, exact title) - hits=1, skillId={}", skill.id)
                Future.successful(InstrumentResult.stdio(formatSkill(skill, maxChars), durationMs = elapsed))
              case None =>
                // Documents are fetched only to shape the message. Finding some here means a title
                // was given and findDocumentByTitle missed, because entityName alone would already
                // have returned the entity's first document in the first case.
                val docs = entityNameOpt.map(entityName => store.documentsForEntity(entityName, 5)).getOrElse(Nil)
                val msg =
                  if (docs.nonEmpty)
                    s"No exact match found. Entity '${entityNameOpt.getOrElse("?")}' has ${docs.size} document(s). Use a documentId from suggestions."
                  else
                    s"No data found for entity '${entityNameOpt.getOrElse("?")}'."
                Future.successful(InstrumentResult.stdio("", msg,
                  status = InstrumentResultStatus.Error,
                  error = Some(InstrumentError("NOT_FOUND", msg, None)),
                  durationMs = elapsed))
            }
        }
    }
  }

  /**
   * Uses the description when guidance is empty. Only guidance is capped, so a long description
   * passes through whole. With maxChars 100 and 250-character guidance, the result is the '[Skill]
   * name' line plus the first 100 characters.
   */
  private def formatSkill(skill: Skill, maxChars: Int): String = {
    val body =
      if (skill.guidance.isEmpty) skill.description
      else if (skill.guidance.length > maxChars) skill.guidance.take(maxChars)
      else skill.guidance
    s"[Skill] ${skill.name}\n$body"
  }

  /**
   * Used for query-based document hits. The entity name is looked up for each document and shown
   * as 'unknown' when no entity is found. Unlike renderDocument, it does not read from disk when
   * content is absent; it shows the summary instead.
   */
  private def renderEntityDocument(doc: EntityDocument, maxChars: Int): String = {
    val entityName = store.findEntity(doc.entityId).map(_.name).getOrElse("unknown")
    val body = doc.content.map(text => if (text.length > maxChars) text.take(maxChars) else text)
      .getOrElse(s"[Content unavailable] Summary: ${doc.summary}")
    s"--- ${doc.title} (entity: $entityName) ---\n$body"
  }

  /**
   * Tries stored content first, then the copy on disk. Truncation applies to whichever is found.
   * Only the summary remains when neither exists.
   */
  private def renderDocument(doc: EntityDocument, maxChars: Int, t0: Long): InstrumentResult = {
    val content = doc.content.orElse(findDocumentFile(doc)) match {
      case Some(text) if text.length > maxChars => text.take(maxChars)
      case Some(text) => text
      case None => s"[Full content no longer available]\n\nSummary: ${doc.summary}"
    }
    val elapsed = System.currentTimeMillis() - t0
    InstrumentResult.stdio(content, durationMs = elapsed)
  }

  // Falls back to the action output saved on disk for the document's source conversation.
  private def findDocumentFile(doc: EntityDocument): Option[String] =
    // Each generator short-circuits. A missing data directory, source conversation id, resolvable
    // conversation directory or saved output gives None.
    for {
      dir <- dataDir
      conversationId <- doc.sourceConversationId
      conversationDir <- ConversationDirectories.resolve(dir, conversationId)
      text <- ActionOutputStore.load(conversationDir, doc.sourceActivityId, doc.sourceActionIndex)
    } yield text

  /**
   * With both names, finds the entity's document by title. With only entityName, takes the first
   * of the entity's documents. A title without entityName is ignored.
   */
  private def findDocumentByEntity(p: Json): Option[EntityDocument] =
    (p.hcursor.get[String]("entityName").toOption, p.hcursor.get[String]("title").toOption) match {
      case (Some(eName), Some(title)) => store.findDocumentByTitle(eName, title)
      case (Some(eName), None) => store.documentsForEntity(eName, 1).headOption
      case _ => None
    }

  /**
   * Checks the query, then requires a configured retriever. The retriever is asked for as many
   * results as the larger of the two caps, and searchResult trims each list to its own cap. With
   * caps 5 and 3, it requests 5, then shows at most 5 skills and 3 antipatterns.
   */
  private def executeSearch(parameters: Json, context: InvocationContext)
                           (implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val t0 = System.currentTimeMillis()
    val query = parameters.hcursor.get[String]("query")
      .getOrElse("")
    if (query.trim.isEmpty) {
      Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = "query parameter is required for search command",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_INPUT", "query parameter is required for search command", None)),
        durationMs = System.currentTimeMillis() - t0
      ))
    } else {
      retriever match {
        case None =>
          val msg = "Search is unavailable — knowledge retriever is not configured"
          Future.successful(InstrumentResult.stdio(
            stdout = "",
            stderr = msg,
            status = InstrumentResultStatus.Error,
            error = Some(InstrumentError("SEARCH_UNAVAILABLE", msg, None)),
            durationMs = System.currentTimeMillis() - t0
          ))
        case Some(activeRetriever) =>
          activeRetriever.retrieve(RetrievalRequest(query, RetrievalOptions(),
            math.max(findSkillMaxSkills, findSkillMaxAntipatterns), Some(context.activityId)))
            .map(searchResult(t0, query, _))
            .recover { case e =>
              val durationMs = System.currentTimeMillis() - t0
              logger.debug("knowledge (search) failed (queryLength={}): {}", query.length, e.getMessage)
              logger.warn("knowledge (search) failed")
              InstrumentResult.stdio(
                stdout = "",
                stderr = s"Search failed: ${e.getMessage}",
                status = InstrumentResultStatus.Error,
                error = Some(InstrumentError("SEARCH_FAILED", e.getMessage, None)),
                durationMs = durationMs
              )
            }
      }
    }
  }

  /**
   * Each skill shows its name, description and up to 200 characters of guidance, with '...' when
   * cut. Each antipattern shows its lower-cased severity and its mitigation. The skills block
   * always emits a line (a count or the no-match message); the antipattern block is omitted when
   * empty.
   */
  private def searchResult(t0: Long, query: String, searchResult: SearchResult) = {
    val durationMs = System.currentTimeMillis() - t0
    val cappedSkills = searchResult.matchedSkills.take(findSkillMaxSkills)
    val cappedAntipatterns = searchResult.matchedAntipatterns.take(findSkillMaxAntipatterns)
    val sb = scala.collection.mutable.ListBuffer[String]()

    if (cappedSkills.nonEmpty) {
      sb += s"Found ${cappedSkills.size} skill(s):"
      cappedSkills.foreach { sm =>
        sb += s"  - ${sm.skill.name}: ${sm.skill.description}"
        if (sm.skill.guidance.nonEmpty) {
          val preview = if (sm.skill.guidance.length > 200) sm.skill.guidance.take(200) + "..." else sm.skill.guidance
          sb += s"    Guidance: $preview"
        }
      }
    } else {
      sb += "No matching skills found."
    }

    if (cappedAntipatterns.nonEmpty) {
      // The leading newline leaves a blank line between the skill and antipattern blocks after
      // mkString.
      sb += s"\nFound ${cappedAntipatterns.size} antipattern(s) to avoid:"
      cappedAntipatterns.foreach { am =>
        sb += s"  - ${am.antipattern.name} [${am.antipattern.severity.toString.toLowerCase}]: ${am.antipattern.description}"
        sb += s"    Mitigation: ${am.antipattern.mitigation}"
      }
    }

    logger.info("knowledge (search) complete - query='{}', skills={}, antipatterns={}, duration={}ms", query.take(80), cappedSkills.size, cappedAntipatterns.size, durationMs)
    InstrumentResult.stdio(sb.mkString("\n"), durationMs = durationMs)
  }

  private def executeList(parameters: Json)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val t0 = System.currentTimeMillis()
    val categoryFilter = parameters.hcursor.get[String]("category").toOption.filter(_.trim.nonEmpty)
    val limit = parameters.hcursor.get[Int]("limit").getOrElse(50)
    // A missing or non-integer limit is 50, a non-positive limit also becomes 50, and larger
    // values are clamped to 200. So 0 → 50, 30 → 30, 500 → 200.
    val cappedLimit = if (limit <= 0) 50 else math.min(limit, 200)

    logger.debug("knowledge (list) invoked - category={}, limit={}", categoryFilter.getOrElse("all"), cappedLimit)

    Future(listSkills(categoryFilter, cappedLimit, t0))
  }

  private def listSkills(categoryFilter: Option[String], limit: Int, t0: Long): InstrumentResult = {
    // The store returns one page of skills together with a total count. The header reports both,
    // e.g. "Showing 50 skill(s) of 120 total in category 'devops'".
    val (skills, total) = store.listSkills(None, categoryFilter, limit, 0)
    val categoryLabel = categoryFilter.map(c => s" in category '$c'").getOrElse("")
    val sb = scala.collection.mutable.ListBuffer[String]()
    if (skills.nonEmpty) {
      sb += s"Showing ${skills.size} skill(s) of $total total$categoryLabel"
      skills.foreach { skill =>
        sb += s"- ${skill.id} | ${skill.name} | ${skill.status} | ${skill.category}"
        if (skill.description.nonEmpty) sb += s"    ${skill.description}"
      }
    } else {
      sb += s"No skills found$categoryLabel"
    }

    val durationMs = System.currentTimeMillis() - t0
    logger.info("knowledge (list) complete - skills={}, total={}, category={}, duration={}ms", skills.size, total, categoryFilter.getOrElse("all"), durationMs)
    InstrumentResult.stdio(sb.mkString("\n"), durationMs = durationMs)
  }

  /**
   * Checks input before any LLM call: non-empty skill_text, a name when verbatim, and at least 20
   * non-blank characters after sanitizing. Entity extraction and the persistence path then run
   * concurrently. Entities are saved last, with the ids of the skills just stored, so their
   * document summary can name them.
   */
  private def executeLearn(parameters: Json, context: InvocationContext)
                          (implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val rawSkillText = InstrumentHelpers.extractTextParam(parameters, "skill_text")
    val nameOpt = parameters.hcursor.get[String]("name").toOption.filter(_.trim.nonEmpty)
    val categoryOpt = parameters.hcursor.get[String]("category").toOption.filter(_.trim.nonEmpty)
    val focusOpt = parameters.hcursor.get[String]("focus").toOption.filter(_.trim.nonEmpty)
    val verbatim = parameters.hcursor.get[Boolean]("verbatim").getOrElse(false)
    if (rawSkillText.trim.isEmpty) {
      Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = "skill_text cannot be empty",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_INPUT", "skill_text cannot be empty", None))
      ))
    } else if (verbatim && nameOpt.isEmpty) {
      val msg = "name (the exact title) is required for verbatim storage"
      Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = msg,
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_INPUT", msg, None))
      ))
    } else {
      val t0 = System.currentTimeMillis()
      // Sanitizing comes before the length check, so input that the sanitizer mostly strips fails
      // as CONTENT_TOO_SHORT even when the raw text was long. Every later step, verbatim storage
      // included, receives the sanitized text.
      val (skillText, sanitizeReport) = SkillSanitizer.sanitize(rawSkillText)

      if (skillText.trim.length < 20) {
        val msg = "Sanitized skill text is too short to form a meaningful skill"
        Future.successful(InstrumentResult.stdio(
          stdout = "",
          stderr = msg,
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("CONTENT_TOO_SHORT", msg, None)),
          durationMs = System.currentTimeMillis() - t0
        ))
      } else {
        ActivityLogger.log(context.activityId) {
          logger.debug("knowledge (learn) rendering prompts in agent language '{}'", context.agentLanguage.getOrElse("default"))
        }

        val extractionPrompt = LearnPrompts.entityExtractionPrompt(skillText, focusOpt, context.agentLanguage)

        // A failed entity extraction does not fail the learn; it continues with no entities.
        val extractionFuture =
          // The extraction future is created before persistenceFuture, so the extraction and
          // synthesis LLM calls overlap. On failure, usage is recovered through
          // FailureInfo.usageFrom, so tokens already spent are still reported.
          cognitionProvider.extractJson[EntityExtraction](extractionPrompt, ExtractionSchemas.EntityExtractionSchema)
            .recover { case e =>
              logger.warn("Entity extraction failed during knowledge (learn): {}", e.getMessage)
              (EntityExtraction(List.empty), FailureInfo.usageFrom(e))
            }

        val persistenceFuture: Future[(MergeSummary, Option[TokenUsage])] =
          // The verbatim path skips synthesis and reports no synthesis usage. Its created/replaced
          // counts and stored id are wrapped into a MergeSummary whose other counts come from the
          // empty summary. An empty stored id contributes no id.
          if (verbatim) {
            persistenceService.storeVerbatimSkill(nameOpt.get, skillText, categoryOpt, context.activityId)
              .map { case (created, replaced, storedId) =>
                val ids = if (storedId.isEmpty) List.empty else List(storedId)
                (MergeSummary(created, MergeSummary.getEmpty.merged, replaced, MergeSummary.getEmpty.skippedUserStored,
                  MergeSummary.getEmpty.droppedDeleted, MergeSummary.getEmpty.failed, ids), None)
              }
          } else {
            val synthesisPrompt = LearnPrompts.skillSynthesisPrompt(
              skillText, nameOpt, categoryOpt, focusOpt, context.agentLanguage)

            // Unlike extraction, a synthesis failure has no recover here, so it fails the whole
            // learn future. The synthesis usage travels with the merge summary.
            cognitionProvider.extractJson[CandidateSkillSet](synthesisPrompt, ExtractionSchemas.CandidateSkillSetSchema)
              .flatMap { (candidateSet, usage) =>
                persistSkills(candidateSet.skills, context.activityId).map(summary => (summary, usage))
              }
          }

        // Waiting on persistence before extraction fixes the order of results, not of work, since
        // both futures are already running. Entity persistence comes last because it needs
        // summary.ids.
        for {
          (summary, synthesisUsage) <- persistenceFuture
          (extraction, extractionUsage) <- extractionFuture
          entityCount <- persistEntities(extraction.entities, context.activityId, skillText, summary.ids)
        } yield {
          val durationMs = System.currentTimeMillis() - t0
          // Combines two optional usages. On the verbatim path, the synthesis side is always None.
          val usage = TokenUsage.combine(synthesisUsage, extractionUsage)
          // A report summarised as 'clean' gives an empty stderr. Any other summary goes to stderr
          // of an otherwise successful result.
          val sanitizationSummary = if (sanitizeReport.summary() != "clean") sanitizeReport.summary() else ""

          if (verbatim) {
            logger.debug("knowledge (learn) verbatim complete - titleLength={}, entities={}, sanitization={}, duration={}ms", nameOpt.get.length, entityCount, sanitizeReport.summary(), durationMs)
            InstrumentResult.stdio(
              stdout = s"Stored verbatim skill under title '${nameOpt.get}'. Detected $entityCount entity(ies).",
              stderr = sanitizationSummary,
              durationMs = durationMs,
              llmUsage = usage.map(_.asJson)
            )
          } else {
            logger.info("knowledge (learn) complete - created={}, merged={}, replaced={}, entities={}, sanitization={}, llmTokens={}, duration={}ms", summary.created, summary.merged, summary.replaced, entityCount, sanitizeReport.summary(), usage.map(u => s"${u.promptEvalCount}+${u.evalCount}").getOrElse("none"), durationMs)
            InstrumentResult.stdio(
              stdout = s"Created ${summary.created} skill(s), merged ${summary.merged}, replaced ${summary.replaced}. Detected $entityCount entity(ies).",
              stderr = sanitizationSummary,
              durationMs = durationMs,
              llmUsage = usage.map(_.asJson)
            )
          }
        }
      }
    }
  }

  /**
   * Removes the skill from the store first and from the index only afterwards. Success(false) is
   * reported as NOT_FOUND, and a store failure leaves the index untouched. A failed index removal
   * has no recover, so it surfaces as a failed future.
   */
  private def deleteSkill(skill: Skill, t0: Long)(implicit ec: ExecutionContext): Future[InstrumentResult] =
    store.removeSkill(skill.id) match {
      case Success(true) =>
        indexer.remove(skill.id).map { _ =>
          val durationMs = System.currentTimeMillis() - t0
          logger.info("knowledge (delete) complete - id={}, name={}, duration={}ms", skill.id, skill.name, durationMs)
          InstrumentResult.stdio(
            stdout = s"Deleted skill '${skill.name}' (${skill.id})",
            durationMs = durationMs
          )
        }
      case Success(false) =>
        Future.successful(errorResult("NOT_FOUND", s"No skill found with id '${skill.id}'.", t0))
      case Failure(e) =>
        logger.debug("knowledge (delete) failed: {}", e.getMessage)
        logger.warn("knowledge (delete) failed")
        Future.successful(errorResult("DELETE_FAILED", s"Delete failed: ${e.getMessage}", t0))
    }

  /**
   * Candidates are learned concurrently through Future.sequence. MergeSummary.fromEvents folds the
   * resulting events into the counts and ids; a single failed learnSkill fails the whole sequence.
   * Candidate fields map positionally into SkillDraft, with None as the last argument.
   */
  private def persistSkills(skills: List[CandidateSkill], activityId: String)
                           (implicit ec: ExecutionContext): Future[MergeSummary] =
    if (skills.isEmpty) {
      Future.successful(MergeSummary.getEmpty)
    } else {
      Future.sequence(skills.map { candidate =>
        persistenceService.learnSkill(
          SkillDraft(candidate.name, candidate.description, candidate.category, candidate.triggerConditions,
            candidate.keywords, candidate.guidance, candidate.requiredInstruments, None),
          activityId)
      }).map(MergeSummary.fromEvents)
    }

  // Persists the entities one after another; yields how many were handled.
  private def persistEntities(entities: List[CandidateEntity], activityId: String, skillText: String,
                              sourceSkillIds: List[String])(implicit ec: ExecutionContext): Future[Int] =
    if (entities.isEmpty) {
      Future.successful(0)
    } else {
      // Chaining with flatMap on the accumulator runs entities strictly in order, carrying (count,
      // full-text claimed). Example with three entities where the second fails: the first gives
      // (1, true) and stores the document, the second stays (1, true), and the third reaches (2,
      // true) with no document.
      entities.foldLeft(Future.successful((0, false))) { (acc, entity) =>
        acc.flatMap { (persisted, fullTextClaimed) =>
          val statements = entity.statements.map(st =>
            EntityStatement(UUID.randomUUID().toString, st.predicate, st.value, StatementSource.Extracted, None))
          // learnEntity's first result is ignored; only the returned entity id drives the document
          // step.
          persistenceService.learnEntity(entity.name, entity.entityType, entity.aliases, statements, activityId)
            .flatMap { (_, entityId) =>
              // Only one entity per learn invocation stores the full skill text as a document.
              val stored =
                // An empty entity id still counts the entity as handled but does not claim the
                // slot, so a later entity can store the document.
                if (entityId.nonEmpty && !fullTextClaimed) {
                  storeFullTextDocument(entityId, entity, skillText, activityId, sourceSkillIds)
                } else {
                  if (entityId.nonEmpty)
                    logger.debug("Skipping full-text entity document for '{}': this learn invocation already stored its single copy", entity.name)
                  Future.successful(())
                }
              stored.map(_ => (persisted + 1, fullTextClaimed || entityId.nonEmpty))
            }
            .recover { case e =>
              logger.debug("Failed to persist entity '{}': {}", entity.name, e.getMessage)
              logger.warn("Failed to persist extracted entity")
              (persisted, fullTextClaimed)
            }
        }
      }.map(_._1)
    }

  /**
   * Builds a markdown document titled 'Skill text — <entity name>'. Its summary lists up to three
   * statements plus the source skill ids. It embeds the title and summary, replaces any
   * same-titled document for that entity, then inserts and indexes the new one. The final recover
   * logs every failure and completes normally, so learn still succeeds without the document.
   */
  private def storeFullTextDocument(entityId: String, entity: CandidateEntity, skillText: String, activityId: String,
                                    sourceSkillIds: List[String])(implicit ec: ExecutionContext): Future[Unit] = {
    val docId = UUID.randomUUID().toString
    val sourceNote =
      if (sourceSkillIds.nonEmpty) s" (source skills: ${sourceSkillIds.mkString(", ")})"
      else ""
    val title = s"Skill text — ${entity.name}"
    val facts = entity.statements.take(3).map(st => s"${st.predicate}: ${st.value}").mkString("; ")
    val summary = s"${entity.name} (${entity.entityType}): $facts$sourceNote"
    // Content is capped at 32768 characters; a 40000-character text is stored as its first 32768.
    val content = if (skillText.length > 32768) skillText.take(32768) else skillText
    val doc = EntityDocument(docId, entityId, title, summary, Some(content), content.length, "text/markdown",
      "knowledge", activityId, -1, createdAt = Instant.now())
    val embeddingText = s"$title. $summary"
    // Looked up by entity name and this fixed title before embedding, so learning again for the
    // same entity replaces a found document instead of adding a second one.
    val existing = store.findDocumentByTitle(entity.name, title)
    // The copy keeps every field of doc and adds the vector and the embedding model id.
    // sourceConversationId is whatever doc got by default.
    embeddingService.embed(embeddingText, Some(title))
      .map(vector => (vector, EntityDocument(doc.id, doc.entityId, doc.title, doc.summary, doc.content, doc.sizeBytes,
        doc.contentType, doc.instrument, doc.sourceActivityId, doc.sourceActionIndex, doc.sourceConversationId,
        Some(vector), Some(embeddingService.modelId()), doc.createdAt)))
      .flatMap { case (vector, embedded) =>
        // Order is: remove the old document from the store and the index, insert the new one, then
        // index the new vector under docId.
        replaceExistingDocument(existing, entity.name, docId).flatMap { _ =>
          Future.fromTry(store.insertDocument(embedded)).flatMap { _ =>
            indexer.index(docId, RecordKind.EntityDocument, vector)
              .map(_ => logger.debug("Persisted entity document '{}' for entity {}", title, entityId))
          }
        }
      }
      .recover { case e =>
        logger.debug("Failed to persist entity document for '{}': {}", entity.name, e.getMessage)
        logger.warn("Failed to persist entity document")
      }
  }

  /**
   * Tries store removal first and drops the index entry only after it succeeds. A failed removal
   * fails this future, which the recover in storeFullTextDocument turns into log lines.
   */
  private def replaceExistingDocument(existing: Option[EntityDocument], entityName: String, docId: String)
                                     (implicit ec: ExecutionContext): Future[Unit] =
    existing match {
      case Some(old) =>
        Future.fromTry(store.entityDocs.tryRemoveDocument(old.id)).flatMap { _ =>
          indexer.remove(old.id)
            .map(_ => logger.debug("Replacing entity document for '{}' ({} -> {})", entityName, old.id, docId))
        }
      case None =>
        Future.successful(())
    }
}
