/*
 * Derives circe JSON codecs for the import summary; decoding adds no checks beyond field types.
 */
package unnamed

import io.circe.{Decoder, Encoder}

object KnowledgeTransferImportResponseCodec:

  given Encoder[KnowledgeTransferImportResponse] =
    Encoder.AsObject.derived[KnowledgeTransferImportResponse]

  given Decoder[KnowledgeTransferImportResponse] =
    Decoder.derived[KnowledgeTransferImportResponse]
