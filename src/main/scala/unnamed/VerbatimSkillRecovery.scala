package unnamed

import com.typesafe.scalalogging.Logger

/**
 * Recovery for [[KnowledgeWriter.storeVerbatimSkill]]: a verbatim-store failure (search, lookup or
 * write) yields the zero tuple `(0, 0, "")` — nothing stored — rather than raising.
 */
final class VerbatimSkillRecovery(title: String, logger: Logger) extends PartialFunction[Throwable, (Int, Int, String)]:
  /**
   * Matches every throwable, so callers get zero counts rather than a failed future. The cause is
   * logged at debug.
   */
  override def isDefinedAt(e: Throwable): Boolean = true
  override def apply(e: Throwable): (Int, Int, String) =
    logger.debug("Failed to persist verbatim skill '{}': {}", title, e.getMessage)
    (0, 0, "")
