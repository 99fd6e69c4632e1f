// Stand-in for the plugin marketplace of the Platform, for tests and tries. It binds 127.0.0.1 on a
// free port (or the port given) and serves the five endpoints PluginMarketplaceClient calls from a
// folder of plugin jars, read afresh on each request: the catalog (search, category) and the details
// are built from each jar's META-INF/hefty-plugin.json, a download returns the jar's bytes (the
// details carry their real SHA-256; a download marked `damaged` arrives with a byte flipped), and
// install reports are kept as records (agentId -> version).
// Start: stubs.MarketplaceStub <jarFolder> [port]; point the program at it with hefty.platform.url.
package stubs

import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import io.circe.Json
import io.circe.parser.parse

import java.net.{ InetSocketAddress, URLDecoder }
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{ Files, Path }
import java.security.MessageDigest
import java.util.jar.JarFile
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*
import scala.util.{ Try, Using }

/**
 * Each request to the two routes rescans the jar folder: jars that fail to open or lack the
 * manifest are skipped, and versions of one plugin id are ordered newest first by their numeric
 * core, with parts that are not numbers counting as 0 and a release ranking above a pre-release of
 * the same core. The catalog and details read the newest version, and downloads look up the exact
 * version. `installs` and `damaged` are the only state kept between requests; tests can change
 * them while the server runs. The server starts at the end of construction, after both contexts
 * are registered.
 */
