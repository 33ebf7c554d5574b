/*
 * One item record. The image URLs, the trailer flag and the overview have private setters, so
 * other Kotlin code can only read them. `played` defaults to -1.0.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageItem : Record {
  @Field val id: String = ""
  @Field val name: String = ""
  @Field val chips: List<StageChip> = emptyList()
  @Field val played: Double = -1.0
  @Field var poster: String? = null
    private set
  @Field var posterSmall: String? = null
    private set
  @Field var backdrop: String? = null
    private set
  @Field var hasTrailer: Boolean = false
    private set
  @Field var overview: String? = null
    private set
}
