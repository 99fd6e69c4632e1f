/*
 * Serves files from a base directory for Pekko HTTP routes, choosing the content type from the
 * file extension, and also keeps a replaceable lookup for secret stores. serveFile first resolves
 * the requested subpath against the base directory and rejects any result outside it with 403.
 * Otherwise it serves that path if it is a regular file. Failing that, it searches for the bare
 * file name in the base directory and then the extra directories. It answers 404 when nothing
 * matches.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, HttpEntity, HttpResponse, MediaTypes, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.complete
import org.apache.pekko.http.scaladsl.server.RequestContext

import java.nio.file.{Files, Path}

object StaticFileServer extends LazyLogging {
  /**
   * Until registerSecrets replaces it, the lookup returns null for every key; volatile makes a
   * replacement set on one thread visible to request threads.
   */
  @volatile private var secretLookup: String => SecretStore = _ => null

  /** Registers where secrets are looked up, by key. */
  def registerSecrets(lookup: String => SecretStore): Unit = secretLookup = lookup

  /** The secret store that holds the given key. */
  def secretStore(key: String): SecretStore = secretLookup(key)

  /**
   * The extension is the text after the last dot, lowercased, so "Report.PDF" maps to
   * application/pdf; a name with no dot or an unknown extension gets application/octet-stream.
   */
  def contentTypeFor(s: String): ContentType = {
    val lastIndexOf = s.lastIndexOf('.')
    val ext = if (-1 == lastIndexOf) {
      ""
    } else {
      s.substring(lastIndexOf + 1).toLowerCase
    }
    ext match {
      case "csv" => ContentType(MediaTypes.`text/csv`, HttpCharsets.`UTF-8`)
      case "gif" => ContentType(MediaTypes.`image/gif`)
      case "htm" | "html" => ContentTypes.`text/html(UTF-8)`
      case "json" => ContentTypes.`application/json`
      case "jpeg" | "jpg" => ContentType(MediaTypes.`image/jpeg`)
      case "pdf" => ContentType(MediaTypes.`application/pdf`)
      case "png" => ContentType(MediaTypes.`image/png`)
      case "svg" => ContentType(MediaTypes.`image/svg+xml`)
      case "txt" => ContentTypes.`text/plain(UTF-8)`
      case "webp" => ContentType(MediaTypes.`image/webp`)
      case _ => ContentTypes.`application/octet-stream`
    }
  }

  def serveFile(directory: Path, subPath: String, extraDirs: Seq[Path]): RequestContext => scala.concurrent.Future[org.apache.pekko.http.scaladsl.server.RouteResult] = {

    def fileResponse(contentType: ContentType, bs: Array[Byte]): ToResponseMarshallable = {
      HttpResponse(
        status = StatusCodes.OK,
        entity = HttpEntity(contentType, bs)
      )
    }

    def pathTraversalResponse: ToResponseMarshallable = StatusCodes.Forbidden -> "Path traversal not allowed"

    def notFoundResponse: ToResponseMarshallable = {
      StatusCodes.NotFound -> s"File not found: $subPath"
    }

    // Normalizing collapses ".." segments, so "a/../../x" under /srv becomes /x, which the check
    // below rejects.
    val candidatePath = directory.resolve(subPath).normalize()

    // Path.startsWith compares whole name elements, so /srv2/x does not count as inside /srv.
    if (!candidatePath.startsWith(directory)) {
      complete(pathTraversalResponse)
    } else {
      val maybePath = if (Files.isRegularFile(candidatePath)) {
        Some(candidatePath)
      } else if (candidatePath == directory) {
        None
      } else {
        // getFileName is null for a root path, which is mapped to an empty name with nothing to
        // search for.
        val fileName = Option(candidatePath.getFileName).map(_.toString).getOrElse("")
        if (fileName.isEmpty) {
          None
        } else {
          // Fall back to looking up the bare file name in the base and extra directories
          val directories = directory +: extraDirs
          // LazyList stops at the first existing regular file, so the base directory wins, then
          // extra directories in order; a missing "img/logo.png" still matches logo.png in the
          // first directory holding it.
          directories.to(LazyList)
            .flatMap { dir =>
              val dirNormalized = dir.normalize()
              val fullPath = dirNormalized.resolve(fileName).normalize()
              if (fullPath.startsWith(dirNormalized)) Some(fullPath) else None
            }
            .find(Files.isRegularFile(_))
        }
      }

      maybePath match {
        case Some(p) =>
          logger.debug(s"Serving file for subPath '$subPath' from ${p.toAbsolutePath}")
          val contentType = contentTypeFor(p.getFileName.toString)
          // The whole file is read into memory before the response is completed.
          val bs = Files.readAllBytes(p)
          complete(fileResponse(contentType, bs))
        case None =>
          complete(notFoundResponse)
      }
    }
  }
}
