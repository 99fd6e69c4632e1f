/*
 * Formats a byte count with one decimal in the largest fitting unit, from B up to TB.
 */
package unnamed

/** Human-readable byte counts, e.g. 1536 -> "1.5 KB". */
object ByteFormat:
  private val units = Vector("B", "KB", "MB", "GB", "TB")

  def format(bytes: Long): String =
    if bytes < 1024 then s"$bytes B"
    else
      // For 1536, log base 1024 is about 1.06, so exp is 1 and the result is "1.5 KB"; exp is
      // capped at 4, so larger values still print in TB.
      val exp = math.min((math.log(bytes.toDouble) / math.log(1024)).toInt, units.size - 1)
      f"${bytes / math.pow(1024, exp)}%.1f ${units(exp)}"
