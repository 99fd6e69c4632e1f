package hefty.core.instrument

import io.circe.*
import io.circe.syntax.*

import java.net.URI
import java.nio.file.{Files, InvalidPathException, Path, Paths}
import scala.util.Try

/**
 * stopRequested is a live callback, not data. It never appears in encoded JSON and comes back as
 * always-false after decoding.
 */
final case class InvocationContext(
  activityId: String,
  sessionId: String,
  traceId: Option[String],
  autonomous: Boolean = false,
  publicKey: Option[String] = None,
  dataDirPath: Option[String] = None,
  conversationDirPath: Option[String] = None,
  agentToken: Option[String] = None,
  localApiBaseUrl: Option[String] = None,
  userAgent: Option[String] = None,
  timeoutMs: Option[Long] = None,
  billingPlan: Option[String] = None,
  purchasedPlugins: List[String] = List.empty,
  agentLanguage: Option[String] = None,
  stopRequested: () => Boolean = () => false
):

  /**
   * Paths.get throws InvalidPathException on a malformed string; the result is neither normalized
   * nor made absolute.
   */
  def dataDir: Option[Path] =
    dataDirPath.map(Paths.get(_))

  // Creates the activity directory if it does not exist yet.
  def activityDir: Option[Path] =
    // createDirectories runs on every call. It succeeds when the directory exists but throws when
    // the path is an existing regular file.
    conversationDirPath.map { dirPath =>
      val path = Paths.get(dirPath)
      Files.createDirectories(path)
      path
    }

  /**
   * A relative path resolves against activityDir, which creates that directory. Without
   * activityDir it resolves against the working directory. Example: "a/../b.txt" with "/tmp/c"
   * gives "/tmp/c/b.txt".
   */
  def resolvePath(s: String): Path =
    val lower = s.toLowerCase
    if lower.startsWith("http://") || lower.startsWith("https://") then
      throw new InvalidPathException(
        s,
        "HTTP URLs are not filesystem paths. Use an HTTP instrument (web_assist) to fetch URLs."
      )
    else
      val path = Paths.get(s)
      if path.isAbsolute then path.normalize()
      else
        activityDir match
          case Some(dir) => dir.resolve(path).normalize()
          case None => path.toAbsolutePath.normalize()

  def isLocalApiUrl(s: String): Boolean =
    // A prefix test on the raw string, so case and exact form must match the base. The authority
    // (user-info, host and port) must also equal the base's, so "http://localhost:41890.example.org"
    // or "http://localhost:41890@example.org" under base "http://localhost:41890" is not local.
    localApiBaseUrl.exists(base => s.startsWith(base) &&
      Try(URI.create(s).getRawAuthority == URI.create(base).getRawAuthority).getOrElse(false))

object InvocationContext:
  // The stop handle is not serializable: it encodes as null and always decodes to a handle returning false.
  private given stopHandleEncoder: Encoder[() => Boolean] = Encoder[() => Boolean](_ => Json.Null)
  private given stopHandleDecoder: Decoder[() => Boolean] = Decoder[() => Boolean](_ => Right(() => false))

  private val baseEncoder = Encoder.AsObject.derived[InvocationContext]
  private val baseDecoder = Decoder.derived[InvocationContext]

  // Fills in the optional fields so that input without them still decodes.
  private def withDefaults(obj: JsonObject): JsonObject =
    // stopRequested gets null, which stopHandleDecoder ignores; purchasedPlugins gets an empty
    // list and autonomous false, to match their defaults.
    val withBilling = if obj.contains("billingPlan") then obj else obj.add("billingPlan", Json.Null)
    val withPlugins = if withBilling.contains("purchasedPlugins") then withBilling else withBilling.add("purchasedPlugins", Json.arr())
    val withLanguage = if withPlugins.contains("agentLanguage") then withPlugins else withPlugins.add("agentLanguage", Json.Null)
    val withStop = if withLanguage.contains("stopRequested") then withLanguage else withLanguage.add("stopRequested", Json.Null)
    if withStop.contains("autonomous") then withStop else withStop.add("autonomous", Json.False)

  given Encoder[InvocationContext] = baseEncoder.mapJson { json =>
    // The field is removed rather than written as null, and withDefaults puts it back on decode.
    json.mapObject(_.remove("stopRequested"))
  }

  given Decoder[InvocationContext] = baseDecoder.prepare { cursor =>
    cursor
      .withFocus(_.mapObject(withDefaults))
  }
