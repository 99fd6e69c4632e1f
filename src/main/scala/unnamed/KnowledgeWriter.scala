package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.time.Instant
import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}

/**
 * The write-side facade over the [[KnowledgeStore]].
 *
 * Owns the dedup-and-persist logic: converting a [[SkillCandidate]] into a persisted [[Skill]]
 * (creating, replacing an exact-title match, merging into a near-duplicate, or skipping a
 * user-stored skill), storing verbatim user skills kept word-for-word, persisting entities,
 * and the skill/entity update entry points.
 *
 * @param store               storage backend (constructor injection)
 * @param indexer             vector index over persisted embeddings (constructor injection)
 * @param embeddingService    provides the embeddings written to the store (constructor injection)
 * @param similarityThreshold minimum score for a candidate to count as a duplicate (constructor injection)
 * @param nlpService          optional NLP service used when building embedding text; may be `None`
 *
 * @constructor create a writer over a store, index, and embedding pipeline.
 */
class KnowledgeWriter(
                       store: KnowledgeStore,
                       indexer: VectorIndexer,
                       embeddingService: EmbeddingService,
                       similarityThreshold: Float,
                       nlpService: Option[NlpService]
                     ) extends LazyLogging:

  /**
   * Search the index with `vector` for records of kind `kind` and resolve the first hit scoring
   * at least `threshold` to a concrete record via `lookup`. Shared by skill deduplication and text search.
   */
  private def findBestMatch[T](vector: Vector[Float], kind: RecordKind, threshold: Float, lookup: String => Option[T])(using ExecutionContext): Future[Option[T]] =
    // Only the top 5 hits for the kind are examined, in the order the indexer returns them. The
    // first hit that reaches the threshold is resolved through lookup. If that id no longer
    // resolves, the result is None, even if a later hit would qualify.
    indexer.search(vector, Some(kind), 5)
      .map(_.filter(_.score >= threshold).headOption)
      .map(_.flatMap(hit => lookup(hit.id)))

  /**
   * Search for the best match of `kind` by `text`, returning the stored item above the configured
   * similarity threshold. An empty threshold-filtered result yields `None` (no match).
   *
   * @tparam T the item type produced by the backend-provided `lookup`
   * @param text   the free text to embed and search with
   * @param title  a title passed to the embedding service along with the text
   * @param kind   which record kind to search
   * @param lookup resolves a matched record id to the stored item
   * @return the best match above the threshold, or `None` if nothing qualifies
   */
  final def searchByText[T](text: String, title: String, kind: RecordKind, lookup: String => Option[T])(using ExecutionContext): Future[Option[T]] =
    embeddingService.embed(text, Some(title))
      .flatMap(vector => findBestMatch(vector, kind, similarityThreshold, lookup))

  /**
   * Persist a skill candidate, deduplicating against existing skills.
   *
   * An exact title match is replaced by a version bump with the candidate's content; a semantic
   * near-duplicate above `similarityThreshold` is merged; otherwise a new skill is created.
   * A user-stored skill matched either way is left untouched. `activityId` is the originating
   * activity, used only as provenance. Returns which outcome occurred.
   *
   * @param candidate the skill candidate to persist
   * @param activityId the originating activity, used for provenance
   * @return the outcome describing how the candidate was persisted
   */
  final def learnSkill(candidate: SkillCandidate, activityId: String)(using ExecutionContext): Future[PersistOutcome] =
      Future.successful(EmbeddingTextBuilder.buildText(candidate, nlpService))
        .flatMap(text => embeddingService.embed(text, Some(candidate.name)))
        .flatMap { vector =>
          // An exact title match is an update of the same skill: replace it via a version bump.
          // This runs before the similarity search so a same-named skill is updated, not duplicated.
          // A user-stored skill with the same name is replace-only and is left untouched.
          store.findSkillByName(candidate.name) match
            // User-stored skills are never overwritten by learning, even when the name matches
            // exactly.
            case Some(existing) if existing.source.sourceType == SourceTypes.User =>
              logger.debug("Skill {}: user-stored skill is replace-only; skipping synthesis learn", existing.id)
              Future.successful(PersistOutcome.SkippedUserStored(Some(existing.id)))
            case Some(existing) =>
              logger.debug("Replacing exact-title skill '{}' ({}) from activity {}", candidate.name, existing.id, activityId)
              val now = Instant.now()
              // Same id, new version. Content fields (description, triggers, keywords,
              // instruments, guidance) come from the candidate. createdAt, category, tags,
              // examples, score, status, scope and usage stats are carried over. sourceLanguage
              // falls back to the existing value when the candidate has none.
              val replaced = Skill(
                id = existing.id,
                version = existing.version + 1,
                name = candidate.name,
                description = candidate.description,
                category = existing.category,
                modelTags = existing.modelTags,
                source = SourceRefFactory.fromSource(activityId),
                createdAt = existing.createdAt,
                updatedAt = now,
                triggerConditions = candidate.triggerConditions,
                keywords = candidate.keywords,
                requiredInstruments = candidate.requiredInstruments,
                embedding = Some(vector),
                embeddingModel = Some(embeddingService.defaultModel),
                guidance = candidate.guidance,
                examples = existing.examples,
                effectivenessScore = existing.effectivenessScore,
                status = existing.status,
                supersededBy = existing.supersededBy,
                scope = existing.scope,
                usageCount = existing.usageCount,
                lastUsed = existing.lastUsed,
                sourceActivityId = Some(activityId),
                sourceLanguage = candidate.sourceLanguage.orElse(existing.sourceLanguage)
              )
              // A Failure from the store becomes a failed future, which DedupSkillRecovery turns
              // into Failed. false means the row vanished, and the index is only touched after a
              // write reports true.
              Future.fromTry(store.updateSkill(replaced)).flatMap {
                case true =>
                  indexer.index(existing.id, RecordKind.Skill, vector).map(_ => PersistOutcome.Replaced(Some(existing.id)))
                case false =>
                  logger.debug("Skill {} was deleted while an exact-title replace was in flight — dropping the replace", existing.id)
                  Future.successful(PersistOutcome.DroppedDeleted(Some(existing.id)))
              }
            case None =>
              // Similarity dedup runs only when no skill has the exact name. If the matched id has
              // been deleted from the store, findSkill yields None and a new skill is created
              // instead.
              findBestMatch(vector, RecordKind.Skill, similarityThreshold, store.findSkill).flatMap {
                // Replace-only: a user-stored near-duplicate is neither merged into nor has its
                // guidance touched. Skip persisting this candidate.
                case Some(existing) if existing.source.sourceType == SourceTypes.User =>
                  logger.debug("Skill {}: user-stored skill is replace-only; skipping synthesis merge", existing.id)
                  Future.successful(PersistOutcome.SkippedUserStored(Some(existing.id)))
                case Some(existing) =>
                  // Distinct guidance is appended after a blank line, so repeated merges keep
                  // growing it: "A" merged with "B" gives "A\n\nB". Identical guidance is left as
                  // is.
                  val mergedGuidance = if (candidate.guidance != existing.guidance) then
                    existing.guidance + "\n\n" + candidate.guidance
                  else existing.guidance
                  // Additive merge: deduplicate, preserve existing provenance including source
                  val now = Instant.now()
                  // The existing identity and provenance are kept: name, description, source and
                  // sourceActivityId. Lists grow additively. Keywords dedupe case-insensitively,
                  // so ["Scala"] plus ["scala", "sbt"] gives ["Scala", "sbt"]. Triggers and
                  // instruments dedupe by exact match. The stored embedding is the candidate's
                  // vector, not a re-embedding of the merged text.
                  val merged = Skill(
                    id = existing.id,
                    version = existing.version + 1,
                    name = existing.name,
                    description = existing.description,
                    category = existing.category,
                    modelTags = existing.modelTags,
                    source = existing.source,
                    createdAt = existing.createdAt,
                    updatedAt = now,
                    triggerConditions = (existing.triggerConditions ++ candidate.triggerConditions.filterNot(existing.triggerConditions.contains)).distinct,
                    keywords = (existing.keywords ++ candidate.keywords.filterNot(k => existing.keywords.exists(_.equalsIgnoreCase(k)))).distinct,
                    requiredInstruments = (existing.requiredInstruments ++ candidate.requiredInstruments.filterNot(existing.requiredInstruments.contains)).distinct,
                    embedding = Some(vector),
                    embeddingModel = Some(embeddingService.defaultModel),
                    guidance = mergedGuidance,
                    examples = existing.examples,
                    effectivenessScore = existing.effectivenessScore,
                    status = existing.status,
                    supersededBy = existing.supersededBy,
                    scope = existing.scope,
                    usageCount = existing.usageCount,
                    lastUsed = existing.lastUsed,
                    sourceActivityId = existing.sourceActivityId,
                    sourceLanguage = existing.sourceLanguage
                  )
                  Future.fromTry(store.updateSkill(merged)).flatMap {
                    case true =>
                      indexer.index(existing.id, RecordKind.Skill, vector).map(_ => PersistOutcome.Merged(Some(existing.id)))
                    case false =>
                      logger.debug("Skill {} was deleted while a learning merge was in flight — dropping the merge", existing.id)
                      Future.successful(PersistOutcome.DroppedDeleted(Some(existing.id)))
                  }

                case None =>
                  val now = Instant.now()
                  val skill = Skill(
                    id = UUID.randomUUID().toString,
                    version = 1,
                    name = candidate.name,
                    description = candidate.description,
                    category = candidate.category,
                    modelTags = List.empty,
                    source = SourceRefFactory.fromSource(activityId),
                    createdAt = now,
                    updatedAt = now,
                    triggerConditions = candidate.triggerConditions,
                    keywords = candidate.keywords,
                    requiredInstruments = candidate.requiredInstruments,
                    embedding = Some(vector),
                    embeddingModel = Some(embeddingService.defaultModel),
                    guidance = candidate.guidance,
                    examples = List.empty,
                    effectivenessScore = 0.7f,
                    status = SkillStatus.Active,
                    supersededBy = None,
                    usageCount = 0,
                    sourceLanguage = candidate.sourceLanguage
                  )
                  // The Boolean or value from createSkill is ignored. Only a Failure stops
                  // indexing.
                  Future.fromTry(store.createSkill(skill)).flatMap { _ =>
                    indexer.index(skill.id, RecordKind.Skill, vector).map(_ => PersistOutcome.Created(Some(skill.id)))
                  }
              }
        }.recover(new DedupSkillRecovery(candidate, logger))

  /**
   * Persist user-stored instructions as a user-kept verbatim skill. The guidance
   * (`content`) is stored exactly as provided. Re-storing the same `title` over a user-stored
   * skill replaces the existing content (version bump); otherwise a separate verbatim skill is
   * created. There is no similarity dedup against other skills.
   *
   * @param title   identity of the skill; used for exact-match replace and as `name`
   * @param content verbatim guidance to store (not rewritten)
   * @param domain  optional domain/category; defaults to a generic user label when absent/blank
   * @param source  user-provided provenance label, recorded on `sourceActivityId`
   * @return `(added, merged, skillId)` — added is 1 on create, merged is 1 on replace
   */
  final def storeVerbatimSkill(title: String, content: String, domain: Option[String], source: String)(using ExecutionContext): Future[(Int, Int, String)] =
    // A blank or whitespace-only domain is treated as absent and falls back to "user-defined".
    val category = domain.map(_.trim).filter(_.nonEmpty).getOrElse("user-defined")
    val whatItDoes = "User-stored verbatim skill: '" + title + "' is kept exactly as the user provided it."
    // The title is embedded together with the content so the vector reflects both.
    embeddingService.embed(title + ". " + content, Some(title)).flatMap { vector =>
      store.findSkillByName(title) match

        // Only guidance, source, sourceActivityId and embedding change. The name, description,
        // triggers and keywords from the first store are kept.
        case Some(existing) if existing.source.sourceType == SourceTypes.User =>
          // Re-storing refreshes the verbatim content with a version bump.
          logger.debug("Replacing user-stored verbatim skill '{}' ({}) with new content", title, existing.id)
          val now = Instant.now()
          val replaced = Skill(
            id = existing.id,
            version = existing.version + 1,
            name = existing.name,
            description = existing.description,
            category = existing.category,
            modelTags = existing.modelTags,
            source = SourceRefFactory.fromUserSource(source),
            createdAt = existing.createdAt,
            updatedAt = now,
            triggerConditions = existing.triggerConditions,
            keywords = existing.keywords,
            requiredInstruments = existing.requiredInstruments,
            embedding = Some(vector),
            embeddingModel = Some(embeddingService.defaultModel),
            guidance = content,
            examples = existing.examples,
            effectivenessScore = existing.effectivenessScore,
            status = existing.status,
            supersededBy = existing.supersededBy,
            scope = existing.scope,
            usageCount = existing.usageCount,
            lastUsed = existing.lastUsed,
            sourceActivityId = Some(source),
            sourceLanguage = existing.sourceLanguage
          )
          Future.fromTry(store.updateSkill(replaced)).flatMap {
            case true =>
              indexer.index(existing.id, RecordKind.Skill, vector).map(_ => (0, 1, existing.id))
            case false =>
              logger.debug("Skill {} was deleted while a verbatim replace was in flight — dropping the replace", existing.id)
              // Nothing was written, yet the existing id is still returned alongside zero counts.
              Future.successful((0, 0, existing.id))
          }

        // The non-user skill keeps the name, so two skills end up sharing this title.
        case Some(existing) =>
          // Name collision with a non-user skill: leave it untouched and create a new user skill.
          logger.debug("Verbatim title '{}' is already held by non-user skill {} — leaving it untouched and creating a new skill", title, existing.id)
          createVerbatimSkill(title, content, category, whatItDoes, vector, source)

        case None =>
          createVerbatimSkill(title, content, category, whatItDoes, vector, source)

    }.recover(new VerbatimSkillRecovery(title, logger))

  /** Create a brand-new user-kept verbatim skill node and index its embedding. */
  private def createVerbatimSkill(title: String, content: String, category: String, whatItDoes: String, vector: Vector[Float], source: String)(using ExecutionContext): Future[(Int, Int, String)] =
    logger.debug("Storing new verbatim skill '{}' ({} guidance chars)", title, content.length)
    val now = Instant.now()
    val skill = Skill(
      id = UUID.randomUUID().toString,
      version = 1,
      name = title,
      description = whatItDoes,
      category = category,
      modelTags = List.empty,
      source = SourceRefFactory.fromUserSource(source),
      createdAt = now,
      updatedAt = now,
      triggerConditions = List.empty,
      keywords = List.empty,
      requiredInstruments = List.empty,
      embedding = Some(vector),
      embeddingModel = Some(embeddingService.defaultModel),
      guidance = content,
      examples = List.empty,
      effectivenessScore = 0.7f,
      status = SkillStatus.Active,
      supersededBy = None,
      usageCount = 0,
      sourceActivityId = Some(source)
    )
    Future.fromTry(store.createSkill(skill)).flatMap { _ =>
      // Reports one added, zero merged.
      indexer.index(skill.id, RecordKind.Skill, vector).map(_ => (1, 0, skill.id))
    }

  /**
   * Persist one entity update: merge into an exact-name match or create a new entity,
   * then embed the resulting record and index it. All writes go through the [[KnowledgeStore]].
   * Result: `(stored, entityId)`; `stored` is 1 when the entity was created or the merge was written.
   */
  final def learnEntity(name: String, typeName: String, aliases: List[String], statements: List[EntityStatement], source: String)(using ExecutionContext): Future[(Int, String)] =
      // Check for existing — exact name match merges rather than creating a duplicate.
      Future.successful(store.findEntityByName(name)).flatMap {
        case Some(existing) =>
          // Statements count as duplicates when the predicate matches exactly and the value
          // matches case-insensitively.
          val existingKeys = existing.statements.map(s => (s.predicate, s.value.toLowerCase)).toSet
          val addedStatements = statements.filterNot(s => existingKeys.contains((s.predicate, s.value.toLowerCase)))
          val now = Instant.now()
          // On merge, typeName and source are ignored: entityType and source stay as stored.
          // Aliases dedupe case-sensitively. Statements are capped at 20 after appending, with
          // existing ones first. For example, 18 existing plus 5 new keeps only the first 2 new.
          val merged = Entity(
            id = existing.id,
            version = existing.version + 1,
            entityType = existing.entityType,
            name = existing.name,
            aliases = (existing.aliases ++ aliases).distinct,
            statements = (existing.statements ++ addedStatements).take(20),
            embedding = existing.embedding,
            embeddingModel = existing.embeddingModel,
            source = existing.source,
            scope = existing.scope,
            status = existing.status,
            supersededBy = existing.supersededBy,
            createdAt = existing.createdAt,
            updatedAt = now,
            usageCount = existing.usageCount,
            lastUsed = existing.lastUsed,
            sourceActivityId = existing.sourceActivityId,
            sourceLanguage = existing.sourceLanguage
          )
          // The embedding text is built from the merged record, so added aliases and statements
          // shape the new vector.
          for
            text <- Future.successful(EmbeddingTextBuilder.buildText(merged, store, nlpService))
            vector <- embeddingService.embed(text, Some(merged.name))
            updated = merged.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.defaultModel))
            ok <- Future.fromTry(store.updateEntity(updated))
            _ <- if ok then indexer.index(updated.id, RecordKind.Entity, vector)
                 else {
                   logger.debug("Entity {} was deleted while a learning merge was in flight — dropping the merge", existing.id)
                   Future.successful(())
                 }
          yield (if ok then 1 else 0, updated.id)
        case None =>
          val now = Instant.now()
          // An unrecognised type name falls back to Concept.
          val entityType = EntityTypes.find(typeName).getOrElse(EntityTypes.Concept)
          // The entity is created without an embedding and gets one below, before it is written.
          // That way the stored row and the index always carry the same vector.
          val entity = Entity(
            id = UUID.randomUUID().toString,
            version = 1,
            entityType = entityType,
            name = name,
            aliases = aliases.distinct,
            statements = statements.take(20),
            embedding = None,
            embeddingModel = None,
            source = SourceRefFactory.fromSource(source),
            status = SkillStatus.Active,
            createdAt = now,
            updatedAt = now,
            usageCount = 0,
            sourceLanguage = None
          )
          for
            text <- Future.successful(EmbeddingTextBuilder.buildText(entity, store, nlpService))
            vector <- embeddingService.embed(text, Some(entity.name))
            embedded = entity.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.defaultModel))
            _ <- Future.fromTry(store.createEntity(embedded))
            _ <- indexer.index(entity.id, RecordKind.Entity, vector)
          yield (1, entity.id)
      }.recover(new EntityDedupRecovery(name, logger))

  /**
   * Apply new trigger conditions, keywords, instruments, and guidance snippets to an existing skill,
   * re-embedding the result when triggers, keywords or guidance were supplied. Returns 0 if the
   * skill does not exist or was deleted before the update was written, else 1.
   */
  final def applySkillUpdate(id: String, triggers: List[String], keywords: List[String], instruments: List[String], guidanceAppend: Option[String])(using ExecutionContext): Future[Int] =
      store.findSkill(id) match
        case None =>
          logger.debug("applySkillUpdate: skill {} not found", id)
          // The warn line omits the id; the id appears only at debug level.
          logger.warn("applySkillUpdate: skill not found")
          Future.successful(0)
        case Some(skill) =>
          val now = Instant.now()
          val updated = Skill(
            id = skill.id,
            version = skill.version + 1,
            name = skill.name,
            description = skill.description,
            category = skill.category,
            modelTags = skill.modelTags,
            source = skill.source,
            createdAt = skill.createdAt,
            updatedAt = now,
            triggerConditions = (skill.triggerConditions ++ triggers.filterNot(skill.triggerConditions.contains)).distinct,
            keywords = (skill.keywords ++ keywords.filterNot(k => skill.keywords.exists(_.equalsIgnoreCase(k)))).distinct,
            requiredInstruments = (skill.requiredInstruments ++ instruments.filterNot(skill.requiredInstruments.contains)).distinct,
            embedding = skill.embedding,
            embeddingModel = skill.embeddingModel,
            guidance = guidanceAppend.map(extra => skill.guidance + "\n\n" + extra).getOrElse(skill.guidance),
            examples = skill.examples,
            effectivenessScore = skill.effectivenessScore,
            status = skill.status,
            supersededBy = skill.supersededBy,
            scope = skill.scope,
            usageCount = skill.usageCount,
            lastUsed = skill.lastUsed,
            sourceActivityId = skill.sourceActivityId,
            sourceLanguage = skill.sourceLanguage
          )
          // Only re-embed if something meaningful changed
          if guidanceAppend.isDefined || triggers.nonEmpty || keywords.nonEmpty then
            for
              vector <- embeddingService.embed(EmbeddingTextBuilder.buildText(updated, nlpService), Some(updated.name))
              embedded = updated.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.defaultModel))
              ok <- Future.fromTry(store.updateSkill(embedded))
              _ <- if ok then indexer.index(embedded.id, RecordKind.Skill, vector)
                   else {
                     logger.debug("Skill {} was deleted while a background update was in flight — dropping the update", skill.id)
                     Future.successful(())
                   }
            yield if ok then 1 else 0
          else
            Future.fromTry(store.updateSkill(updated)).map {
              case true => 1
              case false =>
                logger.debug("Skill {} was deleted while a background update was in flight — dropping the update", skill.id)
                0
            }

  /**
   * Append new aliases to an existing entity and re-embed it. Returns 0 if the entity does not
   * exist or was deleted before the update was written, else 1.
   */
  final def applyEntityUpdate(id: String, aliases: List[String])(using ExecutionContext): Future[Int] =
      store.findEntity(id) match
        case None =>
          logger.debug("applyEntityUpdate: entity {} not found", id)
          logger.warn("applyEntityUpdate: entity not found")
          Future.successful(0)
        case Some(entity) =>
          // The version is bumped and the entity re-embedded and re-indexed even when none of the
          // aliases are new.
          val updated = Entity(
            id = entity.id,
            version = entity.version + 1,
            entityType = entity.entityType,
            name = entity.name,
            aliases = (entity.aliases ++ aliases).distinct,
            statements = entity.statements,
            embedding = entity.embedding,
            embeddingModel = entity.embeddingModel,
            source = entity.source,
            scope = entity.scope,
            status = entity.status,
            supersededBy = entity.supersededBy,
            createdAt = entity.createdAt,
            updatedAt = Instant.now(),
            usageCount = entity.usageCount,
            lastUsed = entity.lastUsed,
            sourceActivityId = entity.sourceActivityId,
            sourceLanguage = entity.sourceLanguage
          )
          for
            vector <- embeddingService.embed(EmbeddingTextBuilder.buildText(updated, store, nlpService), Some(updated.name))
            embedded = updated.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.defaultModel))
            ok <- Future.fromTry(store.updateEntity(embedded))
            _ <- if ok then indexer.index(embedded.id, RecordKind.Entity, vector)
                 else {
                   logger.debug("Entity {} was deleted while a background update was in flight — dropping the update", entity.id)
                   Future.successful(())
                 }
          yield if ok then 1 else 0
