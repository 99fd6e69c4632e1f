package unnamed

/** A part of a user turn beside its text: text, an image given as a data URI, or an image file. */
enum ContentBlock:
  case TextBlock(text: String)
  case DataUriBlock(dataUri: String)
  case ImageFileBlock(path: String, mediaType: String)

object ContentBlock:
  def ImageFile(path: String, mediaType: String): ContentBlock = ImageFileBlock(path, mediaType)
  def ImageData(dataUri: String): ContentBlock = DataUriBlock(dataUri)
