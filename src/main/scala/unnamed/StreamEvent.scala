package unnamed

/** An element of a streamed reasoning step. */
enum StreamEvent:
  case TextDelta(text: String)
  case ThinkingDelta(text: String)
  case UsageEvent(stats: UsageBuilder)

type ReasoningEvent = StreamEvent
