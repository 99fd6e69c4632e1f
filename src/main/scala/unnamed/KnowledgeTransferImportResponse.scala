package unnamed

/** Summary returned after importing a knowledge-transfer bundle. */
final case class KnowledgeTransferImportResponse(imported: Int, failed: Int, errors: List[String])
