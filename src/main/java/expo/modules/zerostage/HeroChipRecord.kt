package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * A row chip: its label and final look.
 */
internal class HeroChipRecord : Record {
    /**
     * Each default applies when the incoming object omits that field; border alone defaults to
     * null.
     */
    @Field val label: String = ""
    @Field val bg: String = "#1F1F22"
    @Field val border: String? = null
    @Field val fg: String = "#FFFFFF"
    @Field val weight: Int = 700
    @Field val italic: Boolean = true
}
