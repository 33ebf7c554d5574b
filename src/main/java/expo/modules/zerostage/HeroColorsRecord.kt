/*
 * Expo record of three colours given as strings; the initializer values stand for any field the
 * JavaScript side leaves out.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Chrome colours as `#RRGGBB` strings.
 */
internal class HeroColorsRecord : Record {
    @Field val text: String = "#FFFFFF"
    @Field val textSecondary: String = "#9E9E9E"
    @Field val primary: String = "#FF7A1A"
}
