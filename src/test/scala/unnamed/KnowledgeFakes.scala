/*
 * Replaces the language model and embedding model in knowledge tests so that learning, merging and
 * search run offline. FakeCognition answers only extractJson: it builds skill or entity JSON from
 * the marked prompt text and decodes it with the caller's Decoder, and its other methods throw.
 * The two embeddings override only embedBatch. One gives texts with the same words the same
 * vector, and the other fixes exact 2-d vectors so that cosines are exact.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import io.circe.{Decoder, Json}
import io.circe.syntax.*
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.{ExecutionContext, Future}

/**
 * Test fake of the LLM behind CognitionProvider: answers extractJson from the text between the
 * prompt's <<<TEXT / TEXT>>> lines. Skills: one per "## Heading" section (description = first body
 * line, guidance = body). Entities: one per line "Entity: Name (Type) predicate value".
 */
class FakeCognition extends CognitionProvider:
  private def unsupported = throw new UnsupportedOperationException("not used by knowledge")
  override def reasonStreaming(context: ReasoningContext, history: List[ExecutedAction], userRoles: Set[UserRole],
      limit: Option[Int])(using ec: ExecutionContext): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) = unsupported
  override def complete(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole],
      temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] = unsupported

  override def extractJson[T](text: String, schema: String, userRoles: Set[UserRole], limit: Option[Int],
      timeout: Option[Int])(implicit decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[TokenUsage])] =
    // 8 is the length of the opening marker, so parsing starts on the line after it and stops at
    // the last closing marker.
    val body = text.substring(text.indexOf("<<<TEXT\n") + 8, text.lastIndexOf("\nTEXT>>>"))
    val category = "Category for every skill: (.+)".r.findFirstMatchIn(text).map(_.group(1)).getOrElse("general")
    val json =
      if schema.contains("\"entities\"") then
        val entity = """Entity: (\S+) \((\w+)\) (\w+) (.+)""".r
        // "Entity: Docker (Artifact) runs containers" gives name Docker, type Artifact and one
        // statement, runs → containers; lines that don't match are skipped.
        Json.obj("entities" -> body.linesIterator.collect { case entity(n, t, p, v) =>
          Json.obj("name" -> n.asJson, "entityType" -> t.asJson,
            "statements" -> Json.arr(Json.obj("predicate" -> p.asJson, "value" -> v.asJson)))
        }.toList.asJson)
      else
        // Dropping the first split piece discards any text before the first heading, and a body
        // with no heading gives no skills.
        Json.obj("skills" -> body.split("(?m)^## ").toList.drop(1).map { section =>
          val lines = section.linesIterator.toList
          val guidance = lines.tail.filterNot(_.startsWith("Entity:")).mkString("\n").trim
          // For "## Rotating logs" the keywords are ["rotating", "logs"]; the description is the
          // next line, or empty when there is none.
          Json.obj("name" -> lines.head.trim.asJson, "description" -> lines.tail.headOption.getOrElse("").asJson,
            "category" -> category.asJson, "keywords" -> lines.head.toLowerCase.split(" ").toList.asJson,
            "guidance" -> guidance.asJson)
        }.asJson)
    Future.fromTry(json.as[T].toTry).map(t => (t, Some(TokenUsage(text.length / 4, 20, 1))))

/** Test fake embedding: a bag of lower-cased words hashed into 128 dimensions. */
class HashEmbedding extends EmbeddingService("hash-words", EmbeddingConfig(), Some(128)):
  override protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
    Future.successful(texts.map { t =>
      // Case and punctuation are dropped before hashing, and floorMod keeps negative hash codes
      // inside 0..127.
      val v = Array.fill(128)(0.0)
      "[a-z0-9]+".r.findAllIn(t.toLowerCase).foreach(w => v(Math.floorMod(w.hashCode, 128)) += 1)
      v.toVector
    })

/** Test fake embedding with fixed 2-d vectors, chosen by the text before its first '.'. */
class TableEmbedding(table: Map[String, (Double, Double)]) extends EmbeddingService("table", EmbeddingConfig(), Some(2)):
  override protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
    // Map.apply throws for a prefix missing from the table, so every embedded text's prefix must
    // be listed.
    Future.successful(texts.map { t => val (x, y) = table(t.takeWhile(_ != '.')); Vector(x, y) })
