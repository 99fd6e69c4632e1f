package unnamed

/**
 * A partial update of a user. For displayName and customRoleId: None leaves the field as it is,
 * Some(None) clears it, Some(Some(v)) sets it. The decoder is in UpdateUserRequestCompanion.
 */
case class UpdateUserRequest(
  displayName: Option[Option[String]],
  roles: Option[Set[UserRole]],
  customRoleId: Option[Option[String]],
  priority: Option[Int]
)
