/*
 * Drives the knowledge features end to end through one running application wired to local HTTP
 * stubs for the language model and the embedding service. Fields start in order: the stub actor
 * system, both stubs on ephemeral ports, the settings that point at them, then the app and an
 * owner token. The PER_CLASS lifecycle builds them once for all tests and lets @AfterAll stop
 * them. Tests reach the knowledge instrument through InstrumentManager or through the REST API
 * with a bearer token, and check results in knowledgeStore. Because the store is shared, several
 * assertions filter to the names and ids their own test created.
 */
package unnamed

import hefty.core.instrument.{InstrumentResultStatus, InvocationContext}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.InstrumentRequests.RunInstrumentRequest

import java.nio.file.Files
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

/** The knowledge jobs from the program's start: the knowledge instrument, export/import, dedup, statements. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KnowledgeJobsTest:
  private given stubSystem: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "knowledge-stubs")
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
  /**
   * Each stub binds an ephemeral port, and these vals must stay above settings, which reads both
   * ports during construction.
   */
  private val llmPort = await(stubs.AnthropicStub.start()).localAddress.getPort
  private val embeddingPort = await(new stubs.EmbeddingStub().start()).localAddress.getPort
  private val settings: Map[String, AnyRef] = Map(
    "hefty.cognition.provider" -> "anthropic", "hefty.cognition.base-url" -> s"http://127.0.0.1:$llmPort",
    "hefty.cognition.text-model" -> "claude-test", "hefty.cognition.api-key" -> "test-key",
    "hefty.embedding.provider" -> "ollama", "hefty.embedding.base-url" -> s"http://127.0.0.1:$embeddingPort")
  private val app = TestApp.start(settings)
  private val owner = "knowledge-owner-key"
  private val auth = signIn(app)

  @AfterAll def stop(): Unit =
    app.stop()
    stubSystem.terminate()

  private def signIn(on: TestApp.Running): (String, String) =
    // The header value is "Bearer " plus the token field of the response; a response without that
    // field throws in .get and fails the test.
    val r = on.send("POST", "/api/v1/auth/authenticate", Some(Json.obj("publicKey" -> owner.asJson).noSpaces))
    "Authorization" -> s"Bearer ${parse(r.body()).flatMap(_.hcursor.get[String]("token")).toOption.get}"

  private def post(on: TestApp.Running, path: String, body: Json): (Int, Json) =
    // eq is reference identity, so the shared app reuses the cached auth while any other instance,
    // such as the fresh import target, signs in anew on each call. A body that isn't JSON becomes
    // Json.Null.
    val r = on.send("POST", path, Some(body.noSpaces), Seq(if on eq app then auth else signIn(on)))
    (r.statusCode(), parse(r.body()).getOrElse(Json.Null))

  /** Runs the knowledge instrument through InstrumentManager as the Owner; its stdout, or fails with stderr. */
  private def knowledge(on: TestApp.Running, params: (String, Json)*): String =
    given scala.concurrent.ExecutionContext = on.system.executionContext
    val request = RunInstrumentRequest("knowledge", Json.obj(params*), InvocationContext("act-k", "sess-k", None), Set(UserRole.Owner))
    // A Left from invoke fails the test with its text; on a Right, data must be present, and
    // stderr becomes the assertion message when the status isn't Success.
    val result = await(on.services.instrumentManager.invoke(request)).fold(e => fail(e.toString), identity)
    val c = result.data.get.hcursor
    assertEquals(InstrumentResultStatus.Success, result.status, c.get[String]("stderr").getOrElse(""))
    c.get[String]("stdout").getOrElse("")

  private def learn(on: TestApp.Running, text: String): String = knowledge(on, "command" -> "learn".asJson, "skill_text" -> text.asJson)
  private def search(on: TestApp.Running, query: String): String = knowledge(on, "command" -> "search".asJson, "query" -> query.asJson)
  private def verbatim(name: String, text: String): String =
    knowledge(app, "command" -> "learn".asJson, "skill_text" -> text.asJson, "name" -> name.asJson, "verbatim" -> Json.True)

  @Test def theKnowledgeInstrumentLearnsThroughTheLlmAndSearchFindsTheSkills(): Unit =
    assertTrue(app.services.instrumentManager.get("knowledge").isDefined)
    val out = learn(app, "Grafana shows the dashboards of the cluster. Prometheus scrapes the metrics every minute.")
    assertTrue(out.startsWith("Created 2 skill(s)"), out)
    // The intersection ignores skills that other tests left in the shared store.
    assertEquals(Set("Grafana", "Prometheus"), app.services.knowledgeStore.allSkills().map(_.name).toSet.intersect(Set("Grafana", "Prometheus")))
    val found = search(app, "Prometheus scrapes metrics")
    assertTrue(found.contains("- Prometheus: Prometheus scrapes the metrics every minute."), found)

  @Test def exportedKnowledgeImportsIntoAFreshDataDir(): Unit =
    learn(app, "Terraform plans the infrastructure changes before applying them.")
    // The export is restricted to skills, which the forall check below confirms.
    val (status, bundle) = post(app, "/api/v1/knowledge/export", Json.obj("knowledgeTypes" -> List("skill").asJson))
    assertEquals(200, status)
    val items = bundle.hcursor.get[List[Json]]("items").toOption.get
    assertTrue(items.exists(_.hcursor.get[String]("name").contains("Terraform")))
    assertTrue(items.forall(_.hcursor.get[String]("knowledgeType").contains("skill")))

    // A second app on an empty temp data dir with the same stubs, so the import starts from
    // nothing.
    val fresh = TestApp.start(settings, Files.createTempDirectory("hefty-import"))
    try
      assertFalse(search(fresh, "Terraform plans infrastructure").contains("Terraform"))
      signIn(fresh)
      // The event stream is materialized before the import POST, so the import event can't be
      // emitted before a listener exists.
      val event = fresh.services.sseEventBus.get.sourceFor(owner)
        .filter(_.eventType.contains("knowledge_import")).runWith(Sink.head)(using Materializer(fresh.system))
      val (imported, response) = post(fresh, "/api/v1/knowledge/import", bundle)
      // The response must count every exported item as imported, with no failures and no errors.
      assertEquals((200, Json.obj("imported" -> items.size.asJson, "failed" -> 0.asJson, "errors" -> Json.arr())), (imported, response))
      val data = parse(await(event).data).toOption.get.hcursor
      assertEquals((Right("offline_import"), Right(items.size)), (data.get[String]("kind"), data.get[Int]("imported")))
      assertTrue(search(fresh, "Terraform plans infrastructure").contains("- Terraform: Terraform plans the infrastructure"))
      // Changing only the format field is enough for the import to refuse the bundle with 400.
      val foreign = bundle.mapObject(_.add("format", "other-bundle".asJson))
      assertEquals(400, post(fresh, "/api/v1/knowledge/import", foreign)._1)
    finally fresh.stop()

  @Test def aDedupProposalFindsNearIdenticalSkillsAndTheMergeLeavesOne(): Unit =
    val steps = "Drain the node, cordon it, then upgrade the kubelet and uncordon the node when pods are healthy."
    // Both calls use the same steps, the second with a short suffix, so near-identical text sits
    // under different names; storing verbatim keeps the language model from rewriting it.
    verbatim("Node upgrade", steps)
    verbatim("Node upgrades", steps + " Watch the pods")
    val ids = List("Node upgrade", "Node upgrades").map(n => app.services.knowledgeStore.findSkillByName(n).get.id)
    val proposal = app.get("/api/v1/knowledge/pipeline/dedup/proposal", auth)
    assertEquals(200, proposal.statusCode())
    val clusters = parse(proposal.body()).flatMap(_.hcursor.get[List[DedupCluster]]("clusters")).toOption.get
    // Only clusters touching these two ids are compared, and exactly one skill cluster holding
    // both must be among them.
    assertEquals(List(("skill", ids.toSet)), clusters.filter(_.ids.exists(ids.contains)).map(c => (c.knowledgeType, c.ids.toSet)))

    val (previewStatus, preview) = post(app, "/api/v1/knowledge/pipeline/dedup/preview", Json.obj("ids" -> ids.asJson))
    assertEquals((200, Right("Node upgrade")), (previewStatus, preview.hcursor.get[String]("name")))
    // The preview reports the surviving name, the first id's, yet both skills still exist
    // afterwards.
    assertEquals(2, ids.count(app.services.knowledgeStore.findSkill(_).isDefined))
    assertEquals(200, post(app, "/api/v1/knowledge/pipeline/dedup/merge", Json.obj("ids" -> ids.asJson))._1)
    assertEquals(List(ids.head), ids.filter(app.services.knowledgeStore.findSkill(_).isDefined))
    // After the merge only the first id remains, so merging the same pair again is refused with
    // 400.
    assertEquals(400, post(app, "/api/v1/knowledge/pipeline/dedup/merge", Json.obj("ids" -> ids.asJson))._1)

  @Test def aUserStatementJoinsTheEntityOnce(): Unit =
    learn(app, "Kafka keeps the event log of the shop.")
    val kafka = app.services.knowledgeStore.findEntityByName("Kafka").get
    val path = s"/api/v1/knowledge/entities/${kafka.id}/statements"
    val statement = Json.obj("predicate" -> "runs on".asJson, "value" -> "three brokers".asJson)
    val (status, added) = post(app, path, statement)
    assertEquals(200, status)
    // Same predicate with a value differing only in case; the listing below still holds the
    // statement once and equals the first response.
    post(app, path, statement.mapObject(_.add("value", "Three Brokers".asJson)))
    val listed = parse(app.get(path, auth).body()).toOption.get
    assertEquals(added, listed)
    assertEquals(1, listed.asArray.get.count(_ == statement))
    // The stored statement is marked UserProvided because it arrived through the API.
    assertEquals(List(StatementSource.UserProvided),
      app.services.knowledgeStore.findEntity(kafka.id).get.statements.filter(_.predicate == "runs on").map(_.source))
    // An unknown entity id answers 404.
    assertEquals(404, app.get("/api/v1/knowledge/entities/nope/statements", auth).statusCode())
