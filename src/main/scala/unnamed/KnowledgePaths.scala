/*
 * Serves the knowledge HTTP endpoints and their OpenAPI entries. Export and import are passed by
 * ask to the knowledge manager actor, and the import's counts are also published as a server-sent
 * event to the caller. The statements endpoint reads the entity straight from the store and adds
 * statements through a KnowledgeWriter. Each route first requires an authenticated session, and
 * `paths` describes the same three paths for the API document.
 */
package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.util.UUID
import scala.concurrent.ExecutionContext

/**
 * The knowledge base: export of skills, antipatterns and entities as a transfer bundle, import of
 * such a bundle (announced as a `knowledge_import` event), and the statements of one entity.
 */
object KnowledgePaths:
  import RouteSupport.{*, given}
  import KnowledgeTransferBundleCodec.given
  import KnowledgeTransferImportResponseCodec.given

  /**
   * Writes only predicate and value, so a statement's id and source are not sent to the client.
   */
  given Encoder[StatementSummary] = Encoder.forProduct2("predicate", "value")(s => (s.predicate, s.value))

  /**
   * Reduces stored statements to the pairs that both GET and POST on the statements path return,
   * in the entity's own order.
   */
  private def summaries(entity: Entity): List[StatementSummary] =
    entity.statements.map(s => StatementSummary(s.predicate, s.value))

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "knowledge") {
      concat(
        path("export") {
          post {
            authenticated(services) { _ =>
              body[KnowledgeExportRequest] { request =>
                // The actor builds the bundle from the store; onSuccess completes the request once
                // the ask's future succeeds.
                onSuccess(services.knowledgeManager.ask[KnowledgeTransferBundle](KnowledgeResolver.Export(request, _)))(ok(_))
              }
            }
          }
        },
        path("import") {
          post {
            authenticated(services) { session =>
              body[KnowledgeTransferBundle] { bundle =>
                // The actor stores the items one after another; the response counts imported and
                // failed items and carries one error string per failure.
                onSuccess(services.knowledgeManager.ask[KnowledgeTransferImportResponse](KnowledgeResolver.Import(bundle, _))) { response =>
                  // The event carries kind and traceId from KnowledgeTransferConstants, merged
                  // with the response's fields; on a clash deepMerge keeps the response's value.
                  val event = Json.obj(
                    "kind" -> KnowledgeTransferConstants.ImportEventKind.asJson,
                    "traceId" -> KnowledgeTransferConstants.OfflineImportTraceId.asJson
                  ).deepMerge(response.asJson)
                  // Published only when an event bus is present, and only to the caller's public
                  // key; the HTTP reply is sent either way.
                  services.sseEventBus.foreach(_.publish(session.identity.publicKey, "knowledge_import", event.noSpaces))
                  ok(response)
                }
              }
            }
          }
        },
        path("entities" / Segment / "statements") { entityId =>
          authenticated(services) { _ =>
            // The entity is looked up before the method is matched, so an unknown id gives 404 for
            // GET and POST alike.
            services.knowledgeStore.findEntity(entityId) match
              case None => error(StatusCodes.NotFound, s"No entity with id $entityId")
              case Some(entity) =>
                concat(
                  get(ok(summaries(entity))),
                  post {
                    body[StatementInput] { input =>
                      // A writer is built for each request from the shared store, index and
                      // swappable embedding service.
                      val writer = new KnowledgeWriter(services.knowledgeStore, services.knowledgeIndexer.get,
                        services.swappableEmbeddingService, 0.85f, None)
                      // Each added statement gets a fresh random id and is marked as
                      // user-provided; it is passed with the entity's name and type label.
                      val statement = EntityStatement(UUID.randomUUID().toString, input.predicate, input.value,
                        StatementSource.UserProvided, None)
                      onSuccess(writer.learnEntity(entity.name, EntityTypes.label(entity.entityType), Nil, List(statement), "user")) {
                        // Only a first result of 1 counts as stored. The reply then re-reads the
                        // entity so it lists the statements after the write, or an empty list if
                        // the entity is no longer found. Any other result gives 500.
                        case (1, _) => ok(services.knowledgeStore.findEntity(entityId).fold(Nil)(summaries))
                        case _ => error(StatusCodes.InternalServerError, s"The statement could not be stored on entity $entityId")
                      }
                    }
                  }
                )
          }
        }
      )
    }

  private val strings = ApiSpec.arraySchema(ApiSpec.stringSchema())
  /**
   * Documents only each item's knowledgeType tag; the rest of every record is left open, since
   * items are whole records of three shapes.
   */
  private val bundleSchema = ApiSpec.objectSchema(
    "format" -> ApiSpec.enumSchema(KnowledgeTransferBundleCodec.FormatName),
    "version" -> ApiSpec.integerSchema(s"Bundle version; this instance reads ${KnowledgeTransferBundleCodec.CurrentVersion}"),
    "exportedAt" -> ApiSpec.nullableSchema(ApiSpec.stringSchema("ISO-8601 time of the export")),
    "items" -> ApiSpec.arraySchema(ApiSpec.objectSchema("knowledgeType" -> ApiSpec.enumSchema("skill", "antipattern", "entity")),
      "Records without embeddings; the importing side embeds them again"))
  private val statementsSchema = ApiSpec.arraySchema(ApiSpec.objectSchema(
    "predicate" -> ApiSpec.stringSchema(), "value" -> ApiSpec.stringSchema()))
  private val entityParam = ApiSpec.pathParameter("entityId", "The entity's id", ApiSpec.stringSchema())

  /**
   * The keys repeat by hand the paths that routes builds from its prefixes, so a change to one
   * needs the same change in the other.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/knowledge/export" -> ApiSpec.postItem(ApiSpec.operation(
      "exportKnowledge", List(ApiSpec.tKnow), ApiSpec.okResponses("The knowledge bundle", bundleSchema) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Export knowledge as a transfer bundle",
      description = "Exports the stored skills, antipatterns and entities; knowledgeTypes (skill, antipattern, entity) and ids narrow the selection when given.",
      requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
        "knowledgeTypes" -> ApiSpec.nullableSchema(strings), "ids" -> ApiSpec.nullableSchema(strings)))))),
    "/api/v1/knowledge/import" -> ApiSpec.postItem(ApiSpec.operation(
      "importKnowledge", List(ApiSpec.tKnow),
      ApiSpec.okResponses("How many items were imported", ApiSpec.objectSchema(
        "imported" -> ApiSpec.integerSchema(), "failed" -> ApiSpec.integerSchema(), "errors" -> strings)) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Import a knowledge transfer bundle",
      description = "Stores each item of the bundle (an item with a stored id overwrites it), embedding and indexing it, " +
        "and sends the caller a `knowledge_import` event with the counts. A bundle of another format or version is refused with 400.",
      requestBody = Some(ApiSpec.jsonRequestBody(bundleSchema)))),
    "/api/v1/knowledge/entities/{entityId}/statements" -> ApiSpec.getAndPostItem(
      ApiSpec.operation("listEntityStatements", List(ApiSpec.tKnow),
        ApiSpec.okResponses("The entity's statements", statementsSchema) ++ ApiSpec.errors,
        params = List(entityParam), security = ApiSpec.sec, summary = "List an entity's statements"),
      ApiSpec.operation("addEntityStatement", List(ApiSpec.tKnow),
        ApiSpec.okResponses("The entity's statements after the addition", statementsSchema) ++ ApiSpec.errors,
        params = List(entityParam), security = ApiSpec.sec, summary = "Add a user-provided statement to an entity",
        description = "A statement the entity already holds (same predicate, value ignoring case) is not added twice; an entity keeps at most 20 statements.",
        requestBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
          "predicate" -> ApiSpec.stringSchema(), "value" -> ApiSpec.stringSchema())))))
  )
