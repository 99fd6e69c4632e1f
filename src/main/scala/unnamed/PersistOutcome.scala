package unnamed

/** How one skill candidate was persisted; the id is the skill written or left alone. */
enum PersistOutcome:
  case Created(id: Option[String])
  case Replaced(id: Option[String])
  case Merged(id: Option[String])
  case SkippedUserStored(id: Option[String])
  case DroppedDeleted(id: Option[String])
  case Failed

  def getId: Option[String] = this match
    case Created(id) => id
    case Replaced(id) => id
    case Merged(id) => id
    case SkippedUserStored(id) => id
    case DroppedDeleted(id) => id
    case Failed => None

type SkillPersistOutcome = PersistOutcome
val SkillPersistOutcome: PersistOutcome.type = PersistOutcome
