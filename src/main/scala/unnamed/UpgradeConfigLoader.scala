/*
 * Reads upgrade.json from a given directory and decodes it into an UpgradeConfig. It returns
 * UpgradeConfig.defaults when the file is absent, unreadable, not valid JSON or not of the
 * expected shape.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import java.nio.file.{Files, Path}
import io.circe.parser

/**
 * Handles reading of the upgrade.json config file,
 * falling back to defaults when it is missing or invalid.
 */
object UpgradeConfigLoader extends LazyLogging:

  val ConfigFile = "upgrade.json"

  def loadConfig(path: Path): UpgradeConfig =
    val configPath = path.resolve(ConfigFile)
    // A missing file is logged at info level, while each failure below is logged only at debug.
    if !Files.exists(configPath) then
      logger.info("Upgrade config file not found, using defaults")
      UpgradeConfig.defaults
    else
      try
        val content = Files.readString(configPath)
        // toOption drops the parse error, so the log message below cannot say where the JSON is
        // invalid.
        parser.parse(content).toOption match
          case Some(json) =>
            json.as[UpgradeConfig] match
              case Right(config) =>
                logger.info(s"Loaded upgrade config from $configPath")
                config
              case Left(err) =>
                logger.debug(s"Failed to decode upgrade config file: ${err.getMessage}")
                UpgradeConfig.defaults
          case None =>
            logger.debug(s"Failed to parse upgrade config file: invalid JSON")
            UpgradeConfig.defaults
      catch
        // Catches read failures such as denied permissions or bytes that are not valid UTF-8.
        case e: Exception =>
          logger.debug(s"Failed to read upgrade config file: ${e.getMessage}")
          UpgradeConfig.defaults
