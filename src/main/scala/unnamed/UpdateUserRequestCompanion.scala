/*
 * Decodes JSON bodies for user update requests with circe. It tells apart a display name or custom
 * role id that was left out from one that was set to null.
 */
package unnamed

object UpdateUserRequestCompanion:
  import io.circe.*
  import io.circe.syntax.*

  /**
   * A missing field gives None, an explicit null gives Some(None), and a value gives
   * Some(Some(v)). For example, {} yields None and {"displayName":null} yields Some(None).
   */
  private def decodeNullableField[A](cursor: HCursor, field: String, decoder: Decoder[A]): Decoder.Result[Option[Option[A]]] =
    cursor.downField(field) match
      case c if !c.succeeded => Right(None)
      case c if c.focus.exists(_.isNull) => Right(Some(None))
      case c => c.as[A](using decoder).map(a => Some(Some(a)))

  given Decoder[UpdateUserRequest] = Decoder.instance { cursor =>
    for
      displayName <- decodeNullableField[String](cursor, "displayName", Decoder.decodeString)
      // Roles and priority are plain Options, so null and absence both decode to None here.
      roles <- cursor.downField("roles").as[Option[Set[UserRole]]]
      customRoleId <- decodeNullableField[String](cursor, "customRoleId", Decoder.decodeString)
      priority <- cursor.downField("priority").as[Option[Int]]
    yield UpdateUserRequest(displayName, roles, customRoleId, priority)
  }
