/*
 * Layout sizes as Doubles. The widths and heights default to 0.0 and have private setters, while
 * `gap`, `rowGap` and `radius` carry fixed non-zero defaults.
 */
package expo.modules.zerostage

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StageMetrics : Record {
  @Field var posterW: Double = 0.0
    private set
  @Field var backdropW: Double = 0.0
    private set
  @Field var stripW: Double = 0.0
    private set
  @Field var stripH: Double = 0.0
    private set
  @Field var featuredH: Double = 0.0
    private set
  @Field val gap: Double = 14.0
  @Field val rowGap: Double = 18.0
  @Field val radius: Double = 6.0
}
