/*
 * Lists where a statement came from and codes each case to and from a snake_case JSON string, with
 * both circe codecs reading one shared name table.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum StatementSource:
  case UserProvided, UserValidated, Extracted, Inferred

object StatementSource:
  /**
   * Snake_case name for each case; every case has an entry.
   */
  private val sourceToString = Map(
    StatementSource.UserProvided -> "user_provided",
    StatementSource.UserValidated -> "user_validated",
    StatementSource.Extracted -> "extracted",
    StatementSource.Inferred -> "inferred"
  )

  given Encoder[StatementSource] = Encoder.encodeString.contramap(sourceToString)
  /**
   * Decoding searches the table backwards, so "inferred" gives Inferred, while any other string,
   * including different casing, fails with an error naming it.
   */
  given Decoder[StatementSource] = Decoder.decodeString.emap(s =>
    sourceToString.collectFirst { case (source, name) if name == s => source }.toRight(s"Unknown statement source '$s'"))
