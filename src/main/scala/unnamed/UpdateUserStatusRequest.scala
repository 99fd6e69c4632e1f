package unnamed

/**
 * Holds only the target status. Unlike UpdateUserRequest's fields, it is not optional.
 */
case class UpdateUserStatusRequest(
  status: UserStatus
)
