package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

/** @param minVectorScore vector hits below this cosine similarity are ignored */
final case class RetrievalOptions(minVectorScore: Float = 0.5f)

final case class RetrievalRequest(query: String, options: RetrievalOptions, limit: Int, activityId: Option[String])

final case class SkillMatch(skill: Skill, score: Double)
final case class AntipatternMatch(antipattern: Antipattern, score: Double)

final case class SearchResult(matchedSkills: List[SkillMatch], matchedAntipatterns: List[AntipatternMatch])

/**
 * Hybrid lookup of skills and antipatterns for a query: skills ranked by BM25 full-text search,
 * by trigger/keyword match and by vector similarity are fused by reciprocal rank; antipatterns
 * come from vector similarity. Only Active records are returned.
 */
class KnowledgeRetriever(store: KnowledgeStore, indexer: VectorIndexer, embeddingService: EmbeddingService)
  extends LazyLogging:

  def retrieve(request: RetrievalRequest)(using ExecutionContext): Future[SearchResult] =
    val fetch = math.max(request.limit, 1) * 2
    val minScore = request.options.minVectorScore
    for
      vector <- embeddingService.embed(request.query)
      skillHits <- indexer.search(vector, Some(RecordKind.Skill), fetch)
      antipatternHits <- indexer.search(vector, Some(RecordKind.Antipattern), fetch)
    yield
      val rankings = List(
        store.searchSkills(request.query, fetch).map(_._1),
        store.skills.findByTriggerKeywords(request.query, fetch),
        skillHits.filter(_.score >= minScore).map(_.id)
      )
      val skills = KnowledgeRetriever.fuse(rankings).iterator
        .flatMap((id, score) => store.findSkill(id).filter(_.status == SkillStatus.Active).map(SkillMatch(_, score)))
        .take(request.limit).toList
      val antipatterns = antipatternHits.iterator.filter(_.score >= minScore)
        .flatMap(hit => store.antipatterns.findById(hit.id).filter(_.status == SkillStatus.Active)
          .map(AntipatternMatch(_, hit.score.toDouble)))
        .take(request.limit).toList
      def log(): Unit = logger.debug("Retrieved {} skill(s), {} antipattern(s)", skills.size, antipatterns.size)
      request.activityId.fold(log())(ActivityLogger.log(_)(log()))
      SearchResult(skills, antipatterns)

object KnowledgeRetriever:
  /** Reciprocal rank fusion: each list adds 1 / (60 + rank) to an id; best total first. */
  def fuse(rankings: List[List[String]]): List[(String, Double)] =
    val scores = rankings.flatMap(_.distinct.zipWithIndex.map((id, rank) => id -> 1.0 / (60 + rank + 1)))
      .groupMapReduce(_._1)(_._2)(_ + _)
    // Stable sort: equal totals keep the order of first appearance.
    rankings.flatten.distinct.map(id => id -> scores(id)).sortBy(-_._2)
