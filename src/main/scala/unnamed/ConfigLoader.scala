package unnamed

import com.typesafe.config.{Config, ConfigFactory}

import java.nio.file.Path

/** Reads one HOCON file as it is, without reference or application config merged in. */
object ConfigLoader:
  def load(path: Path): Config = ConfigFactory.parseFile(path.toFile).resolve()
