/*
 * Heading strings for the cast and crew sections, with English defaults.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageLabels : Record {
  @Field val cast: String = "Cast"
  @Field val crew: String = "Crew"
}
