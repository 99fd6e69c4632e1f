/*
 * Serves the dedup step of the knowledge pipeline over HTTP and describes it for the API document.
 * Every route needs an authenticated session and asks the knowledge manager actor. Proposal
 * returns clusters of near-identical records, preview returns what merging the listed ids would
 * add, and merge carries it out. Preview and merge share one request body and one reply mapping,
 * so a rejected id list yields 400 with the actor's message for both.
 */
package unnamed

import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.ExecutionContext

/** The knowledge pipeline's dedup step: clusters of near-identical records, a merge preview, the merge. */
object KnowledgePipelinePaths:
  import RouteSupport.{*, given}

  /**
   * The ids in request order; the first distinct id names the record that is kept.
   */
  final case class MergeRequest(ids: List[String])
  given Decoder[MergeRequest] = Decoder.forProduct1("ids")(MergeRequest.apply)

  /**
   * Left carries the actor's reason and becomes 400; Right is sent as the preview with 200.
   */
  private def mergeReply(answer: Either[String, DedupMergePreview]): Route =
    answer.fold(error(StatusCodes.BadRequest, _), ok(_))

  def routes(services: ServiceContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    pathPrefix("api" / "v1" / "knowledge" / "pipeline" / "dedup") {
      concat(
        path("proposal") {
          get {
            authenticated(services) { _ =>
              // The proposal is computed anew on each request from the stored embeddings.
              onSuccess(services.knowledgeManager.ask[DedupProposal](KnowledgeResolver.ProposeDedup(_)))(ok(_))
            }
          }
        },
        path("preview") {
          post {
            authenticated(services) { _ =>
              body[MergeRequest] { request =>
                // Same id checks as merge, but the actor only builds the plan and writes nothing.
                onSuccess(services.knowledgeManager.ask[Either[String, DedupMergePreview]](
                  KnowledgeResolver.PreviewMerge(request.ids, _)))(mergeReply)
              }
            }
          }
        },
        path("merge") {
          post {
            authenticated(services) { _ =>
              body[MergeRequest] { request =>
                // On success the reply describes what was added to the kept record; by then the
                // others are deleted and removed from the index.
                onSuccess(services.knowledgeManager.ask[Either[String, DedupMergePreview]](
                  KnowledgeResolver.Merge(request.ids, _)))(mergeReply)
              }
            }
          }
        }
      )
    }

  private val strings = ApiSpec.arraySchema(ApiSpec.stringSchema())
  private val previewSchema = ApiSpec.objectSchema(
    "name" -> ApiSpec.stringSchema("Name of the record that is kept"),
    "description" -> ApiSpec.stringSchema(),
    "addedKeywords" -> strings, "addedTriggerConditions" -> strings, "addedIndicators" -> strings,
    "addedAliases" -> strings, "addedStatements" -> strings)
  /**
   * Shared by preview and merge, which take the same body.
   */
  private val idsBody = Some(ApiSpec.jsonRequestBody(ApiSpec.objectSchema(
    "ids" -> ApiSpec.arraySchema(ApiSpec.stringSchema(), "Records of one kind; the first is kept"))))

  /**
   * numberSchema is a def defined further down; as a method it can be called here, whereas a val
   * declared there would still be null while this val is initialized.
   */
  val paths: Map[String, openapi.PathItem] = Map(
    "/api/v1/knowledge/pipeline/dedup/proposal" -> ApiSpec.getItem(ApiSpec.operation(
      "proposeDedup", List(ApiSpec.tPipe),
      ApiSpec.okResponses("Clusters of near-identical records", ApiSpec.objectSchema("clusters" -> ApiSpec.arraySchema(
        ApiSpec.objectSchema("ids" -> strings, "names" -> strings,
          "knowledgeType" -> ApiSpec.enumSchema("skill", "antipattern", "entity"),
          "similarityScore" -> numberSchema)))) ++ ApiSpec.unauth,
      security = ApiSpec.sec, summary = "Propose clusters of duplicate knowledge",
      description = "Groups active skills, antipatterns and entities whose embeddings are at least 0.85 alike, one kind per cluster, most alike first.")),
    "/api/v1/knowledge/pipeline/dedup/preview" -> ApiSpec.postItem(ApiSpec.operation(
      "previewDedupMerge", List(ApiSpec.tPipe), ApiSpec.okResponses("What the merge would add to the kept record", previewSchema) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Preview merging records into the first",
      description = "Nothing is written. 400 when fewer than two distinct ids are given or they are not stored records of one kind.",
      requestBody = idsBody)),
    "/api/v1/knowledge/pipeline/dedup/merge" -> ApiSpec.postItem(ApiSpec.operation(
      "mergeDuplicates", List(ApiSpec.tPipe), ApiSpec.okResponses("What the merge added to the kept record", previewSchema) ++ ApiSpec.errors,
      security = ApiSpec.sec, summary = "Merge records into the first and delete the others",
      description = "The first id is kept and takes the others' keywords, triggers, indicators, aliases and statements; the others are deleted. " +
        "400 when fewer than two distinct ids are given or they are not stored records of one kind.",
      requestBody = idsBody))
  )

  /**
   * The cluster's score is the lowest similarity among the hits that joined it.
   */
  private def numberSchema = openapi.Schema(`type` = Some("number"), description = Some("Lowest similarity between two records of the cluster"))
