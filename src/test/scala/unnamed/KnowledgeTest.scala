/*
 * Exercises the knowledge layer below the HTTP API on a fresh database per test, with
 * FakeCognition in place of the language model and a word-hash or table embedding. Kb wires a
 * temp-file ConnectionPool, the schema, the store, a vector index, a writer and a
 * KnowledgeInstrument together. Tests drive learn, search, recall, list and delete through the
 * instrument's stdout and stderr, and call KnowledgeWriter directly to control replace versus
 * merge. Export, import and dedup go through a KnowledgeResolver actor via ask. No store is shared
 * between tests, so counts such as "Showing 3 skill(s) of 3 total" are exact.
 */
package unnamed

import hefty.core.instrument.{InstrumentResult, InstrumentResultStatus, InvocationContext}
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

class KnowledgeTest:
  given ExecutionContext = ExecutionContext.global

  private class Kb(embedding: EmbeddingService = new HashEmbedding):
    val pool = new ConnectionPool(Files.createTempDirectory("kb").resolve("knowledge.db"))
    KnowledgeStore.createSchema(pool)
    val store = new KnowledgeStore(pool)
    val indexer = new VectorIndexer
    val emb: EmbeddingService = embedding
    /**
     * 0.85 is the cosine at or above which learnSkill merges into an existing skill, as
     * replaceVersusMergeThresholds traces.
     */
    val writer = new KnowledgeWriter(store, indexer, emb, 0.85f, None)
    val instrument = new KnowledgeInstrument(new FakeCognition, store, emb, indexer, None, 3, 3,
      Some(new KnowledgeRetriever(store, indexer, emb)))

    def run(params: (String, Json)*): (Boolean, String, String) =
      // Returns (succeeded, stdout, stderr); the result must carry data or .get throws.
      val r: InstrumentResult = await(instrument.invoke(Json.obj(params*), InvocationContext("act-1", "sess-1", None)))
      val c = r.data.get.hcursor
      (r.status == InstrumentResultStatus.Success, c.get[String]("stdout").getOrElse(""), c.get[String]("stderr").getOrElse(""))

    def out(params: (String, Json)*): String =
      val (ok, stdout, stderr) = run(params*)
      assertTrue(ok, stderr)
      stdout

  private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
  /**
   * The command goes first and every extra value is sent as a JSON string, so callers append
   * booleans and numbers separately.
   */
  private def cmd(c: String, more: (String, String)*): Seq[(String, Json)] = ("command" -> c.asJson) +: more.map((k, v) => k -> v.asJson)

  private val body = "Check the build log and the release notes before every production rollout of the service"
  /**
   * Two headed sections for FakeCognition; the Entity line yields the Docker entity and is kept
   * out of the Rotate logs guidance.
   */
  private val firstText =
    s"""## Deploy service
       |Run the blue green pipeline and watch the health checks after each step.
       |## Rotate logs
       |$body with logrotate nightly and keep compressed archives for thirty days.
       |Entity: Docker (Artifact) runs containers""".stripMargin

  @Test def learnCreatesReplacesMergesAndLeavesVerbatimSkillsAlone(): Unit =
    val kb = new Kb
    assertEquals("Created 2 skill(s), merged 0, replaced 0. Detected 1 entity(ies).",
      kb.out((cmd("learn", "skill_text" -> firstText))*))
    assertEquals("Stored verbatim skill under title 'Release checklist'. Detected 0 entity(ies).",
      kb.out((cmd("learn", "skill_text" -> "  Tag, build, sign, publish.  ", "name" -> "Release checklist") :+
        ("verbatim" -> Json.True))*))
    // Deploy service reuses a name, so it is replaced. Rotating logs repeats the Rotate logs body,
    // so it merges by embedding similarity. Release checklist collides with the verbatim skill and
    // counts as neither created, merged nor replaced.
    val second =
      s"""## Deploy service
         |Use the canary pipeline now.
         |## Rotating logs
         |$body with logrotate nightly and keep compressed archives for thirty days.
         |## Release checklist
         |Rewritten by synthesis.""".stripMargin
    assertEquals("Created 0 skill(s), merged 1, replaced 1. Detected 0 entity(ies).",
      kb.out((cmd("learn", "skill_text" -> second))*))
    val skills = kb.store.allSkills().map(s => s.name -> s).toMap
    // The merge kept the existing name Rotate logs, and the new heading's word shows up only in
    // its keywords.
    assertEquals(Set("Deploy service", "Rotate logs", "Release checklist"), skills.keySet)
    assertEquals("Use the canary pipeline now.", skills("Deploy service").guidance)
    assertEquals(2, skills("Deploy service").version)
    assertTrue(skills("Rotate logs").keywords.contains("rotating"))
    assertEquals("  Tag, build, sign, publish.  ", skills("Release checklist").guidance)
    assertEquals("user-defined", skills("Release checklist").category)
    // The full text was stored once, as a document of the extracted entity.
    val doc = kb.store.documentsForEntity("docker", 5).head
    assertEquals((Some(firstText), "Skill text — Docker"), (doc.content, doc.title))
    assertTrue(kb.store.findEntityByName("Docker").get.statements.exists(_.value == "containers"))
    val (ok, _, err) = kb.run((cmd("learn", "skill_text" -> "too short"))*)
    assertFalse(ok)
    assertTrue(err.contains("too short"))

  @Test def searchRecallListAndDelete(): Unit =
    val kb = new Kb
    // The category parameter applies to both extracted skills, as the devops listing below shows.
    kb.out((cmd("learn", "skill_text" -> firstText, "category" -> "devops"))*)
    kb.out((cmd("learn", "skill_text" -> "Keep the on call rota in the team wiki.", "name" -> "Rota", "category" -> "team") :+
      ("verbatim" -> Json.True))*)
    val found = kb.out((cmd("search", "query" -> "blue green pipeline health"))*)
    assertTrue(found.startsWith("Found 1 skill(s):\n  - Deploy service:"), found)
    assertTrue(kb.out((cmd("search", "query" -> "quantum chromodynamics"))*).startsWith("No matching skills found."))

    val doc = kb.store.documentsForEntity("Docker", 1).head
    assertEquals(firstText, kb.out((cmd("recall", "documentId" -> doc.id))*))
    // The test expects the numeric maxChars, the later of the two keys, to apply, so the output is
    // firstText cut to 10 characters.
    assertEquals(firstText.take(10), kb.out((cmd("recall", "entityName" -> "docker", "maxChars" -> "x") :+ ("maxChars" -> 10.asJson))*))
    // A query recall prints each matching document under a "--- title (entity: name) ---" header.
    assertTrue(kb.out((cmd("recall", "query" -> "Docker"))*).startsWith("--- Skill text — Docker (entity: Docker) ---"))
    // Rota has no entity or document, so recall finds the skill with that title and prints it as
    // "[Skill] name" followed by the guidance.
    assertEquals("[Skill] Rota\nKeep the on call rota in the team wiki.", kb.out((cmd("recall", "entityName" -> "Rota"))*))

    assertTrue(kb.out((cmd("list"))*).startsWith("Showing 3 skill(s) of 3 total"))
    val devops = kb.out((cmd("list", "category" -> "devops"))*)
    assertTrue(devops.startsWith("Showing 2 skill(s) of 2 total in category 'devops'"), devops)
    // The devops listing leaves out Rota, which was learned under category team.
    assertFalse(devops.contains("| Rota |"))

    val rota = kb.store.findSkillByName("Rota").get
    assertEquals(s"Deleted skill 'Rota' (${rota.id})", kb.out((cmd("delete", "id" -> rota.id))*))
    assertEquals(None, kb.store.findSkill(rota.id))
    // A second skill under a name another skill holds: delete by that name lists both, deletes nothing.
    kb.out((cmd("learn", "skill_text" -> "Deploy on fridays only with approval.", "name" -> "Deploy service") :+
      ("verbatim" -> Json.True))*)
    val ambiguous = kb.out((cmd("delete", "name" -> "Deploy service"))*)
    assertTrue(ambiguous.contains("ambiguous") && ambiguous.contains("Nothing was deleted"), ambiguous)
    assertEquals(2, kb.store.skills.findAllActiveByName("Deploy service").size)
    assertEquals((false, "No skill found with name 'Nope'."), { val r = kb.run((cmd("delete", "name" -> "Nope"))*); (r._1, r._3) })

  private def ask[R](system: ActorSystem[Nothing], ref: ActorRef[KnowledgeResolver.Command])(
      f: ActorRef[R] => KnowledgeResolver.Command): R =
    // ask needs an implicit Timeout and Scheduler; a reply slower than 10 seconds fails the call.
    given Timeout = 10.seconds
    given org.apache.pekko.actor.typed.Scheduler = system.scheduler
    await(ref.ask(f))

  @Test def exportedBundleImportsIntoFreshDatabase(): Unit =
    val system = ActorSystem[Nothing](Behaviors.empty, "kb-transfer")
    try
      // val source, target = new Kb evaluates new Kb once for each name, so the two stores are
      // separate databases.
      val source, target = new Kb
      source.out((cmd("learn", "skill_text" -> firstText))*)
      val exporter = system.systemActorOf(KnowledgeResolver(source.store, source.indexer, source.emb), "source")
      val bundle = ask[KnowledgeTransferBundle](system, exporter)(KnowledgeResolver.Export(KnowledgeExportRequest(), _))
      import KnowledgeTransferBundleCodec.given
      // Encoding and then decoding the bundle checks the wire codec, and the import below uses the
      // decoded copy.
      val wire = decode[KnowledgeTransferBundle](bundle.asJson.noSpaces).toOption.get
      assertEquals(3, wire.items.size) // two skills and one entity
      val importer = system.systemActorOf(KnowledgeResolver(target.store, target.indexer, target.emb), "target")
      val response = ask[KnowledgeTransferImportResponse](system, importer)(KnowledgeResolver.Import(wire, _))
      // All three items import with no failures, and the next check requires ids, names and
      // guidance to match the source exactly.
      assertEquals(KnowledgeTransferImportResponse(3, 0, Nil), response)
      assertEquals(source.store.allSkills().map(s => (s.id, s.name, s.guidance)).sortBy(_._1),
        target.store.allSkills().map(s => (s.id, s.name, s.guidance)).sortBy(_._1))
      assertTrue(target.out((cmd("search", "query" -> "logrotate archives"))*).contains("Rotate logs"))
      // An item with an unknown knowledgeType counts as one failure.
      val bad = wire.copy(items = List(Json.obj("knowledgeType" -> "recipe".asJson)))
      assertEquals(1, ask[KnowledgeTransferImportResponse](system, importer)(KnowledgeResolver.Import(bad, _)).failed)
    finally system.terminate()

  @Test def dedupProposalFindsNearIdenticalSkillsAndMergeLeavesOne(): Unit =
    val system = ActorSystem[Nothing](Behaviors.empty, "kb-dedup")
    try
      val kb = new Kb
      val text = "Restart the worker pool, drain the queue, then verify the consumer lag dashboard is green."
      // storeVerbatimSkill returns a triple whose third element is the new skill id.
      val a = await(kb.writer.storeVerbatimSkill("Queue restart", text, Some("ops"), "t"))._3
      val b = await(kb.writer.storeVerbatimSkill("Queue restarts", text + " Page the owner", Some("ops"), "t"))._3
      // An unrelated skill that must stay out of every cluster, so the proposal holds just one
      // cluster.
      await(kb.writer.storeVerbatimSkill("Lunch", "Order pizza for the team on fridays.", None, "t"))
      val resolver = system.systemActorOf(KnowledgeResolver(kb.store, kb.indexer, kb.emb), "resolver")
      val proposal = ask[DedupProposal](system, resolver)(KnowledgeResolver.ProposeDedup(_))
      assertEquals(List(Set(a, b)), proposal.clusters.map(_.ids.toSet))
      assertEquals("skill", proposal.clusters.head.knowledgeType)
      val merged = ask[Either[String, DedupMergePreview]](system, resolver)(KnowledgeResolver.Merge(List(a, b), _))
      // The merge keeps the first id and its name and deletes the second, and the survivor's
      // guidance ends with the second skill's extra words.
      assertEquals("Queue restart", merged.toOption.get.name)
      assertEquals(List("Lunch", "Queue restart"), kb.store.allSkills().map(_.name).sorted)
      assertTrue(kb.store.findSkill(a).get.guidance.endsWith("Page the owner"))
      assertTrue(ask[Either[String, DedupMergePreview]](system, resolver)(KnowledgeResolver.PreviewMerge(List(a, b), _)).isLeft)
    finally system.terminate()

  @Test def ftsQueryBuilderBlobCodecAndIndexSync(): Unit =
    // From the three cases, a hyphenated token becomes a quoted phrase and kept words become
    // prefix terms joined by OR. Words the helper drops leave only "*" when no term remains.
    assertEquals("\"reset password\" OR fast*", DocumentSqlHelpers.buildFtsQuery("how to reset-password fast"))
    assertEquals("*", DocumentSqlHelpers.buildFtsQuery("is it ok?"))
    assertEquals("\"k8s node 1\" OR fix* OR now*", DocumentSqlHelpers.buildFtsQuery("fix db on k8s-node-1 now"))
    val bytes = DocumentSqlHelpers.floatsToBytes(Vector(1.0f, -2.5f))
    assertEquals(List(0, 0, 0x80, 0x3f), bytes.take(4).toList.map(_ & 0xff)) // little-endian 1.0f
    // Two trailing bytes, too few for a float, are ignored when decoding.
    assertEquals(Vector(1.0f, -2.5f), DocumentSqlHelpers.bytesToFloats(bytes ++ Array[Byte](7, 7)))
    // The full-text index follows updates and re-saves of a skill.
    val kb = new Kb
    val id = await(kb.writer.storeVerbatimSkill("Cache", "alpha guidance", None, "t"))._3
    val skill = kb.store.findSkill(id).get
    // updateSkill must replace the full-text entry, so the old word is no longer found and the new
    // one is.
    assertTrue(kb.store.updateSkill(skill.copy(guidance = "beta guidance")).get)
    assertEquals((Nil, List(id)), (kb.store.searchSkills("alpha", 5).map(_._1), kb.store.searchSkills("beta", 5).map(_._1)))
    // createSkill with the same id re-saves the row, and the index again holds only the newest
    // guidance.
    kb.store.createSkill(skill.copy(guidance = "gamma guidance")).get
    assertEquals((Nil, List(id)), (kb.store.searchSkills("beta", 5).map(_._1), kb.store.searchSkills("gamma", 5).map(_._1)))
    // SQLite's FTS5 integrity-check errors if the index disagrees with the skills table, so any
    // stale entry left by the updates fails the test here.
    kb.pool.withConnection(_.createStatement().execute("INSERT INTO skills_fts(skills_fts, rank) VALUES('integrity-check', 1)"))
    // an index from before the keywords column is rebuilt with it at the next start
    kb.pool.withConnection { c =>
      c.createStatement().execute("DROP TABLE skills_fts")
      c.createStatement().execute("CREATE VIRTUAL TABLE skills_fts USING fts5(name, description, guidance, trigger_conditions, content='skills', content_rowid='rowid')")
    }
    // Running createSchema again on existing tables is allowed, and the search after it shows the
    // index was rebuilt from the skills rows.
    KnowledgeStore.createSchema(kb.pool)
    assertEquals(List(id), kb.store.searchSkills("gamma", 5).map(_._1))

  @Test def replaceVersusMergeThresholds(): Unit =
    // Against base (1, 0) each cosine is the x value: near 0.9 and far 0.6. Like mine against mine
    // (0, 1) is about 0.995.
    val kb = new Kb(new TableEmbedding(Map("base" -> (1, 0), "near" -> (0.9, 0.436), "far" -> (0.6, -0.8),
      "mine" -> (0, 1), "like mine" -> (0.1, 0.995))))
    def learn(name: String, guidance: String) =
      await(kb.writer.learnSkill(SkillCandidate(name, "", "c", Nil, List(name), guidance, Nil, None), "act"))
    val base = learn("base", "one").getId
    assertEquals(PersistOutcome.Merged(base), learn("near", "two")) // cosine 0.9 >= 0.85
    assertTrue(learn("far", "three").isInstanceOf[PersistOutcome.Created]) // cosine 0.6 < 0.85
    assertEquals(PersistOutcome.Replaced(base), learn("base", "four")) // same name
    assertEquals("four", kb.store.findSkill(base.get).get.guidance)
    val mine = await(kb.writer.storeVerbatimSkill("mine", "kept", None, "user"))._3
    // Learning leaves the user-stored skill untouched in both cases tested, a near vector (cosine
    // about 0.995) and the same name, and each answers SkippedUserStored with its id.
    assertEquals(PersistOutcome.SkippedUserStored(Some(mine)), learn("like mine", "x"))
    assertEquals(PersistOutcome.SkippedUserStored(Some(mine)), learn("mine", "y"))
    assertEquals("kept", kb.store.findSkill(mine).get.guidance)

  @Test def recallOrder(): Unit =
    val kb = new Kb
    await(kb.writer.learnEntity("Kafka", "Artifact", Nil,
      List(EntityStatement("s1", "is", "a broker", StatementSource.Extracted, None)), "t"))
    await(kb.writer.storeVerbatimSkill("Kafka tuning", "Increase partitions for throughput.", None, "t"))
    def recall(q: String) = kb.run((cmd("recall", "query" -> q))*)
    assertEquals("is: a broker", recall("kafka")._2) // entity statements
    assertEquals("[Skill] Kafka tuning\nIncrease partitions for throughput.", recall("Kafka tuning")._2) // exact title
    assertTrue(recall("partitions throughput")._2.startsWith("[Skill] Kafka tuning")) // skill full text
    // The failure message names every source recall searched.
    assertEquals((false, "No entity documents, entities, skill titles, or skill text found matching 'zebra'."),
      { val r = recall("zebra"); (r._1, r._3) })
    val entityId = kb.store.findEntityByName("Kafka").get.id
    kb.store.insertDocument(EntityDocument("d1", entityId, "Kafka notes", "broker notes", Some("notes body"), 10,
      "text/plain", "knowledge", "act", 0, createdAt = Instant.now())).get
    // Once the entity has a document, the same query prints the document instead of the
    // statements.
    assertEquals("--- Kafka notes (entity: Kafka) ---\nnotes body", recall("kafka")._2) // documents come first
