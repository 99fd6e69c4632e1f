package unnamed

/** What an executed action left behind: its output file, previews of its output, size and attachments. */
final case class ActionDigest(
  filePath: String,
  stdoutPreview: String,
  stderrPreview: String,
  sizeBytes: Long,
  attachmentSummary: String
)
