package unnamed

/**
 * Constants for offline knowledge transfer.
 */
object KnowledgeTransferConstants:
  /**
   * The types that may be transferred.
   */
  val TransferableTypes: Set[String] = Set("skill", "antipattern", "entity")

  /**
   * The event kind used for offline imports.
   */
  val ImportEventKind: String = "offline_import"

  /**
   * The trace identifier for offline knowledge transfer.
   */
  val OfflineImportTraceId: String = "offline-knowledge-transfer"
