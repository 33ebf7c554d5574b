/*
 * Pairs an id with cast and crew lists of `StagePerson`, both empty by default.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageCredits : Record {
  @Field val id: String = ""
  @Field val cast: List<StagePerson> = emptyList()
  @Field val crew: List<StagePerson> = emptyList()
}
