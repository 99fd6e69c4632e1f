/*
 * Snapshot of a plugin with its manifest, state, jar, instruments and load time. Its hand-written
 * JSON encoder flattens the manifest fields into the same object as the runtime details.
 */
package hefty.core.instrument.plugin

import java.nio.file.Path
import java.time.Instant
import io.circe.Encoder
import io.circe.Json

case class PluginInfo(
  manifest: PluginManifest,
  state: PluginState,
  jarPath: Path,
  instrumentCount: Int,
  instrumentNames: List[String],
  hasConfigSchema: Boolean,
  loadedAt: Instant,
  failureReason: Option[PluginFailureReason] = None
)

object PluginInfo:
  /**
   * Optional manifest fields (author, category, externalService) are written as null rather than
   * dropped, and descriptionJson turns a blank description into null. isolationMode uses the
   * enum's toString, which matches the names the IsolationMode encoder writes.
   */
  given Encoder[PluginInfo] = Encoder.instance { info =>
    val base = Json.obj(
      "id" -> Json.fromString(info.manifest.id),
      "name" -> Json.fromString(info.manifest.name),
      "version" -> Json.fromString(info.manifest.version),
      "author" -> info.manifest.author.map(Json.fromString).getOrElse(Json.Null),
      "description" -> descriptionJson(info.manifest.description),
      "category" -> info.manifest.category.map(Json.fromString).getOrElse(Json.Null),
      "isolationMode" -> Json.fromString(info.manifest.isolationMode.toString),
      "state" -> summon[Encoder[PluginState]].apply(info.state),
      "jarPath" -> Json.fromString(info.jarPath.toString),
      "instrumentCount" -> Json.fromInt(info.instrumentCount),
      "instruments" -> Json.arr(info.instrumentNames.map(Json.fromString)*),
      "hasConfigSchema" -> Json.fromBoolean(info.hasConfigSchema),
      "loadedAt" -> Json.fromString(info.loadedAt.toString),
      "externalService" -> info.manifest.externalService.fold(Json.Null)(es => summon[Encoder[ExternalServiceInfo]].apply(es))
    )
    // failureReason is appended only when present, so an object without one has no such key at all
    // rather than a null.
    info.failureReason match
      case Some(reason) => base.mapObject(_.add("failureReason", summon[Encoder[PluginFailureReason]].apply(reason)))
      case None         => base
  }
