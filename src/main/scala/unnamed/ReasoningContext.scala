package unnamed

import hefty.core.cognition.InstrumentInfo

import java.nio.file.Path

/**
 * Everything one reasoning step is prompted with. The fields with defaults change from loop to
 * loop: cues to pass on, an assistant turn to continue from, a raised token cap, earlier drafts and
 * loop recaps.
 */
final case class ReasoningContext(
  activity: Activity,
  availableInstruments: List[InstrumentInfo],
  conversationHistory: List[ChatMessage],
  userName: Option[String],
  userInstructions: Option[String],
  agentName: Option[String],
  agentLanguage: Option[String],
  imageContentParts: List[ContentBlock],
  userSecrets: Option[Path],
  resultResolver: Int => Option[String],
  conversationSource: Option[String],
  activityDirPath: Option[String],
  activityFilesUrl: Option[String],
  keywordCatalog: Option[String],
  personaPreamble: Option[String],
  draftLimit: Option[DraftLimit],
  pendingCues: List[String] = List.empty,
  continuationHistory: List[ChatMessage] = List.empty,
  streamMaxTokensMultiplier: Option[Int] = None,
  reflectionsHistory: List[String] = List.empty,
  loopRecaps: List[LoopRecap] = List.empty
)
