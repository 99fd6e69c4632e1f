package unnamed

import com.typesafe.config.{Config, ConfigValueFactory}

import java.nio.file.Path

/** Pins `hefty.data.dir` to the absolute data directory, so every key built on it resolves there. */
object DataDirResolver:
  def resolve(dataDir: Path, config: Config): Config =
    config.withValue("hefty.data.dir", ConfigValueFactory.fromAnyRef(dataDir.toAbsolutePath.toString)).resolve()

  /** The secrets file (DataModule's secrets.json) a run for a known user (`publicKey`) may name. */
  def resolve(dataDir: Option[Path], publicKey: Option[String]): Option[Path] =
    for dir <- dataDir; _ <- publicKey yield dir.resolve("secrets.json")
