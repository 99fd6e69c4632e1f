/*
 * Talks to the plugin marketplace over HTTP using blocking HttpURLConnection calls, each wrapped
 * in a Future on the given execution context. Every request joins a path onto the base URL and
 * sends the X-API-Key header only when the key is non-empty. A catalog that cannot be parsed
 * becomes an empty catalog, and any failure in a detail fetch becomes None, but an HTTP error in
 * fetchCatalog or downloadPlugin fails the Future. checkUpdates builds on fetchCatalog, and the
 * install and uninstall reports log failures at debug level and swallow them.
 */
package hefty.core.instrument.plugin

import com.typesafe.scalalogging.LazyLogging

import java.net.{HttpURLConnection, URI}
import java.nio.file.{Files, Path}
import scala.concurrent.{ExecutionContext, Future}
import io.circe.*
import io.circe.parser.*

class PluginMarketplaceClient(
  url: String,
  apiKey: String
)(using ec: ExecutionContext) extends LazyLogging:

  private val baseUrl = url.stripSuffix("/")
  /**
   * These timeouts are in milliseconds and shared by every request: 10 seconds to connect and 60
   * seconds to read.
   */
  private val connectTimeout = 10000
  private val readTimeout = 60000

  def fetchCatalog(search: Option[String] = None, category: Option[String] = None): Future[MarketplaceCatalog] =
    Future {
      // Each filter that is present becomes a URL-encoded pair; for example, search "a b" with no
      // category gives "?search=a+b", and no filters gives an empty query.
      val params = List(
        search.map(s => s"search=${java.net.URLEncoder.encode(s, "UTF-8")}"),
        category.map(c => s"category=${java.net.URLEncoder.encode(c, "UTF-8")}")
      ).flatten
      val query = if params.nonEmpty then s"?${params.mkString("&")}" else ""
      val body = httpGet(s"$baseUrl/api/agent/plugins$query")
      // Only a body that cannot be parsed becomes an empty catalog; a non-200 status throws in
      // httpGet and fails the returned Future.
      decode[MarketplaceCatalog](body) match
        case Right(catalog) => catalog
        case Left(e) =>
          logger.warn(s"Failed to parse catalog response: ${e.getMessage}")
          MarketplaceCatalog(List.empty, 0)
    }

  def getPluginDetail(pluginId: String): Future[Option[MarketplacePluginDetail]] =
    Future {
      // Any failure, including a non-200 status or a body that does not decode, becomes None;
      // every exception except FileNotFoundException is also logged.
      try
        val body = httpGet(s"$baseUrl/api/plugins/$pluginId")
        decode[MarketplacePluginDetail](body).toOption
      catch
        case _: java.io.FileNotFoundException => None
        case e: Exception =>
          logger.warn(s"Failed to fetch plugin detail for $pluginId: ${e.getMessage}")
          None
    }

  def downloadPlugin(pluginId: String, version: String, path: Path, expectedSha256: Option[String] = None): Future[Path] =
    Future {
      // The directory is created before the path check and the download, so Files.write below
      // always has an existing parent.
      Files.createDirectories(path)
      val downloadUrl = s"$baseUrl/api/plugins/$pluginId/download/$version"
      val target = path.resolve(s"hefty-plugin-$pluginId-$version.jar")
      val baseDir = path.toAbsolutePath.normalize()
      // Normalizing both absolute paths rejects ids or versions whose separators and ".." segments
      // would place the jar outside the directory, and this happens before any network call.
      if !target.toAbsolutePath.normalize().startsWith(baseDir) then
        throw new IllegalArgumentException(
          s"Plugin artifact path for $pluginId v$version resolves outside $path"
        )

      logger.info(s"Downloading plugin $pluginId v$version from $downloadUrl")

      val connection = URI.create(downloadUrl).toURL.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("GET")
      connection.setConnectTimeout(connectTimeout)
      connection.setReadTimeout(readTimeout)
      if apiKey.nonEmpty then connection.setRequestProperty("X-API-Key", apiKey)

      try
        val responseCode = connection.getResponseCode
        if responseCode != 200 then
          throw new RuntimeException(s"Download failed with HTTP $responseCode")

        // The whole artifact is buffered in memory so it can be hashed before anything is written
        // to disk.
        val bytes = connection.getInputStream.readAllBytes()

        // With no expected hash the bytes are written unchecked. The comparison is exact string
        // equality against lowercase hex, so an expected hash in uppercase would not match.
        expectedSha256.foreach { expected =>
          val actual = sha256Hex(bytes)
          if actual != expected then
            throw new RuntimeException(
              s"Checksum mismatch for $pluginId v$version: expected $expected, got $actual"
            )
        }

        // Files.write creates the file or truncates an existing one, so a jar with the same id and
        // version is replaced.
        Files.write(target, bytes)
        logger.info(s"Downloaded plugin $pluginId v$version (${bytes.length} bytes) to $target")
        target
      finally
        connection.disconnect()
    }

  def checkUpdates(installed: List[PluginInfo]): Future[List[MarketplaceUpdate]] =
    // If the catalog fetch fails with an HTTP error, this Future fails too. If the catalog cannot
    // be parsed, it is empty and no updates are returned.
    fetchCatalog().map { catalog =>
      // One catalog entry per plugin id; the first one listed wins
      val catalogMap = catalog.plugins.groupBy(_.pluginId).view.mapValues(_.head).toMap
      installed.flatMap { info =>
        catalogMap.get(info.manifest.id).flatMap { entry =>
          entry.latestVersion match
            // Only a latest version that SemVer.compare ranks strictly higher produces an update.
            // An equal or older version, a missing latestVersion, or an installed id absent from
            // the catalog produces none.
            case Some(v) if SemVer.compare(v.version, info.manifest.version) > 0 =>
              Some(MarketplaceUpdate(
                pluginId = info.manifest.id,
                currentVersion = info.manifest.version,
                availableVersion = v.version,
                artifactSha256 = v.artifactSha256,
                artifactSize = v.artifactSize
              ))
            case _ => None
        }
      }
    }

  def reportInstall(agentId: String, pluginId: String, version: String): Future[Unit] =
    Future {
      try
        // Any Exception, including a non-2xx status from httpPost, is logged at debug level and
        // swallowed, so reporting never fails the caller's flow for those errors.
        val body = Json.obj(
          "agentId" -> Json.fromString(agentId),
          "version" -> Json.fromString(version)
        ).noSpaces
        httpPost(s"$baseUrl/api/plugins/$pluginId/install", body)
      catch
        case e: Exception =>
          logger.debug(s"Failed to report install to platform: ${e.getMessage}")
    }

  def reportUninstall(agentId: String, pluginId: String): Future[Unit] =
    Future {
      try
        // Only exceptions, such as connection failures, are caught and logged; the status code is
        // not checked in httpDelete.
        httpDelete(s"$baseUrl/api/plugins/$pluginId/install/$agentId")
      catch
        case e: Exception =>
          logger.debug(s"Failed to report uninstall to platform: ${e.getMessage}")
    }

  private def httpGet(url: String): String =
    val connection = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("GET")
    connection.setConnectTimeout(connectTimeout)
    connection.setReadTimeout(readTimeout)
    connection.setRequestProperty("Accept", "application/json")
    if apiKey.nonEmpty then connection.setRequestProperty("X-API-Key", apiKey)

    try
      // Only exactly 200 is accepted here, so other 2xx codes such as 204 also throw.
      val responseCode = connection.getResponseCode
      if responseCode != 200 then
        throw new RuntimeException(s"HTTP $responseCode from $url")
      new String(connection.getInputStream.readAllBytes(), "UTF-8")
    finally
      connection.disconnect()

  private def httpPost(url: String, body: String): String =
    val connection = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setConnectTimeout(connectTimeout)
    connection.setReadTimeout(readTimeout)
    connection.setRequestProperty("Content-Type", "application/json")
    if apiKey.nonEmpty then connection.setRequestProperty("X-API-Key", apiKey)

    try
      // The body is written and flushed before getResponseCode sends the request. Unlike httpGet,
      // any status from 200 to 299 is accepted.
      connection.getOutputStream.write(body.getBytes("UTF-8"))
      connection.getOutputStream.flush()
      val responseCode = connection.getResponseCode
      if responseCode < 200 || responseCode >= 300 then
        throw new RuntimeException(s"HTTP $responseCode from $url")
      new String(connection.getInputStream.readAllBytes(), "UTF-8")
    finally
      connection.disconnect()

  private def httpDelete(url: String): Unit =
    val connection = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("DELETE")
    connection.setConnectTimeout(connectTimeout)
    connection.setReadTimeout(readTimeout)
    if apiKey.nonEmpty then connection.setRequestProperty("X-API-Key", apiKey)

    try
      // Reading the response code makes the request actually go out; the value is discarded, so
      // any status counts as done.
      connection.getResponseCode
    finally
      connection.disconnect()

  private def sha256Hex(bytes: Array[Byte]): String =
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    // Each byte becomes two lowercase hex digits, with negative bytes formatted as their unsigned
    // value, giving a 64-character string for SHA-256.
    digest.digest(bytes).map(b => f"$b%02x").mkString

// Reads the optional "localizations" object; a missing or null one becomes an empty map
private[plugin] def localizationsOrEmpty[V: Decoder](
  cursor: HCursor
): Decoder.Result[Map[String, V]] =
  // Entries that are present but fail to decode as V make the result a Left instead of an empty
  // map.
  cursor.get[Option[Map[String, V]]]("localizations").map(_.getOrElse(Map.empty))
