package unnamed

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
