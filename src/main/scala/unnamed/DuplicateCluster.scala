package unnamed

/**
 * Nothing here enforces that ids and names have equal length or matching order.
 */
case class DuplicateCluster(
  ids: List[String],
  names: List[String],
  knowledgeType: String,
  similarityScore: Float
)
