/*
 * Exercises native modules through the Host script driver under Robolectric. It covers Sonos
 * discovery against SSDP devices on loopback, and ZeroVr as a VR receiver, the shell app, a
 * display service and decoders are installed. It also checks outlined platform helpers. Each test
 * runs script lines and reads the printed output, taking the last line with a prefix as the
 * outcome. The After hook resets statics and the discovery address so no test sees another's
 * devices.
 */
package com.brinora.zero.media

import android.app.slice.SliceSpec
import android.view.WindowManager
import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0 as Outline
import coil3.size.ScaleDrawableExternalSyntheticApiModelOutline0 as Tracing
import com.brinora.zero.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * The "ssdp" script command sets zero.ssdp and Host.endProcess leaves it alone, so it is removed
   * here as well.
   */
  @After fun endProcess() {
    Host.endProcess()
    System.clearProperty("zero.ssdp")
  }

  /**
   * Throws NoSuchElementException when no line has the prefix, so a missing result fails the test
   * instead of comparing against null.
   */
  private fun Host.last(prefix: String) = lines.last { it.startsWith(prefix) }

  @Test
  fun sonosDiscoveryFindsEachSonosOnceAndClampsTheTimeout() {
    val host = Host(print = {}).start().run("ssdp 2 1")
    val started = System.currentTimeMillis()
    host.run("module ZeroSonosDiscovery.discover [100]\nwait 900")
    // Two searches at least a second apart would be needed for duplicates; the set keeps one each.
    assertEquals("result ZeroSonosDiscovery.discover [\"127.0.0.2\",\"127.0.0.3\"]", host.last("result"))
    assertTrue(System.currentTimeMillis() - started >= 500)
    host.run("module ZeroSonosDiscovery.discover [1500]\nwait 1900")
    assertEquals("result ZeroSonosDiscovery.discover [\"127.0.0.2\",\"127.0.0.3\"]", host.last("result"))
    // Port 70000 is past the largest port, 65535, so discovery must reject rather than resolve.
    System.setProperty("zero.ssdp", "127.0.0.1:70000")
    host.run("module ZeroSonosDiscovery.discover [500]\nwait 900")
    assertTrue(host.last("reject").startsWith("reject ZeroSonosDiscovery.discover"))
  }

  @Test
  fun zeroVrFollowsWhatIsInstalled() {
    // The codec list is read once, as the device's is fixed: two hardware decoders give the larger size.
    val host = Host(print = {}).start().run("device decoders")
    // There is no receiver yet, so play may send no broadcast; neither the software decoder's
    // 8192x4320 nor the encoder's size shows in the constants.
    host.run("constants ZeroVr\nmodule ZeroVr.play [\"u\", \"sbs\", \"flat\", 5, 6, 7]\nbroadcasts")
    assertEquals("constants ZeroVr {\"available\":false,\"stereo3d\":\"\",\"maxVideoW\":3840,\"maxVideoH\":2160}", host.last("constants"))
    assertTrue(host.lines.none { it.startsWith("broadcast ") })

    host.run("device vr-receiver\nconstants ZeroVr\nmodule ZeroVr.play [\"file:///a.mp4\", \"sbs\", \"dome\", 1500, 3840, 1080]\nbroadcasts")
    assertEquals("constants ZeroVr {\"available\":true,\"stereo3d\":\"any\",\"maxVideoW\":3840,\"maxVideoH\":2160}", host.last("constants"))
    val play = host.last("broadcast ")
    assertTrue(play, play.startsWith("broadcast com.sampledev.zero.VR_VIDEO -> com.sampledev.zero.VrVideoReceiver"))
    // The extras print through org.json, which writes each "/" as "\/", hence the escaped URL.
    listOf("\"url\":\"file:\\/\\/\\/a.mp4\"", "\"stereo\":\"sbs\"", "\"screenType\":\"dome\"", "\"startMs\":1500", "\"width\":3840", "\"height\":1080")
        .forEach { assertTrue(it, play.contains(it)) }

    host.run("device shell\nmodule ZeroVr.setStereo [true, \"tab\"]\nbroadcasts")
    val stereo = host.last("broadcast ")
    assertTrue(stereo, stereo.startsWith("broadcast com.sampledev.zero.STEREO_WINDOW -> com.sampledev.zero.StereoWindowReceiver"))
    assertTrue(stereo, stereo.contains("\"on\":true") && stereo.contains("\"layout\":\"tab\""))
  }

  @Test
  fun displayServiceGetsTheBinderCallAlsoWhenItConnectsLater() {
    val host = Host(print = {}).start()
    // No decoders are set up here, so both maximum sizes read 0; the display service alone makes
    // stereo3d "sbs".
    host.run("device display-service\nconstants ZeroVr\nmodule ZeroVr.setStereo [true, \"sbs\"]\nwait 100")
    assertEquals("constants ZeroVr {\"available\":false,\"stereo3d\":\"sbs\",\"maxVideoW\":0,\"maxVideoH\":0}", host.last("constants"))
    assertEquals("display-service call 2 package=com.brinora.zero.media on=1", host.last("display-service call"))
    // Three setStereo calls in all, yet only two binder calls print: the "tab" request adds none,
    // and turning off sends an empty package with on=0.
    host.run("module ZeroVr.setStereo [true, \"tab\"]\nmodule ZeroVr.setStereo [false, \"tab\"]")
    assertEquals(2, host.lines.count { it.startsWith("display-service call") })
    assertEquals("display-service call 2 package= on=0", host.last("display-service call"))
  }

  /**
   * Each helper is compared with the direct platform call or object it stands for.
   */
  @Test
  fun outlinedHelpersDoWhatTheirNamesSay() {
    val callback = android.window.OnBackInvokedCallback {}
    assertTrue(Outline.castToBackInvokedCallback(callback) === callback)
    assertTrue(runCatching { Outline.castToOutcomeReceiver("no") }.exceptionOrNull() is ClassCastException)
    val spec = Outline.createSliceSpec("list", 3)
    assertEquals(SliceSpec("list", 3), spec)
    assertEquals(spec, Outline.createSliceBuilder(android.net.Uri.parse("content://z/s"), spec).build().spec)
    val params = WindowManager.LayoutParams()
    Outline.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
    assertNotSame(Tracing.createTracingConfigBuilder(), Tracing.createTracingConfigBuilder())
  }
}
