/*
 * Colors arrive as strings, and each default applies when its key is absent. `primary` and
 * `accent` share one default.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageColors : Record {
  @Field val primary: String = "#FF7A1A"
  @Field val accent: String = "#FF7A1A"
  @Field val text: String = "#FFFFFF"
  @Field val textSecondary: String = "#9E9E9E"
}
