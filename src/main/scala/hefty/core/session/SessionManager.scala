/*
 * An actor keeps users, open sessions and custom roles in an immutable State that each message
 * turns into the next Behavior through running. Sessions are kept as bare token entries that store
 * only the public key. Every validation reads the user again, so changes to roles, custom roles or
 * status apply to live tokens at once. Management messages go through isManager, and user edits
 * share manage to check the target and store the result.
 */
package hefty.core.session

import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.{CustomRole, CustomRoleCompanion, CustomRoleConfig, TokenUsage, UpdateUserRequest, UsageStatsResponse, UserRole, UserStatus}

import java.security.SecureRandom
import java.time.Instant
import java.util.{Base64, UUID}
import scala.concurrent.duration.*

/**
 * Users, their sessions and the agent's name and profile, kept in memory.
 *
 * A user is known by its public key. Authenticate opens a session: an opaque bearer token that
 * lasts `sessionTtl`. The first key ever to authenticate becomes the Owner; later keys are plain
 * users until an Owner or Admin changes their roles. Managing users and custom roles takes an
 * Owner or Admin as requester.
 */
object SessionManager {

  sealed trait Command

  final case class Identity(publicKey: String)

  /** A validated session, with the caller's roles and custom role rules as they are now. */
  final case class Session(
    token: String,
    identity: Identity,
    expiresAt: Instant,
    roles: Set[UserRole],
    customRoleConfig: Option[CustomRoleConfig]
  )

  /**
   * Only the token and its expiry are encoded; the roles and the custom role stay out of the API
   * reply.
   */
  object Session {
    /** The token shape of the API: {token, expiresAt}. */
    given Encoder[Session] = Encoder.instance { s =>
      Json.obj("token" -> Json.fromString(s.token), "expiresAt" -> Json.fromString(s.expiresAt.toString))
    }
  }

  final case class User(
    publicKey: String,
    displayName: Option[String],
    roles: Set[UserRole],
    customRoleId: Option[String],
    status: UserStatus,
    priority: Int,
    instructions: Option[String],
    usage: TokenUsage,
    activityCount: Int
  )

  object User {
    /**
     * The derived encoder writes every field of User, including usage, status and instructions.
     */
    given Encoder[User] = ConfiguredEncoder.derived(using Configuration.default)
  }

  enum SessionError(val message: String) {
    case Unauthorized(reason: String) extends SessionError(reason)
    case Forbidden(reason: String) extends SessionError(reason)
    case NotFound(reason: String) extends SessionError(reason)
  }

  /**
   * Replies that can fail carry Left with a SessionError; most queries about one user use it.
   */
  type Reply[A] = ActorRef[Either[SessionError, A]]

  // ── Agent ──────────────────────────────────────────────────────────
  final case class GetAgentProfile(replyTo: ActorRef[GetAgentProfileResult]) extends Command
  sealed trait GetAgentProfileResult
  final case class GetAgentProfileSuccess(agentProfile: Map[String, String]) extends GetAgentProfileResult
  final case class GetAgentProfileFailure(reason: String) extends GetAgentProfileResult

  final case class GetAgentName(replyTo: ActorRef[GetAgentNameResult]) extends Command
  sealed trait GetAgentNameResult
  final case class GetAgentNameSuccess(name: Option[String]) extends GetAgentNameResult

  // ── Sessions ───────────────────────────────────────────────────────
  final case class Authenticate(publicKey: String, replyTo: Reply[Session]) extends Command
  final case class ValidateToken(token: String, replyTo: Reply[Session]) extends Command

  // ── The user's own data ────────────────────────────────────────────
  final case class GetCachedInstructions(publicKey: String, replyTo: ActorRef[GetInstructionsResult]) extends Command
  sealed trait GetInstructionsResult
  final case class GetInstructionsSuccess(instructions: Option[String]) extends GetInstructionsResult
  final case class GetInstructionsFailure(reason: String) extends GetInstructionsResult

  /** Blank instructions clear them. */
  final case class SetInstructions(publicKey: String, instructions: String, replyTo: Reply[User]) extends Command

  final case class GetDisplayName(publicKey: String, replyTo: ActorRef[GetDisplayNameResult]) extends Command
  sealed trait GetDisplayNameResult
  final case class GetDisplayNameSuccess(name: Option[String]) extends GetDisplayNameResult

  /** Adds the usage of one activity to the user's totals. */
  final case class AddUserUsageStats(publicKey: String, usage: TokenUsage) extends Command
  final case class GetUsage(publicKey: String, replyTo: Reply[UsageStatsResponse]) extends Command

