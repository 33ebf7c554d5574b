/*
 * Expo record that the Expo modules record machinery fills from a JavaScript object. Its nested
 * lists become HeroChipRecord and HeroPersonRecord instances; every list defaults to empty and
 * every nullable string to null when left out.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The whole hero data in one record. Nullable fields are optional.
 */
internal class HeroModelRecord : Record {
    /**
     * Defaults to "title"; nothing in this record checks which values are allowed.
     */
    @Field val kind: String = "title"
    @Field val id: String = ""
    @Field val logo: String? = null
    @Field val title: String = ""
    @Field val portrait: String? = null
    @Field val chips: List<HeroChipRecord> = emptyList()
    @Field val genres: List<HeroChipRecord> = emptyList()
    @Field val overview: String? = null
    @Field val episode: String? = null
    @Field val airing: String? = null
    @Field val castHeading: String = "Cast"
    @Field val crewHeading: String = "Crew"
    @Field val cast: List<HeroPersonRecord> = emptyList()
    @Field val crew: List<HeroPersonRecord> = emptyList()
    /**
     * Plain strings, unlike the chips and genres lists of chip records.
     */
    @Field val personChips: List<String> = emptyList()
    @Field val showCredits: Boolean = false
    @Field val libraryChip: String? = null
}
