/*
 * Record holding a row of items; every field defaults to empty, zero or an empty list.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageRow : Record {
  @Field val key: String = ""
  @Field val label: String = ""
  @Field val index: Int = 0
  @Field val total: Int = 0
  @Field val items: List<StageItem> = emptyList()
}
