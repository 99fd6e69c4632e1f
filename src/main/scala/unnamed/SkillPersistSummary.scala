/*
 * Folds a list of persist outcomes into a per-kind tally and the ids they carry. MergeSummary is
 * an alias of the same type and companion, so both names build and match identical values.
 */
package unnamed

/** Counts of one learn's persist outcomes, with the ids of the skills written or left alone. */
final case class SkillPersistSummary(created: Int, merged: Int, replaced: Int, skippedUserStored: Int, droppedDeleted: Int, failed: Int, ids: List[String])

type MergeSummary = SkillPersistSummary
val MergeSummary: SkillPersistSummary.type = SkillPersistSummary

object SkillPersistSummary:
  /**
   * Shared all-zero starting point for the fold, also handed out by getEmpty.
   */
  private val empty = SkillPersistSummary(0, 0, 0, 0, 0, 0, List.empty)

  def getEmpty: SkillPersistSummary = empty

  /**
   * Each outcome adds one to exactly one counter and appends its getId.toList to ids, in list
   * order. An empty list gives back the empty summary. For example, [Created, Failed] yields
   * created 1 and failed 1.
   */
  def fromEvents(list: List[SkillPersistOutcome]): SkillPersistSummary =
    list.foldLeft(empty) { (summary, outcome) =>
      val updatedSummary = outcome match
        case _: SkillPersistOutcome.Created => summary.copy(created = summary.created + 1)
        case _: SkillPersistOutcome.Merged => summary.copy(merged = summary.merged + 1)
        case _: SkillPersistOutcome.Replaced => summary.copy(replaced = summary.replaced + 1)
        case _: SkillPersistOutcome.SkippedUserStored => summary.copy(skippedUserStored = summary.skippedUserStored + 1)
        case _: SkillPersistOutcome.DroppedDeleted => summary.copy(droppedDeleted = summary.droppedDeleted + 1)
        // Failed is matched as a single value rather than by type.
        case SkillPersistOutcome.Failed => summary.copy(failed = summary.failed + 1)
      
      // Add outcome id to the list of identifiers
      updatedSummary.copy(ids = updatedSummary.ids ++ outcome.getId.toList)
    }
