/*
 * Holds per-instrument timeout limits read from the `hefty.instruments` HOCON block, resolves the
 * maximum timeout for a phase, and writes entries back as flat config paths. The one-argument
 * `fromConfig` parses the merged config into overrides plus a global default, and falls back to
 * `Empty` on any exception. The two-argument overload then reads the user's own file separately to
 * record which keys they set. `resolveMax` looks up the phase, then the instrument name, and only
 * then weighs metadata against the global default.
 */
package hefty.core.instrument

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path
import scala.jdk.CollectionConverters.*
import scala.util.Try

import unnamed.ConfigLoader

case class InstrumentTimeoutConfig(
  overrides: Map[String, InstrumentTimeoutConfig.Entry],
  globalDefault: InstrumentTimeoutConfig.Entry,
  actionTimeoutBufferMs: Long,
  /** Keys that came from the user's custom config (not bundled defaults). */
  userOverrideNames: Set[String] = Set.empty
):

  def resolveMax(
    phase: String,
    metadata: InstrumentMetadata,
    instrumentName: Option[String] = None
  ): Long =
    // A phase key wins over the instrument name. Failing both, the result is the larger of
    // `metadata.maxTimeoutMs` and `globalDefault.maxMs`: metadata of 120000 with a default of
    // 600000 gives 600000. Override entries are never compared with metadata, so they can set a
    // limit below either value.
    overrides.get(phase).map(_.maxMs)
      .orElse(instrumentName.flatMap(overrides.get).map(_.maxMs))
      .getOrElse(
        if metadata.maxTimeoutMs < globalDefault.maxMs then globalDefault.maxMs
        else metadata.maxTimeoutMs
      )

  /** Override keys, excluding those starting with `_`. */
  def configuredInstruments: Set[String] =
    overrides.keySet.filterNot(_.startsWith("_"))

object InstrumentTimeoutConfig extends LazyLogging:

  case class Entry(maxMs: Long) derives io.circe.Decoder, io.circe.Encoder.AsObject

  val Empty: InstrumentTimeoutConfig =
    InstrumentTimeoutConfig(
      Map.empty,
      Entry(600_000L),
      actionTimeoutBufferMs = 30_000L
    )

  /** Loads the timeout table from the merged application config and records which timeout
    * segments are from the user's custom file (other than `hefty.instruments.timeouts._default`).
    */
  def fromConfig(config: Config, customConfigPath: Path): InstrumentTimeoutConfig =
    val fromMerged = fromConfig(config)
    fromMerged.copy(userOverrideNames = loadUserTimeoutKeys(customConfigPath))

  /** Parses the `hefty.instruments` block from the provided [[Config]]. Expected HOCON shape:
    *
    * {{{
    * hefty.instruments {
    *   action-timeout-buffer-ms = 30000
    *   timeouts {
    *     _default { max = 600s }
    *     compute-service { max = 120s }
    *   }
    * }
    * }}}
    */
  def fromConfig(config: Config): InstrumentTimeoutConfig =
    try
      val instrumentsConfig = config.getConfig("hefty.instruments")
      val bufferMs =
        if instrumentsConfig.hasPath("action-timeout-buffer-ms") then
          instrumentsConfig.getLong("action-timeout-buffer-ms")
        else 30_000L

      if !instrumentsConfig.hasPath("timeouts") then Empty.copy(actionTimeoutBufferMs = bufferMs)
      else
        val timeouts = instrumentsConfig.getConfig("timeouts")
        val keys     = timeouts.root().keySet().asScala.toSet
        val globalDefault = if keys.contains("_default") then
          parseEntry(timeouts.getConfig("_default"))
        else Entry(600_000L)
        // A key whose block fails to parse is dropped on its own, so one bad entry leaves the
        // other overrides intact.
        val overrides = (keys - "_default").flatMap { key =>
          Try(parseEntry(timeouts.getConfig(key))).toOption.map(key -> _)
        }.toMap
        InstrumentTimeoutConfig(overrides, globalDefault, bufferMs)
    catch
      // Any failure, including a missing `hefty.instruments` path, also discards a parsed buffer
      // value and returns `Empty` with its 30000 ms buffer.
      case e: Exception =>
        logger.warn("Failed to parse instrument timeout config, using defaults: {}", e.getMessage)
        Empty

  private def parseEntry(config: Config): Entry =
    val max =
      // `max` takes precedence over `default`, and both are read as HOCON durations, so "120s"
      // becomes 120000.
      if config.hasPath("max") then config.getDuration("max").toMillis
      else if config.hasPath("default") then config.getDuration("default").toMillis
      else 600_000L
    Entry(max)

  /** Top-level `hefty.instruments.timeouts` instrument keys, excluding `"_default"`, from the raw file. */
  private def loadUserTimeoutKeys(path: Path): Set[String] =
    try
      val userCfg = ConfigLoader.load(path)
      if !userCfg.hasPath("hefty.instruments.timeouts") then Set.empty
      else
        // Only key names are collected here; their entries are not parsed. A missing path or an
        // unreadable file yields an empty set.
        userCfg.getConfig("hefty.instruments.timeouts").root().keySet().asScala.toSet - "_default"
    catch
      case _: Exception => Set.empty[String]

  /** Flattens the entries into `hefty.instruments.timeouts.<name>.max` paths with millisecond values. */
  def toConfigMap(cfg: Map[String, Entry]): Map[String, Any] =
    cfg.flatMap { (key, entry) =>
      val segment = quoteHoconSegment(key)
      Map(s"hefty.instruments.timeouts.$segment.max" -> s"${entry.maxMs}ms")
    }

  /**
   * Quotes keys that contain HOCON path-special characters or whitespace, so a name like "a.b"
   * stays one segment instead of turning into nested paths.
   */
  private def quoteHoconSegment(s: String): String =
    if s.exists(c =>
        c == '.' || c == '=' || c == ':' || c == '{' || c == '}' ||
        c == '[' || c == ']' || c == '+' || c == '#' || c.isWhitespace
      )
    then "\"" + s + "\""
    else s
