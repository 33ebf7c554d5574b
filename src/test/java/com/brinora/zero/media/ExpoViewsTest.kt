/*
 * Mounts the zerostage views in a TV Host and checks what each one draws, shows, focuses and
 * reports. Checks read rendered pixels, visible TextView texts, the focused view of the last
 * window, and event lines printed as "event tag name json". Some cases reach private members by
 * reflection, such as lineAt, current and spinAnim. The mount, props, call and key lines are Host
 * script commands, and the number before the props on a mount line is a parent tag.
 */
package com.brinora.zero.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.brinora.zero.host.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpoViewsTest {
  @After fun endProcess() = Host.endProcess()

  /**
   * Starts a TV host and runs the script on it.
   */
  private fun tv(script: String) = Host(tv = true, print = {}).start().run(script)

  /**
   * Draws the view into a bitmap and returns the pixel on the middle row at the given fraction of
   * the width.
   */
  private fun pixel(host: Host, tag: Int, xFraction: Float): Int {
    val v = host.view(tag)
    val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bitmap))
    return bitmap.getPixel((v.width * xFraction).toInt(), v.height / 2)
  }

  /**
   * Matches lines with the event name between spaces and returns the text after it, the JSON
   * payload.
   */
  private fun events(host: Host, name: String) = host.lines.filter { it.contains(" $name ") }.map { it.substringAfter(" $name ") }

  private fun texts(v: View): List<String> {
    val out = ArrayList<String>()
    // The lambda always returns false, so the search never stops early and collects the text of
    // every shown TextView under v.
    Host.find(v) { if (it is TextView && it.isShown) out.add(it.text.toString()); false }
    return out
  }

  /**
   * Looks for focus in the last window Host lists.
   */
  private fun focused(host: Host): View? = host.windows().last().findFocus()

  /**
   * Quotes a JSON model as one JSON string, so it can be passed as a string prop.
   */
  private fun json(s: String) = org.json.JSONObject.quote(s)

  @Test
  fun tvSeekbarDrawsProgressInTheRestOrFocusFillAndReportsFocus() {
    // The colours are ARGB values written as decimals, matching the hex values asserted below. At
    // progress 0.5, the point at 0.25 of the width lies in the fill and the point at 0.8 on the
    // bare track.
    val host = tv("""
      mount 30 ZeroTvSeekbar 20 60 280 30 {"progress": 0.5, "trackColor": 4278190335, "fillColor": 4294901760, "knobColor": 4294967295, "restFillColor": 4278255360}
      mount 32 ZeroTvSeekbar 20 120 280 30 {}
    """)
    // While unfocused, the fill uses the rest colour.
    assertEquals(0xFF00FF00.toInt(), pixel(host, 30, 0.25f))
    assertEquals(0xFF0000FF.toInt(), pixel(host, 30, 0.8f))
    host.run("call 30 requestSeekbarFocus")
    assertEquals(listOf("{\"focused\":true}"), events(host, "topZeroFocus"))
    // Once focused, the fill switches to fillColor.
    assertEquals(0xFFFF0000.toInt(), pixel(host, 30, 0.25f))
    host.run("call 32 requestSeekbarFocus")
    // Moving focus to the other seekbar makes this one report focused false and return to the rest
    // colour.
    assertEquals("{\"focused\":false}", events(host, "topZeroFocus")[1])
    assertEquals(0xFF00FF00.toInt(), pixel(host, 30, 0.25f))
  }

  /**
   * Three buttons, the third marked as a separator, plus one coloured tag.
   */
  private val bar = """{"items":[{"id":"play","icon":"resume","label":"Play","focus":true},{"id":"trailer","icon":"trailer","label":"Trailer"},{"id":"list","icon":"fav","label":"My list","sep":true}],"tags":[{"label":"4K","color":"#FFD060"}]}"""

  @Test
  fun actionBarFocusesPressesAndKeepsItsButtonsOnAContentUpdate() {
    val host = tv("mount 10 ZeroActionBar 10 20 300 100 {\"model\": ${json(bar)}}")
    // The bar reports its size once after mounting.
    assertEquals(1, events(host, "topBarSize").size)
    // Right moves focus from play to trailer, and centre presses trailer.
    host.run("key DPAD_RIGHT\nkey DPAD_CENTER")
    assertEquals(listOf("{\"id\":\"play\"}", "{\"id\":\"trailer\"}"), events(host, "topBarFocus"))
    assertEquals(listOf("{\"id\":\"trailer\"}"), events(host, "topBarPress"))
    val trailer = focused(host)!!
    assertTrue(texts(host.view(10)).contains("Trailer"))
    // Same ids and separators: the buttons stay and only their content changes.
    host.run("props 10 {\"model\": ${json(bar.replace("My list", "In list"))}}")
    assertSame(trailer, focused(host))
    assertTrue(texts(host.view(10)).contains("Trailer"))
    // A model that is not valid JSON leaves the last model in place, which is why "In list" still
    // shows. focusItem then moves focus by id.
    host.run("props 10 {\"model\": \"{not json\"}\ncall 10 focusItem [\"list\"]")
    assertEquals("{\"id\":\"list\"}", events(host, "topBarFocus").last())
    assertTrue(texts(host.view(10)).contains("In list"))
    // A moved separator is a new structure: the buttons are built again.
    val list = focused(host)!!
    host.run("props 10 {\"model\": ${json(bar.replace(",\"sep\":true", "").replace("\"label\":\"Trailer\"", "\"label\":\"Trailer\",\"sep\":true"))}}")
    assertNotSame(list, focused(host))
  }

  @Test
  fun actionBarMarkSpinsWhileLoadingOnlyOnTheWindow() {
    val host = tv("mount 10 ZeroActionBar 10 20 300 100 {\"model\": ${json(bar.replace("\"icon\":\"resume\"", "\"icon\":\"mark\",\"loading\":true"))}}")
    val spin = expo.modules.zerostage.MarkView::class.java.getDeclaredField("spinAnim").apply { isAccessible = true }
    val anim = spin.get(Host.find(host.view(10)) { it is expo.modules.zerostage.MarkView }) as android.animation.ValueAnimator
    // The spinner runs while the loading mark is on the window.
    assertTrue(anim.isRunning && !anim.isPaused)
    val view = host.view(10)
    val parent = view.parent as android.view.ViewGroup
    parent.removeView(view)
    // Taking the bar off the window pauses the spinner, and adding it back resumes it.
    assertTrue(anim.isPaused)
    parent.addView(view)
    assertFalse(anim.isPaused)
  }

  /**
   * Column one holds a section and three rows, with English focused. Column two holds a stepper, a
   * timing item, a note and a chips group.
   */
  private val panel = """{"view":"audio","title":"Audio","columns":[{"items":[{"k":"section","title":"Audio"},{"k":"row","id":"a1","label":"English","focus":true},{"k":"row","id":"a2","label":"Japanese"},{"k":"row","id":"a3","label":"French"}]},{"items":[{"k":"stepper","id":"delay","label":"Delay","value":"0 s"},{"k":"timing","offsetMs":200},{"k":"note","text":"Steps of 100 ms"},{"k":"chips","items":[{"id":"c1","label":"Off"}]}]}]}"""

  @Test
  fun avPanelSendsActionsAndCloseAndRestoresFocusAfterARebuild() {
    val host = tv("mount 10 ZeroAvPanel 0 0 1 1 {\"visible\": true, \"model\": ${json(panel)}}\nwait 400")
    // The row marked focus:true is the one focused after showing.
    assertTrue(texts(focused(host)!!).contains("English"))
    // Down and centre act on the a2 row. Right moves to the second column, where centre presses
    // chip c1.
    host.run("key DPAD_DOWN\nkey DPAD_CENTER\nkey DPAD_RIGHT\nkey DPAD_CENTER")
    assertEquals(listOf("{\"id\":\"a2\"}", "{\"id\":\"c1\"}"), events(host, "topAvAction"))
    // Returns to the first column, onto the a2 row.
    host.run("key DPAD_LEFT")
    // The focused row is rebuilt under the same id; a vanished one gives way to the row at its place.
    host.run("props 10 {\"model\": ${json(panel.replace("Japanese", "Japanese 5.1"))}}\nwait 100")
    assertTrue(texts(focused(host)!!).contains("Japanese 5.1"))
    host.run("props 10 {\"model\": ${json(panel.replace("{\"k\":\"row\",\"id\":\"a2\",\"label\":\"Japanese\"},", ""))}}\nwait 100")
    assertTrue(texts(focused(host)!!).contains("French"))
    host.run("key BACK")
    // BACK closes the panel with an empty payload.
    assertEquals(listOf("{}"), events(host, "topAvClose"))
  }

  @Test
  fun focusScopeKeepsFocusFromItsChildrenWhileBlocked() {
    val host = tv("""
      mount 10 ZeroFocusScope 20 20 400 100 {"blocked": true}
      mount 12 ZeroTvButton 0 0 120 60 10 {"restFill": 4282664004, "focusFill": 4294932506}
      call 12 requestButtonFocus
    """)
    // While blocked, the scope keeps its child button from taking focus even on request.
    assertFalse(host.view(12).isFocused)
    host.run("props 10 {\"blocked\": false}\ncall 12 requestButtonFocus")
    assertTrue(host.view(12).isFocused)
  }

  @Test
  fun heroShowsATitleOrAPersonAndItsPartsAndCredits() {
    val host = tv("""
      mount 10 ZeroHero 20 20 600 300 {"colors": {"primary": "#40A0FF"}, "topInset": 10, "part": 0, "creditsHidden": false}
      call 10 setModel [{"id": "m1", "title": "Night Harbor", "chips": [{"label": "2024"}], "genres": [{"label": "Drama"}], "overview": "A boat with no crew.", "cast": [{"name": "Ada Lind", "detail": "Keeper"}], "crew": [{"name": "C. Moss"}], "showCredits": true}, false]
      wait 300
    """)
    assertTrue(texts(host.view(10)).containsAll(listOf("Night Harbor", "2024", "Drama", "A boat with no crew.", "Ada Lind", "C. Moss")))
    // Part 2 hides the title block but keeps the cast.
    host.run("props 10 {\"part\": 2}\nwait 300")
    assertFalse(texts(host.view(10)).contains("Night Harbor"))
    assertTrue(texts(host.view(10)).contains("Ada Lind"))
    // A model of kind person shows the name and overview in the same view.
    host.run("props 10 {\"part\": 0}\ncall 10 setModel [{\"kind\": \"person\", \"id\": \"p1\", \"title\": \"Ada Lind\", \"overview\": \"Born by the sea.\"}, false]\nwait 300")
    assertTrue(texts(host.view(10)).containsAll(listOf("Ada Lind", "Born by the sea.")))
  }

  private fun lineAt(view: View, t: Double): Int =
      view.javaClass.getDeclaredMethod("lineAt", Double::class.javaPrimitiveType).apply { isAccessible = true }.invoke(view, t) as Int

  @Test
  fun lyricsLightTheLineOfTheClockAndReportATappedLine() {
    val host = tv("""
      mount 10 ZeroLyrics 20 20 500 300 {"lines": "[[0, \"First\"], [4500, \"Second\"], [9000, \"Third\"], [14000, \"Fourth\"]]", "fontDp": 24}
      call 10 setClock [5200, false]
      wait 1000
      tap 270 140
    """)
    // The tap reports the start time of the line it hit.
    assertEquals(listOf("{\"startMs\":4500}"), events(host, "topLinePress"))
    val v = host.view(10)
    assertEquals(listOf(-1, 0, 1, 1, 3, 3), listOf(-5.0, 4499.0, 4500.0, 8999.0, 14000.0, 99999.0).map { lineAt(v, it) })
  }

  /**
   * Calls the private current() to get the text the view shows now.
   */
  private fun subtitle(host: Host) = host.view(10).javaClass.getDeclaredMethod("current").apply { isAccessible = true }.invoke(host.view(10)) as String

  @Test
  fun subtitleShowsTheCueOfTheClockWithItsOffsetOrTheTextAlone() {
    val host = tv("""
      mount 10 ZeroSubtitle 0 0 960 540 {"cues": "[[1, 3, \"Hello\"], [2.5, 6, \"Overlap\"], [7, 8, \"Late\"]]"}
      call 10 setClock [2.8, false]
    """)
    // Of the two cues covering 2.8 s, Overlap is shown.
    assertEquals("Overlap", subtitle(host))
    host.run("call 10 setClock [6.5, false]")
    // At 6.5 s no cue is active, so the text is empty.
    assertEquals("", subtitle(host))
    host.run("props 10 {\"offsetMs\": -1000}")
    // With a -1000 ms offset, the 6.5 s clock looks up 7.5 s, which falls inside Late from 7 to 8
    // s.
    assertEquals("Late", subtitle(host))
    host.run("props 10 {\"cues\": \"[]\", \"text\": \"Alone\"}")
    // With no cues, the plain text prop is shown.
    assertEquals("Alone", subtitle(host))
  }

  @Test
  fun tvButtonFocusesPressesAndFollowsItsNextFocusTags() {
    val host = tv("""
      mount 12 ZeroTvButton 20 20 120 60 {"restFill": 4282664004, "focusFill": 4294932506}
      mount 14 ZeroTvButton 160 20 120 60 {"restFill": 4282664004, "focusFill": 4294932506, "preferredFocus": true}
      mount 16 ZeroTvButton 300 20 120 60 {"disabled": true}
      mount 18 ZeroTvButton 20 200 200 60 {"nextFocusUpTag": 14}
      call 12 requestButtonFocus
      key DPAD_RIGHT
      key DPAD_RIGHT
      key DPAD_CENTER
      key DPAD_DOWN
      key DPAD_UP
    """)
    // Focus goes to 14 from preferredFocus, then to 12 on request, then to 14 on the first right.
    // The second right finds no enabled button and gives no event. Down reaches 18, and up follows
    // its nextFocusUpTag to 14.
    assertEquals(listOf(14, 12, 14, 18, 14), host.lines.filter { it.endsWith("topZeroFocus {\"focused\":true}") }.map { it.split(" ")[1].toInt() })
    assertEquals(listOf("event 14 topZeroPress {}"), host.lines.filter { it.contains("topZeroPress") })
    // Unfocused button 12 shows its restFill, 4282664004, which is 0xFF444444.
    assertEquals(0xFF444444.toInt(), pixel(host, 12, 0.5f))
    assertTrue(android.graphics.Color.red(pixel(host, 14, 0.5f)) > 0xF0)
  }

  @Test
  fun backdropShowsPicturesAndPlaysTrailersToTheirEnd() {
    val media = File("target/test-classes/media").absolutePath
    // Writes a file with a video name but text content, so playing it fails.
    File("target/not-a-video.mp4").writeText("not a video")
    val host = tv("""
      device decoders
      mount 10 ZeroBackdrop 0 0 320 180 {"wallpaper": "$media/poster.png"}
      call 10 show ["$media/poster.png", "m1", false]
      wait 300
      call 10 playTrailer ["m2", "$media/trailer.mp4", null]
      call 10 playTrailer ["m1", "${File("target/not-a-video.mp4").absolutePath}", null]
      wait 500
      call 10 playTrailer ["m1", "$media/trailer.mp4", null]
      wait 1000
      call 10 setImmersive [true, 100]
      key DPAD_DOWN
      wait 9000
    """)
    val shown = pixel(host, 10, 0.5f)
    // At the end, the centre pixel is clearly more red than blue, so an image is drawn rather than
    // an empty view.
    assertTrue(android.graphics.Color.red(shown) > android.graphics.Color.blue(shown) + 20)
    // Starting m1's trailer stops m2's. The bad file gives m1 an error, and the real one then
    // plays. After immersive mode and a key, m1 reports wake, then ending and ended.
    assertEquals(listOf("m2 stopped", "m1 error", "m1 playing", "m1 wake", "m1 ending", "m1 ended"),
        events(host, "topTrailer").map { org.json.JSONObject(it).let { o -> o.getString("id") + " " + o.getString("state") } })
  }

  @Test
  fun keyGateStealsOneWholePressForItsOwnerAndLetsOthersPass() {
    val host = tv("")
    val window = host.activity.window
    expo.modules.zerostage.KeyGate.install(window)
    var woken = 0
    val owner = Any()
    expo.modules.zerostage.KeyGate.arm(owner) { woken++ }
    // Disarming with a different owner leaves the gate armed.
    expo.modules.zerostage.KeyGate.disarm(Any())
    // Sends a key through the window's callback and returns whether it was consumed.
    fun key(action: Int, code: Int, repeat: Int = 0) =
        window.callback.dispatchKeyEvent(android.view.KeyEvent(0, 0, action, code, repeat))
    val down = android.view.KeyEvent.ACTION_DOWN
    val up = android.view.KeyEvent.ACTION_UP
    // An up key with no armed down key passes through.
    assertFalse(key(up, android.view.KeyEvent.KEYCODE_DPAD_LEFT))
    assertTrue(key(down, android.view.KeyEvent.KEYCODE_DPAD_DOWN))
    assertTrue(key(down, android.view.KeyEvent.KEYCODE_DPAD_DOWN, 1))
    assertTrue(key(up, android.view.KeyEvent.KEYCODE_DPAD_DOWN))
    // The down key, its repeat and its up key are all consumed, and the callback runs once for the
    // whole press.
    assertEquals(1, woken)
    expo.modules.zerostage.KeyGate.arm(owner) { woken++ }
    expo.modules.zerostage.KeyGate.disarm(owner)
    key(down, android.view.KeyEvent.KEYCODE_DPAD_DOWN)
    // After the owner disarms, the next press passes and the callback does not run.
    assertEquals(1, woken)
  }
}
