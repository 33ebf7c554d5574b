package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A labelled chip; `kind` selects its styling. */
class StageChip : Record {
  @Field val label: String = ""
  /**
   * kind falls back to "plain" when the record omits it.
   */
  @Field val kind: String = "plain"
}
