package com.brinora.zero.media

import android.graphics.Bitmap
import android.graphics.Canvas
import com.brinora.zero.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpoViewsTest {
  @After fun endProcess() = Host.endProcess()

  private fun pixel(host: Host, tag: Int, xFraction: Float): Int {
    val v = host.view(tag)
    val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bitmap))
    return bitmap.getPixel((v.width * xFraction).toInt(), v.height / 2)
  }

  @Test
  fun tvSeekbarDrawsProgressInTheRestOrFocusFillAndReportsFocus() {
    val host = Host(tv = true, print = {}).start().run("""
      mount 30 ZeroTvSeekbar 20 60 280 30 {"progress": 0.5, "trackColor": 4278190335, "fillColor": 4294901760, "knobColor": 4294967295, "restFillColor": 4278255360}
      mount 32 ZeroTvSeekbar 20 120 280 30 {}
    """)
    assertEquals(0xFF00FF00.toInt(), pixel(host, 30, 0.25f))
    assertEquals(0xFF0000FF.toInt(), pixel(host, 30, 0.8f))
    host.run("call 30 requestSeekbarFocus")
    assertEquals("event 30 topZeroFocus {\"focused\":true}", host.lines.first { it.contains("topZeroFocus") })
    assertEquals(0xFFFF0000.toInt(), pixel(host, 30, 0.25f))
    host.run("call 32 requestSeekbarFocus")
    assertEquals("event 30 topZeroFocus {\"focused\":false}", host.lines.filter { it.contains("topZeroFocus") }[1])
    assertEquals(0xFF00FF00.toInt(), pixel(host, 30, 0.25f))
  }
}
