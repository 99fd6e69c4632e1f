package unnamed

import com.typesafe.scalalogging.Logger

/**
 * Recovery for [[KnowledgeWriter.learnEntity]]: a dedup-and-persist failure is logged and reported
 * as the neutral `(0, "")` (nothing added, no id) rather than raising.
 */
final class EntityDedupRecovery(name: String, logger: Logger) extends PartialFunction[Throwable, (Int, String)]:
  /**
   * Matches every throwable. The warn line omits the entity name, which is only logged at debug
   * level.
   */
  override def isDefinedAt(e: Throwable): Boolean = true
  override def apply(e: Throwable): (Int, String) =
    logger.debug("Failed to dedup-and-persist entity '{}': {}", name, e.getMessage)
    logger.warn("Failed to dedup-and-persist entity")
    (0, "")
