/*
 * One credited person; a null or empty role shows the name alone.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StagePerson : Record {
  @Field val name: String = ""
  @Field val role: String? = null
}
