package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * One credits-block line: an optional prefix, the name, and an optional detail.
 */
internal class HeroPersonRecord : Record {
    /**
     * Only name is always present; prefix and detail default to null.
     */
    @Field val prefix: String? = null
    @Field val name: String = ""
    @Field val detail: String? = null
    @Field val accentDetail: Boolean = false
}
