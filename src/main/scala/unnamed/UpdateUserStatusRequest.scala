/*
 * Request body holding a new user status, decoded from a single "status" JSON field.
 */
package unnamed

case class UpdateUserStatusRequest(
  status: UserStatus
)

object UpdateUserStatusRequest {
  given io.circe.Decoder[UpdateUserStatusRequest] =
    io.circe.Decoder.forProduct1("status")(UpdateUserStatusRequest.apply)
}
