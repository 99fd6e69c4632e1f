/*
 * Runs the knowledge manager actor that exports and imports knowledge bundles and finds and merges
 * near-duplicate records. Each message is handed to one Operations instance built at setup. Export
 * and merge preview answer at once from the store, while import, dedup proposal and merge return
 * futures whose results are sent on completion. Duplicates are found by searching the vector index
 * with each record's stored embedding and joining close hits into clusters. A merge first builds a
 * plan holding a preview and a deferred commit, so preview and merge apply the same checks.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}

import java.time.Instant
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The knowledge manager actor: exports and imports knowledge bundles, proposes clusters of
 * near-duplicate records and merges a cluster into its first record.
 */
object KnowledgeResolver extends LazyLogging:

  /** One transferable knowledge record. */
  sealed trait KnowledgeNode

  /**
   * Pattern matches in storeNode and in the item codecs handle these three cases.
   */
  object KnowledgeKinds:
    final case class SkillItem(skill: Skill) extends KnowledgeNode
    final case class AntipatternItem(antipattern: Antipattern) extends KnowledgeNode
    final case class EntityItem(entity: Entity) extends KnowledgeNode

  import KnowledgeKinds.*

  sealed trait Command
  /** Replies with the selected records as a bundle. */
  final case class Export(request: KnowledgeExportRequest, replyTo: ActorRef[KnowledgeTransferBundle]) extends Command
  /** Stores the bundle's records (a record with a stored id overwrites it), embedding and indexing each. */
  final case class Import(bundle: KnowledgeTransferBundle, replyTo: ActorRef[KnowledgeTransferImportResponse]) extends Command
  /** Replies with the clusters of same-kind records whose embeddings are at least the threshold alike. */
  final case class ProposeDedup(replyTo: ActorRef[DedupProposal]) extends Command
  /** What merging the records `ids` into the first of them would add to it; nothing is written. */
  final case class PreviewMerge(ids: List[String], replyTo: ActorRef[Either[String, DedupMergePreview]]) extends Command
  /** Merges the records `ids` into the first of them and deletes the others. */
  final case class Merge(ids: List[String], replyTo: ActorRef[Either[String, DedupMergePreview]]) extends Command

  /**
   * similarityThreshold is the lowest index score that links two records in proposeDuplicates.
   */
  def apply(store: KnowledgeStore, indexer: VectorIndexer, embeddingService: EmbeddingService,
            similarityThreshold: Float = 0.85f): Behavior[Command] =
    Behaviors.setup { context =>
      // The futures below run on the actor's own dispatcher.
      given ExecutionContext = context.executionContext
      val ops = new Operations(store, indexer, embeddingService, similarityThreshold)
      Behaviors.receiveMessage { message =>
        message match
          case Export(request, replyTo) => replyTo ! ops.exportBundle(request)
          // The actor does not wait for the future; the reply goes out when it completes
          // successfully, and later messages may be handled meanwhile.
          case Import(bundle, replyTo) => ops.importBundle(bundle).foreach(replyTo ! _)
          case ProposeDedup(replyTo) => ops.proposeDuplicates().foreach(replyTo ! _)
          // Preview reuses mergePlan and never calls commit, so nothing is written.
          case PreviewMerge(ids, replyTo) => replyTo ! ops.mergePlan(ids).map(_.preview)
          case Merge(ids, replyTo) => ops.merge(ids).foreach(replyTo ! _)
        Behaviors.same
      }
    }

  /**
   * commit holds every write of the merge and runs only when called; removedIds are the records to
   * drop from the index once it has succeeded.
   */
  private final case class MergePlan(preview: DedupMergePreview, commit: () => Try[Unit], removedIds: List[String])
  /**
   * A record with an embedding, prepared for the neighbour search; knowledgeType is the string
   * shown in the proposal.
   */
  private final case class Indexed(id: String, name: String, kind: RecordKind, knowledgeType: String, vector: Vector[Float])

  private final class Operations(store: KnowledgeStore, indexer: VectorIndexer, embeddingService: EmbeddingService,
                                 threshold: Float)(using ExecutionContext):

    def exportBundle(request: KnowledgeExportRequest): KnowledgeTransferBundle =
      // Type names are trimmed and lower-cased; with none given, every transferable type is
      // exported. Example: [" Skill"] selects skills only.
      val types = request.knowledgeTypes.map(_.map(_.trim.toLowerCase).toSet)
        .getOrElse(KnowledgeTransferConstants.TransferableTypes)
      // No id list lets every record through; with a list, only those ids pass, in each selected
      // type.
      def wanted(id: String) = request.ids.forall(_.contains(id))
      val nodes: List[KnowledgeNode] =
        (if types("skill") then store.allSkills().filter(s => wanted(s.id)).map(SkillItem(_)) else Nil) ++
          (if types("antipattern") then store.antipatterns.listAll().filter(a => wanted(a.id)).map(AntipatternItem(_)) else Nil) ++
          (if types("entity") then store.entities.listAll().filter(e => wanted(e.id)).map(EntityItem(_)) else Nil)
      KnowledgeTransferBundle(KnowledgeTransferBundleCodec.FormatName, KnowledgeTransferBundleCodec.CurrentVersion,
        Some(Instant.now().toString), nodes.map(StateJsonCodec.toJson))

    def importBundle(bundle: KnowledgeTransferBundle): Future[KnowledgeTransferImportResponse] =
      // Items are handled strictly one after another: each step starts only after the previous
      // future has finished, carrying the counts forward.
      bundle.items.zipWithIndex.foldLeft(Future.successful(KnowledgeTransferImportResponse(0, 0, Nil))) {
        case (acc, (json, index)) =>
          acc.flatMap { response =>
            // Errors are prefixed with the item's zero-based position, so the third item's error
            // starts with 'item 2: '.
            def failed(error: String) = response.copy(failed = response.failed + 1, errors = response.errors :+ s"item $index: $error")
            StateJsonCodec.fromJson(json) match
              case Left(error) => Future.successful(failed(error))
              case Right(node) =>
                // A failure in embedding, writing or indexing is caught and counted; a record that
                // was written but failed to index is still counted as failed.
                storeNode(node).map(_ => response.copy(imported = response.imported + 1))
                  .recover { case e => failed(e.getMessage) }
          }
      }

    private def storeNode(node: KnowledgeNode): Future[Unit] =
      // Each stored record is tagged with the embedding service's current default model.
      val model = Some(embeddingService.defaultModel)
      node match
        case SkillItem(s) =>
          persist(s.id, RecordKind.Skill, EmbeddingTextBuilder.buildText(s, None), s.name)(v =>
            store.createSkill(s.copy(embedding = Some(v), embeddingModel = model)))
        case AntipatternItem(a) =>
          persist(a.id, RecordKind.Antipattern, EmbeddingTextBuilder.buildText(a), a.name)(v =>
            store.antipatterns.save(a.copy(embedding = Some(v), embeddingModel = model)))
        case EntityItem(e) =>
          persist(e.id, RecordKind.Entity, EmbeddingTextBuilder.buildText(e, store, None), e.name)(v =>
            store.createEntity(e.copy(embedding = Some(v), embeddingModel = model)))

    /**
     * The text is embedded first, the record is written with that vector, and it is indexed only
     * after the write succeeded; a failed write ends the future before indexing.
     */
    private def persist(id: String, kind: RecordKind, text: String, title: String)(write: Vector[Float] => Try[Unit]): Future[Unit] =
      embeddingService.embed(text, Some(title))
        .flatMap(v => Future.fromTry(write(v)).flatMap(_ => indexer.index(id, kind, v)))

    def proposeDuplicates(): Future[DedupProposal] =
      val records =
        // Only active skills take part, and records without an embedding join no cluster.
        store.allSkills().filter(_.status == SkillStatus.Active).flatMap(s => s.embedding.map(Indexed(s.id, s.name, RecordKind.Skill, "skill", _))) ++
          store.antipatterns.listAll().flatMap(a => a.embedding.map(Indexed(a.id, a.name, RecordKind.Antipattern, "antipattern", _))) ++
          store.entities.listAll().flatMap(e => e.embedding.map(Indexed(e.id, e.name, RecordKind.Entity, "entity", _)))
      // Hits whose id is not among these records, such as inactive skills, are ignored below.
      val ids = records.map(_.id).toSet
      Future.traverse(records) { r =>
        // Each record asks for its ten nearest neighbours of its own kind, keeping other ids that
        // score at least the threshold as edges (record, hit, score).
        indexer.search(r.vector, Some(r.kind), 10)
          .map(_.filter(h => h.id != r.id && h.score >= threshold && ids(h.id)).map(h => (r.id, h.id, h.score)))
      }.map { edgeLists =>
        val edges = edgeLists.flatten
        val parent = mutable.Map.empty[String, String]
        // Follows parent links until an id with no parent, or one whose parent is itself.
        def root(id: String): String = parent.get(id).filter(_ != id).map(root).getOrElse(id)
        // Links the two roots. When a and b already share a root the parent becomes itself, which
        // root treats as no parent. Example: edges A–B 0.91 and B–C 0.87 put A, B and C under one
        // root.
        edges.foreach((a, b, _) => parent(root(a)) = root(b))
        // Groups of one are dropped. Continuing the example, the cluster's score is the lowest
        // edge inside it, 0.87.
        val clusters = records.groupBy(r => root(r.id)).values.filter(_.size > 1).map { group =>
          val members = group.map(_.id).toSet
          val score = edges.collect { case (a, b, s) if members(a) && members(b) => s }.min
          DuplicateCluster(group.map(_.id), group.map(_.name), group.head.knowledgeType, score)
        }
        // Sorted by descending score, so the most alike clusters come first.
        DedupProposal(clusters.toList.sortBy(-_.similarityScore))
      }

    def merge(ids: List[String]): Future[Either[String, DedupMergePreview]] =
      mergePlan(ids) match
        case Left(error) => Future.successful(Left(error))
        case Right(plan) =>
          plan.commit() match
            case Failure(e) => Future.successful(Left(s"Merge failed: ${e.getMessage}"))
            case Success(_) =>
              logger.info("Merged {} record(s) into {}", plan.removedIds.size, ids.head)
              // Deleted records are removed from the index only after the commit succeeded; the
              // merge answers with the plan's preview.
              Future.traverse(plan.removedIds)(indexer.remove).map(_ => Right(plan.preview))

    /** The first id is kept; the others must be records of the same kind. */
    def mergePlan(ids: List[String]): Either[String, MergePlan] =
      // distinct keeps first occurrences, so ["a", "b", "a"] gives ["a", "b"] and "a" is kept.
      val distinct = ids.distinct
      // Lazy, so a kind is looked up only when the earlier checks did not match; skills are tried
      // first, then entities, then antipatterns.
      lazy val skills = distinct.flatMap(store.findSkill)
      lazy val entities = distinct.flatMap(store.findEntity)
      lazy val antipatterns = distinct.flatMap(store.antipatterns.findById)
      // A kind is accepted only if every distinct id was found in it; mixed kinds or an unknown id
      // end in Left.
      if distinct.size < 2 then Left("A merge needs at least two distinct ids")
      else if skills.size == distinct.size then Right(skillPlan(skills.head, skills.tail))
      else if entities.size == distinct.size then Right(entityPlan(entities.head, entities.tail))
      else if antipatterns.size == distinct.size then Right(antipatternPlan(antipatterns.head, antipatterns.tail))
      else Left("The ids must all name stored records of one kind")

    /** The values of `extra` not yet in `base`, compared case-insensitively, in first-seen order. */
    private def added(base: List[String], extra: List[String]): List[String] =
      // Example: base ["Scala"] and extra ["scala", "Pekko", "pekko"] give ["Pekko"].
      extra.foldLeft(List.empty[String])((acc, x) => if base.exists(_.equalsIgnoreCase(x)) || acc.exists(_.equalsIgnoreCase(x)) then acc else acc :+ x)

    private def skillPlan(keep: Skill, others: List[Skill]): MergePlan =
      val keywords = added(keep.keywords, others.flatMap(_.keywords))
      val triggers = added(keep.triggerConditions, others.flatMap(_.triggerConditions))
      // Each other guidance text is appended after a blank line unless the text built so far
      // already contains it.
      val guidance = others.map(_.guidance).foldLeft(keep.guidance)((g, o) => if g.contains(o) then g else g + "\n\n" + o)
      // The version goes up by one, new keywords and triggers are appended after the kept ones,
      // and required instruments are deduplicated by exact value.
      val merged = keep.copy(version = keep.version + 1, keywords = keep.keywords ++ keywords,
        triggerConditions = keep.triggerConditions ++ triggers,
        requiredInstruments = (keep.requiredInstruments ++ others.flatMap(_.requiredInstruments)).distinct,
        guidance = guidance, updatedAt = Instant.now())
      MergePlan(DedupMergePreview(keep.name, keep.description, keywords, triggers, Nil, Nil, Nil),
        () => store.updateSkill(merged).map(_ => others.foreach(o => store.removeSkill(o.id).get)), others.map(_.id))

    private def entityPlan(keep: Entity, others: List[Entity]): MergePlan =
      // Other records' names become aliases of the kept entity unless they match its name or an
      // alias, ignoring case.
      val aliases = added(keep.name :: keep.aliases, others.flatMap(o => o.name :: o.aliases))
      // Statements match on exact predicate and case-folded value.
      val known = keep.statements.map(s => (s.predicate, s.value.toLowerCase)).toSet
      val statements = others.flatMap(_.statements).filterNot(s => known((s.predicate, s.value.toLowerCase)))
        .distinctBy(s => (s.predicate, s.value.toLowerCase))
      val merged = keep.copy(version = keep.version + 1, aliases = keep.aliases ++ aliases,
        statements = (keep.statements ++ statements).take(20), updatedAt = Instant.now())
      // For entities the preview's description field carries the type label, and new statements
      // are shown as "predicate: value".
      MergePlan(DedupMergePreview(keep.name, EntityTypes.label(keep.entityType), Nil, Nil, Nil, aliases,
          statements.map(s => s"${s.predicate}: ${s.value}")),
        () => store.updateEntity(merged).map(_ => others.foreach { o =>
          // Documents are moved to the kept entity before the other entity is deleted.
          store.moveDocuments(o.id, keep.id).get
          store.entities.delete(o.id).get
        }), others.map(_.id))

    private def antipatternPlan(keep: Antipattern, others: List[Antipattern]): MergePlan =
      val keywords = added(keep.keywords, others.flatMap(_.keywords))
      val indicators = added(keep.indicators, others.flatMap(_.indicators))
      // Keywords and indicators are appended, and the record is written with save, which
      // overwrites the stored row with its id.
      val merged = keep.copy(keywords = keep.keywords ++ keywords, indicators = keep.indicators ++ indicators,
        updatedAt = Instant.now())
      MergePlan(DedupMergePreview(keep.name, keep.description, keywords, Nil, indicators, Nil, Nil),
        () => store.antipatterns.save(merged).map(_ => others.foreach(o => store.antipatterns.delete(o.id).get)),
        others.map(_.id))
