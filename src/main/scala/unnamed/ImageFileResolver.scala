package unnamed

import java.nio.file.{Files, Paths}
import java.util.Base64
import scala.util.Try

/** Reads the file of an image block as base64; None when the block is no file or the file cannot be read. */
object ImageFileResolver:
  def resolve(block: ContentBlock): Option[String] = block match
    case ContentBlock.ImageFileBlock(path, _) =>
      Try(Base64.getEncoder.encodeToString(Files.readAllBytes(Paths.get(path)))).toOption
    case _ => None