final class MarketplaceStub private (folder: Path, server: HttpServer):
  /** (pluginId, agentId) -> version, from POST .../install; DELETE .../install/{agentId} removes it. */
  val installs: TrieMap[(String, String), String] = TrieMap.empty
  /** (pluginId, version) whose downloads arrive damaged (last byte flipped), as a broken transfer would. */
  val damaged: TrieMap[(String, String), Unit] = TrieMap.empty

  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}"
  def stop(): Unit = server.stop(0)

  private case class Artifact(manifest: Json, bytes: Array[Byte], publishedAt: String):
    def str(key: String) = manifest.hcursor.get[String](key).toOption
    def id: String = str("id").getOrElse("")
    def version: String = str("version").getOrElse("0.0.0")
    def sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).map(b => f"$b%02x").mkString
    def summary: Json = Json.obj(
      "version" -> Json.fromString(version),
      "minHeftyVersion" -> str("minHeftyVersion").fold(Json.Null)(Json.fromString),
      "platforms" -> manifest.hcursor.downField("platforms").focus.getOrElse(Json.arr(Json.fromString("All"))),
      "isolationMode" -> Json.fromString(str("isolationMode").getOrElse("ClassLoaderIsolated")),
      "artifactSize" -> Json.fromLong(bytes.length.toLong),
      "artifactSha256" -> Json.fromString(sha256),
      "publishedAt" -> Json.fromString(publishedAt))
    def detail: Json = summary.deepMerge(Json.obj(
      "id" -> Json.fromString(s"$id@$version"), "pluginId" -> Json.fromString(id),
      "dependencies" -> manifest.hcursor.downField("dependencies").focus.getOrElse(Json.arr())))
    def entry(installCount: Int): Json = Json.obj(
      "pluginId" -> Json.fromString(id),
      "name" -> Json.fromString(str("name").getOrElse(id)),
      "description" -> Json.fromString(str("description").getOrElse("")),
      "author" -> Json.fromString(str("author").getOrElse("")),
      "category" -> Json.fromString(str("category").getOrElse("general")),
      "latestVersion" -> summary,
      "installCount" -> Json.fromInt(installCount),
      "externalService" -> manifest.hcursor.downField("externalService").focus.getOrElse(Json.Null),
      "availableForPlans" -> manifest.hcursor.downField("availableForPlans").focus.getOrElse(Json.Null))

  private def artifacts(): List[Artifact] =
    Using.resource(Files.list(folder))(_.iterator.asScala.toList)
      .filter(_.toString.endsWith(".jar"))
      .flatMap { jar =>
        Try(Using.resource(JarFile(jar.toFile)) { jf =>
          Option(jf.getEntry("META-INF/hefty-plugin.json"))
            .flatMap(e => parse(String(jf.getInputStream(e).readAllBytes(), UTF_8)).toOption)
        }).toOption.flatten.map(m => Artifact(m, Files.readAllBytes(jar), Files.getLastModifiedTime(jar).toInstant.toString))
      }

  private def versionKey(v: String): (List[Int], Boolean) =
    val (core, pre) = v.takeWhile(_ != '+').span(_ != '-')
    (core.split('.').toList.map(p => p.toIntOption.getOrElse(0)).padTo(3, 0), pre.isEmpty)

  private given Ordering[(List[Int], Boolean)] = (a, b) =>
    a._1.zip(b._1).map((x, y) => x.compare(y)).find(_ != 0).getOrElse(a._2.compare(b._2))

  private def latestPerPlugin(): List[(Artifact, List[Artifact])] =
    artifacts().groupBy(_.id).values.toList.sortBy(_.head.id).map { versions =>
      val sorted = versions.sortBy(a => versionKey(a.version)).reverse
      (sorted.head, sorted)
    }

  private def installCount(id: String) = installs.keys.count(_._1 == id)

  private def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split('&')).flatMap { kv =>
      kv.split("=", 2) match
        case Array(k, v) => Some(k -> URLDecoder.decode(v, UTF_8))
        case _ => None
    }.toMap

  private def reply(exchange: HttpExchange, status: Int, body: Array[Byte], contentType: String): Unit =
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if body.isEmpty then -1 else body.length.toLong)
    if body.nonEmpty then exchange.getResponseBody.write(body)
    exchange.close()

  private def json(exchange: HttpExchange, status: Int, body: Json): Unit =
    reply(exchange, status, body.noSpaces.getBytes(UTF_8), "application/json")

  server.createContext("/api/agent/plugins", (exchange: HttpExchange) => {
    val q = query(exchange)
    val entries = latestPerPlugin().map(_._1).filter { a =>
      q.get("search").forall(s => (a.id :: List("name", "description").flatMap(a.str))
        .exists(_.toLowerCase.contains(s.toLowerCase))) &&
      q.get("category").forall(c => a.str("category").getOrElse("general") == c)
    }.map(a => a.entry(installCount(a.id)))
    json(exchange, 200, Json.obj("plugins" -> Json.arr(entries*), "total" -> Json.fromInt(entries.size)))
  })

  server.createContext("/api/plugins/", (exchange: HttpExchange) => {
    val segments = exchange.getRequestURI.getPath.stripPrefix("/api/plugins/").split('/').toList
    val method = exchange.getRequestMethod
    def find(id: String) = latestPerPlugin().find(_._1.id == id)
    (method, segments) match
      case ("GET", List(id)) => find(id) match
        case Some((latest, all)) =>
          json(exchange, 200, Json.obj("plugin" -> latest.entry(installCount(id)), "versions" -> Json.arr(all.map(_.detail)*)))
        case None => json(exchange, 404, Json.obj("error" -> Json.fromString(s"no plugin $id")))
      case ("GET", List(id, "download", version)) => find(id).flatMap(_._2.find(_.version == version)) match
        case Some(a) =>
          val bytes = a.bytes.clone()
          if damaged.contains((id, version)) then bytes(bytes.length - 1) = (bytes.last ^ 1).toByte
          reply(exchange, 200, bytes, "application/java-archive")
        case None => json(exchange, 404, Json.obj("error" -> Json.fromString(s"no plugin $id v$version")))
      case ("POST", List(id, "install")) =>
        val body = parse(String(exchange.getRequestBody.readAllBytes(), UTF_8)).getOrElse(Json.Null).hcursor
        (body.get[String]("agentId").toOption, body.get[String]("version").toOption) match
          case (Some(agent), Some(version)) if find(id).isDefined =>
            installs.put((id, agent), version)
            json(exchange, 200, Json.obj("success" -> Json.True))
          case _ => json(exchange, 400, Json.obj("error" -> Json.fromString("expected a known plugin and {agentId, version}")))
      case ("DELETE", List(id, "install", agent)) =>
        json(exchange, if installs.remove((id, agent)).isDefined then 200 else 404, Json.obj())
      case _ => json(exchange, 404, Json.obj("error" -> Json.fromString(s"no route $method ${exchange.getRequestURI}")))
  })
  server.start()

object MarketplaceStub:
  def start(folder: Path, port: Int = 0): MarketplaceStub =
    new MarketplaceStub(folder, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0))

  def main(args: Array[String]): Unit =
    val stub = start(Path.of(args(0)), args.lift(1).map(_.toInt).getOrElse(0))
    println(s"Marketplace stand-in serving ${args(0)} at ${stub.url}")
