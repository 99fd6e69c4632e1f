package unnamed

import java.time.Instant

/** A document attached to an entity (e.g. the full skill text a learn was given). */
final case class EntityDocument(
  id: String,
  entityId: String,
  title: String,
  summary: String,
  content: Option[String],
  sizeBytes: Long,
  contentType: String,
  instrument: String,
  sourceActivityId: String,
  sourceActionIndex: Int,
  sourceConversationId: Option[String] = None,
  embedding: Option[Vector[Float]] = None,
  embeddingModel: Option[String] = None,
  createdAt: Instant
)


final case class EntityDocumentSummary(id: String, title: String, summary: String, instrument: String, sizeBytes: Long)

