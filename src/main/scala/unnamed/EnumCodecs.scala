package unnamed

import io.circe.{Decoder, Encoder}

import scala.deriving.Mirror

/** JSON codecs for plain enums: a case travels as its name. */
object EnumCodecs:
  def encoder[A]: Encoder[A] = Encoder.encodeString.contramap(_.toString)

  def decoder[A](values: Array[A], label: String): Decoder[A] = byName(values.toSeq, label)

  private def byName[A](values: Seq[A], label: String): Decoder[A] =
    Decoder.decodeString.emap { s =>
      values.find(_.toString == s).toRight(s"Invalid $label: $s")
    }

  /** The form without arguments takes the cases from the enum's mirror. */
  inline def decoder[A](using m: Mirror.SumOf[A]): Decoder[A] =
    byName[A](enumValues[A], compiletime.constValue[m.MirroredLabel])

  private inline def enumValues[A](using m: Mirror.SumOf[A]): List[A] =
    singletons[m.MirroredElemTypes].asInstanceOf[List[A]]

  private inline def singletons[T <: Tuple]: List[Any] = inline compiletime.erasedValue[T] match
    case _: EmptyTuple => Nil
    case _: (h *: t) => compiletime.summonInline[Mirror.ProductOf[h] { type MirroredElemTypes = EmptyTuple }].fromProduct(EmptyTuple) :: singletons[t]
