package unnamed

import scala.util.Try

/**
 * The knowledge base on SQLite: skills, entities with their documents, and antipatterns, behind
 * the calls the knowledge instrument, writer, retriever and resolver make.
 */
class KnowledgeStore(pool: ConnectionPool) extends DatabaseAccess:
  val skills: SkillStore = new SkillStore(pool)
  val entityDocs: EntityDocumentStore = new EntityDocumentStore(pool)
  val entities: EntityStore = new EntityStore(pool)
  val antipatterns: AntipatternStore = new AntipatternStore(pool)

  override def getPool: ConnectionPool = pool

  /** Creates the tables (idempotent); entities first, since entity documents reference them. */
  def createSchema(): Unit =
    entities.createSchema()
    skills.createSchema()
    entityDocs.createSchema()
    antipatterns.createSchema()

  // Skills
  def findSkill(id: String): Option[Skill] = skills.findById(id)
  /** The Active skill with exactly this name. */
  def findSkillByName(name: String): Option[Skill] = skills.findActiveByName(name)
  def searchSkills(query: String, limit: Int): List[(String, Double)] = skills.searchRanked(query, limit)
  def listSkills(status: Option[SkillStatus], category: Option[String], limit: Int, offset: Int): (List[Skill], Int) =
    skills.pageSkills(status, category, limit, offset)
  def allSkills(): List[Skill] = skills.pageSkills(None, None, Int.MaxValue, 0)._1
  def createSkill(skill: Skill): Try[Unit] = skills.save(skill)
  def updateSkill(skill: Skill): Try[Boolean] = skills.update(skill)
  def removeSkill(id: String): Try[Boolean] = skills.deleteById(id)

  // Entity documents
  def getDocument(id: String): Option[EntityDocument] = entityDocs.findDocument(id)
  def searchDocuments(query: String, limit: Int): List[(String, Double)] = entityDocs.searchDocuments(query, limit)
  def documentsForEntity(entityName: String, limit: Int): List[EntityDocument] =
    entityDocs.findDocumentsByEntityName(entityName, limit)
  def findDocumentByTitle(entityName: String, title: String): Option[EntityDocument] =
    entityDocs.findDocumentByEntityAndTitle(entityName, title)
  def insertDocument(doc: EntityDocument): Try[Unit] = entityDocs.saveDocument(doc)

  /** Re-points the documents of one entity at another (before the first is merged away). */
  def moveDocuments(fromEntityId: String, toEntityId: String): Try[Int] = Try(runInConnection { conn =>
    val ps = conn.prepareStatement("UPDATE entity_documents SET entity_id = ? WHERE entity_id = ?")
    try
      ps.setString(1, toEntityId)
      ps.setString(2, fromEntityId)
      ps.executeUpdate()
    finally ps.close()
  })

  // Entities
  def findEntity(id: String): Option[Entity] = entities.findById(id)
  def findEntityByName(name: String): Option[Entity] = entities.findByName(name)
  def createEntity(entity: Entity): Try[Unit] = entities.save(entity)
  def updateEntity(entity: Entity): Try[Boolean] = entities.update(entity)

  /** Every stored embedding with its record kind, to fill the vector index at start. */
  def storedVectors(): List[(String, RecordKind, Vector[Float])] =
    List(
      "skills" -> RecordKind.Skill,
      "knowledge_entities" -> RecordKind.Entity,
      "entity_documents" -> RecordKind.EntityDocument,
      "knowledge_antipatterns" -> RecordKind.Antipattern
    ).flatMap { (table, kind) =>
      runInConnection { conn =>
        val stmt = conn.createStatement()
        try
          val rs = stmt.executeQuery(s"SELECT id, embedding FROM $table WHERE embedding IS NOT NULL")
          try Iterator.continually(rs).takeWhile(_.next())
            .map(r => (r.getString("id"), kind, bytesToEmbedding(r.getBytes("embedding")))).toList
          finally rs.close()
        finally stmt.close()
      }
    }

object KnowledgeStore:
  /** Creates the knowledge tables on the pool's database; call once at start. */
  def createSchema(pool: ConnectionPool): Unit = new KnowledgeStore(pool).createSchema()
