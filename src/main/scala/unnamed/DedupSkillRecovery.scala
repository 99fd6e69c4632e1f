package unnamed

import com.typesafe.scalalogging.Logger

/**
 * Recovery for [[KnowledgeWriter.learnSkill]]'s dedup-and-persist pipeline: a search or write
 * failure persists nothing and is reported as [[PersistOutcome.Failed]] rather than failing the
 * returned future.
 */
final class DedupSkillRecovery(candidate: SkillCandidate, logger: Logger) extends PartialFunction[Throwable, PersistOutcome]:
  /**
   * Matches every throwable, so any failing stage ends as Failed instead of a failed future.
   */
  override def isDefinedAt(e: Throwable): Boolean = true
  override def apply(e: Throwable): PersistOutcome =
    logger.debug("Failed to dedup-and-persist skill '{}': {}", candidate.name, e.getMessage)
    PersistOutcome.Failed