  // ── Administration (requester must be Owner or Admin) ──────────────
  final case class ListUsers(requester: String, replyTo: Reply[List[User]]) extends Command
  /** Also assigns (Some(Some(id))) or removes (Some(None)) a custom role. */
  final case class UpdateUser(requester: String, publicKey: String, update: UpdateUserRequest, replyTo: Reply[User]) extends Command
  final case class SetUserStatus(requester: String, publicKey: String, status: UserStatus, replyTo: Reply[User]) extends Command
  final case class CreateCustomRole(requester: String, name: String, description: String, config: CustomRoleConfig, replyTo: Reply[CustomRole]) extends Command
  final case class ListCustomRoles(replyTo: ActorRef[List[CustomRole]]) extends Command

  /** A new user's base priority (PriorityAging's default user priority). */
  val DefaultPriority: Int = 1

  /**
   * What a token points to: only the key and expiry, so roles are never cached in the session.
   */
  private final case class OpenSession(publicKey: String, expiresAt: Instant)

  private final case class State(
    users: Map[String, User],
    sessions: Map[String, OpenSession],
    customRoles: Map[String, CustomRole]
  )

  /**
   * The clock is a parameter, so expiry can be driven by a fixed time in tests.
   */
  def apply(
    agentName: Option[String] = None,
    agentProfile: Map[String, String] = Map.empty,
    sessionTtl: FiniteDuration = 24.hours,
    now: () => Instant = () => Instant.now()
  ): Behavior[Command] = {
    val random = new SecureRandom()

    // 32 random bytes in unpadded URL-safe Base64 give a 43-character token.
    def newToken(): String = {
      val bytes = new Array[Byte](32)
      random.nextBytes(bytes)
      Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
    }

    // A custom role id that no longer matches a stored role gives no custom role config, not an
    // error.
    def sessionOf(state: State, token: String, open: OpenSession, user: User): Session =
      Session(token, Identity(open.publicKey), open.expiresAt, user.roles,
        user.customRoleId.flatMap(state.customRoles.get).map(_.config))

    // The requester must exist, be Active and hold Owner or Admin; a suspended Admin cannot
    // manage.
    def isManager(state: State, requester: String): Boolean =
      state.users.get(requester).exists(u => u.status == UserStatus.Active &&
        (u.roles.contains(UserRole.Owner) || u.roles.contains(UserRole.Admin)))

    /** Runs `f` on the target user when the requester may manage users; replies with the result. */
    def manage(state: State, requester: String, publicKey: String, replyTo: Reply[User])(
      f: User => Either[SessionError, User]
    ): Behavior[Command] =
      if !isManager(state, requester) then
        replyTo ! Left(SessionError.Forbidden("Only an Owner or Admin may manage users"))
        Behaviors.same
      else
        // A missing target gives NotFound before f runs; only a Right result is stored and
        // replied.
        state.users.get(publicKey).toRight(SessionError.NotFound(s"Unknown user: $publicKey")).flatMap(f) match
          case Right(user) =>
            replyTo ! Right(user)
            running(state.copy(users = state.users.updated(publicKey, user)))
          case Left(error) =>
            replyTo ! Left(error)
            Behaviors.same

    def running(state: State): Behavior[Command] = Behaviors.receive { (context, message) =>
      message match {
        case GetAgentProfile(replyTo) =>
          replyTo ! GetAgentProfileSuccess(agentProfile)
          Behaviors.same

        case GetAgentName(replyTo) =>
          replyTo ! GetAgentNameSuccess(agentName)
          Behaviors.same

        case Authenticate(publicKey, replyTo) =>
          val user = state.users.getOrElse(publicKey, {
            // Owner goes only to the first key ever seen, when no user exists yet; unknown keys
            // are added on authentication.
            val role = if state.users.isEmpty then UserRole.Owner else UserRole.User
            User(publicKey, None, Set(role), None, UserStatus.Active, DefaultPriority, None, TokenUsage.empty, 0)
          })
          // A suspended existing user gets no token, and the state is left as it was.
          if user.status != UserStatus.Active then
            replyTo ! Left(SessionError.Forbidden("User is suspended"))
            Behaviors.same
          else
            val at = now()
            val token = newToken()
            val open = OpenSession(publicKey, at.plusMillis(sessionTtl.toMillis))
            // Expired sessions are pruned only here and, one at a time, when an expired token is
            // validated.
            val live = state.sessions.filter((_, s) => s.expiresAt.isAfter(at))
            val next = state.copy(users = state.users.updated(publicKey, user), sessions = live.updated(token, open))
            if !state.users.contains(publicKey) then
              context.log.info("New user authenticated with roles {}", user.roles.mkString(","))
            replyTo ! Right(sessionOf(next, token, open, user))
            running(next)

        case ValidateToken(token, replyTo) =>
          state.sessions.get(token) match
            // A token expiring exactly now already counts as expired, and it is removed.
            case Some(open) if !open.expiresAt.isAfter(now()) =>
              replyTo ! Left(SessionError.Unauthorized("Session expired"))
              running(state.copy(sessions = state.sessions - token))
            case Some(open) =>
              // A suspended user's token stays stored but is refused until the user is active
              // again or it expires.
              state.users.get(open.publicKey).filter(_.status == UserStatus.Active) match
                case Some(user) => replyTo ! Right(sessionOf(state, token, open, user))
                case None => replyTo ! Left(SessionError.Unauthorized("User is suspended"))
              Behaviors.same
            case None =>
              replyTo ! Left(SessionError.Unauthorized("Unknown session token"))
              Behaviors.same

        case GetCachedInstructions(publicKey, replyTo) =>
          replyTo ! state.users.get(publicKey)
            .fold(GetInstructionsFailure(s"Unknown user: $publicKey"))(u => GetInstructionsSuccess(u.instructions))
          Behaviors.same

        case SetInstructions(publicKey, instructions, replyTo) =>
          state.users.get(publicKey) match
            case Some(user) =>
              // Blank or null instructions become None, which clears them.
              val updated = user.copy(instructions = Option(instructions).filter(_.trim.nonEmpty))
              replyTo ! Right(updated)
              running(state.copy(users = state.users.updated(publicKey, updated)))
            case None =>
              replyTo ! Left(SessionError.NotFound(s"Unknown user: $publicKey"))
              Behaviors.same

        case GetDisplayName(publicKey, replyTo) =>
          replyTo ! GetDisplayNameSuccess(state.users.get(publicKey).flatMap(_.displayName))
          Behaviors.same

        // No reply is sent; usage for a key that has no user is logged and lost.
        case AddUserUsageStats(publicKey, usage) =>
          state.users.get(publicKey) match
            case Some(user) =>
              val updated = user.copy(usage = user.usage + usage, activityCount = user.activityCount + 1)
              running(state.copy(users = state.users.updated(publicKey, updated)))
            case None =>
              context.log.debug("Usage for unknown user dropped")
              Behaviors.same

        case GetUsage(publicKey, replyTo) =>
          replyTo ! state.users.get(publicKey)
            .toRight(SessionError.NotFound(s"Unknown user: $publicKey"))
            .map(u => UsageStatsResponse(u.usage, u.activityCount))
          Behaviors.same

        case ListUsers(requester, replyTo) =>
          // Users come back sorted by public key, so the order is stable across calls.
          replyTo ! Either.cond(isManager(state, requester), state.users.values.toList.sortBy(_.publicKey),
            SessionError.Forbidden("Only an Owner or Admin may list users"))
          Behaviors.same

        case UpdateUser(requester, publicKey, update, replyTo) =>
          manage(state, requester, publicKey, replyTo) { user =>
            // Only Some(Some(id)) is checked against known roles. Some(None) clears the role, and
            // each None field keeps the current value.
            update.customRoleId match
              case Some(Some(id)) if !state.customRoles.contains(id) =>
                Left(SessionError.NotFound(s"Unknown custom role: $id"))
              case _ =>
                Right(user.copy(
                  displayName = update.displayName.getOrElse(user.displayName),
                  roles = update.roles.getOrElse(user.roles),
                  customRoleId = update.customRoleId.getOrElse(user.customRoleId),
                  priority = update.priority.getOrElse(user.priority)
                ))
          }

        case SetUserStatus(requester, publicKey, status, replyTo) =>
          manage(state, requester, publicKey, replyTo)(user => Right(user.copy(status = status)))

        case CreateCustomRole(requester, name, description, config, replyTo) =>
          if !isManager(state, requester) then
            replyTo ! Left(SessionError.Forbidden("Only an Owner or Admin may create custom roles"))
            Behaviors.same
          else
            // Roles get a random UUID id, so two roles can share a name.
            val role = CustomRoleCompanion.create(UUID.randomUUID().toString, name, description, config)
            replyTo ! Right(role)
            running(state.copy(customRoles = state.customRoles.updated(role.id, role)))

        case ListCustomRoles(replyTo) =>
          replyTo ! state.customRoles.values.toList.sortBy(_.name)
          Behaviors.same
      }
    }

    // The actor starts empty, so the first key to authenticate becomes Owner.
    running(State(Map.empty, Map.empty, Map.empty))
  }
}
