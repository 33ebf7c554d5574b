/*
 * Drives the ZeroStage view on a TV host with D-pad keys, props and waits. It checks the events
 * the view emits, the texts its StagePanel shows and a poster's drawn pixels. stage() mounts it as
 * tag 10 with two rows, events() keeps tag 10's events other than topFocus, and keys() returns
 * only the events its own keys added. Native graphics mode lets a card be drawn into a real
 * bitmap.
 */
package com.brinora.zero.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.brinora.zero.host.Host
import expo.modules.zerostage.PictureView
import expo.modules.zerostage.StagePanel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StageViewTest {
  @After fun endProcess() = Host.endProcess()

  /**
   * Row "new" has total 4 but three items, so index 3 is a slot with no item; m2 is the one item
   * with a trailer.
   */
  private val rows = """[
    {"key": "new", "label": "New", "total": 4, "items": [{"id": "m1", "name": "Night Harbor"}, {"id": "m2", "name": "Salt Road", "hasTrailer": true}, {"id": "m3", "name": "Quiet Field"}]},
    {"key": "top", "label": "Top", "total": 2, "items": [{"id": "t1", "name": "Glass Tide"}, {"id": "t2", "name": "Long Hours"}]}]"""

  /**
   * The extra text lands inside the props object, so callers start it with a comma. The rows'
   * newlines are stripped because Host.run treats each line as one command.
   */
  private fun stage(extra: String = ""): Host = Host(tv = true, print = {}).start().run("""
    mount 10 ZeroStage 0 40 960 500 {"metrics": {"posterW": 150, "backdropW": 420, "stripW": 110, "stripH": 62, "featuredH": 225}, "rowCount": 3, "resetKey": "a", "autoFocus": true, "rows": ${rows.replace("\n", "")}$extra}
    wait 100
  """)

  private fun events(host: Host) = host.lines.filter { it.startsWith("event 10 ") && !it.contains("topFocus") }.map { it.removePrefix("event 10 ") }

  private fun keys(host: Host, vararg names: String): List<String> {
    // Counting first leaves out earlier events, including those from mounting.
    val before = events(host).size
    names.forEach { host.step("key $it") }
    return events(host).drop(before)
  }

  private fun panelTexts(host: Host): List<String> {
    val out = ArrayList<String>()
    val panel = Host.find(host.view(10)) { it is StagePanel }!!
    // A text counts only while its parent is visible (alpha above 0). The lambda returns false, so
    // the search walks the whole tree instead of stopping at a match.
    Host.find(panel) { if (it is TextView && (it.parent as View).alpha > 0f) out.add(it.text.toString()); false }
    return out
  }

  @Test
  fun movesOpensAndFeaturesTheFocusedItem() {
    // autoFocus gives the view focus at mount, with "new" at index 0 featured.
    val host = stage()
    assertTrue(host.view(10).isFocused)
    assertTrue(panelTexts(host).contains("Night Harbor"))
    // RIGHT moves to m2 in "new" and starts its countdown; DOWN moves to stage 1, row "top", at
    // index 0; CENTER opens t1.
    assertEquals(listOf(
        "topIndexChange {\"index\":1,\"rowKey\":\"new\"}",
        "topCountdownStart {\"index\":1,\"id\":\"m2\",\"rowKey\":\"new\"}",
        "topStageChange {\"stage\":1,\"rowKey\":\"top\"}",
        "topOpen {\"index\":0,\"id\":\"t1\",\"rowKey\":\"top\"}"),
        keys(host, "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER"))
    assertTrue(panelTexts(host).contains("Glass Tide"))
    // The long key sends repeats flagged as a long press, giving topLongPress for the same item.
    host.run("key DPAD_CENTER long")
    assertEquals("topLongPress {\"index\":0,\"id\":\"t1\",\"rowKey\":\"top\"}", events(host).last())
    // Credits whose id matches the focused item add its cast to the panel.
    host.run("props 10 {\"credits\": {\"id\": \"t1\", \"cast\": [{\"name\": \"Ada Lind\", \"role\": \"Keeper\"}]}}")
    assertTrue(panelTexts(host).any { it.startsWith("Ada Lind") })
  }

  @Test
  fun aPosterFirstLaidOutWithNoHeightLoadsOnceItHasOne() {
    val poster = File("target/test-classes/media/poster.png").absolutePath
    // featuredH is 0 at mount, so the card is first laid out with no height; the second props
    // gives 225 and the wait lets the image load.
    val host = Host(tv = true, print = {}).start().run("""
      mount 10 ZeroStage 0 40 960 500 {"metrics": {"posterW": 150, "backdropW": 420, "featuredH": 0}, "rowCount": 1, "resetKey": "a", "rows": [{"key": "new", "label": "New", "total": 1, "items": [{"id": "m1", "name": "Night Harbor", "poster": "$poster"}]}]}
      wait 100
      props 10 {"metrics": {"posterW": 150, "backdropW": 420, "featuredH": 225}}
      wait 300
    """)
    val card = Host.find(host.view(10)) { it is PictureView && it.title == "Night Harbor" }!!
    val bitmap = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888)
    card.draw(Canvas(bitmap))
    // Drawing the card into a bitmap checks what it shows: a pixel at mid-width, a quarter down,
    // must be red by more than 20 over blue.
    val p = bitmap.getPixel(card.width / 2, card.height / 4)
    assertTrue(Color.red(p) > Color.blue(p) + 20)
  }

  @Test
  fun edgesKeepTheirPlaceRowsKeepTheirIndicesAndResetReturnsToTheStart() {
    // Starts on stage 1 ("top") with "new" placed at index 2.
    val host = stage(""", "stage": 1, "indices": {"new": 2}""")
    // Row "top" at index 0 and the last row: left and down go elsewhere.
    assertEquals(emptyList<String>(), keys(host, "DPAD_LEFT", "DPAD_DOWN"))
    // Within "top", RIGHT reaches index 1, its last, so one more RIGHT gives nothing.
    assertEquals("topIndexChange {\"index\":1,\"rowKey\":\"top\"}", keys(host, "DPAD_RIGHT").single())
    assertEquals(emptyList<String>(), keys(host, "DPAD_RIGHT"))
    // UP moves back to "new"; that event is not checked.
    keys(host, "DPAD_UP")
    // "new" starts at its given index; the dummy item 3 (total 4) can be reached, not opened.
    assertEquals("topIndexChange {\"index\":3,\"rowKey\":\"new\"}", keys(host, "DPAD_RIGHT").single())
    // At index 3 of total 4, RIGHT goes no further, CENTER opens nothing, and UP from the first
    // row gives no event.
    assertEquals(emptyList<String>(), keys(host, "DPAD_RIGHT", "DPAD_CENTER", "DPAD_UP"))
    // "top" kept index 1, so DOWN then CENTER opens t2.
    assertEquals("topOpen {\"index\":1,\"id\":\"t2\",\"rowKey\":\"top\"}", keys(host, "DPAD_DOWN", "DPAD_CENTER").last())
    host.run("props 10 {\"resetKey\": \"b\"}")
    // The new resetKey returned to the starting stage and indices: UP from "top" lands on "new" at
    // its given index 2, not the 3 left there, so CENTER opens m3.
    assertEquals("topOpen {\"index\":2,\"id\":\"m3\",\"rowKey\":\"new\"}", keys(host, "DPAD_UP", "DPAD_CENTER").last())
  }

  @Test
  fun countdownRunsOutCancelsOnAKeyAndGivesWayToATrailer() {
    // Starting on m2 makes the mount's only event a countdownStart.
    val host = stage(""", "indices": {"new": 1}""")
    assertTrue(events(host).single().startsWith("topCountdownStart"))
    // BACK one second in cancels the countdown; four more seconds bring no done event.
    host.run("wait 1000\nkey BACK\nwait 4000")
    assertFalse(events(host).any { it.startsWith("topCountdownDone") })
    // Leaving m2 and returning to it starts the countdown again, and 4.2 s later it finishes.
    keys(host, "DPAD_LEFT", "DPAD_RIGHT")
    host.run("wait 4200")
    assertEquals("topCountdownDone {\"index\":1,\"id\":\"m2\",\"rowKey\":\"new\"}", events(host).last())
    // An active trailer hides the panel (alpha 0); clearing it shows the panel again.
    host.run("props 10 {\"trailerActive\": true}")
    assertEquals(0f, Host.find(host.view(10)) { it is StagePanel }!!.alpha)
    // Credits for an item no longer shown are ignored.
    host.run("props 10 {\"trailerActive\": false, \"credits\": {\"id\": \"m1\", \"cast\": [{\"name\": \"Stale\"}]}}")
    assertEquals(1f, Host.find(host.view(10)) { it is StagePanel }!!.alpha)
    assertFalse(panelTexts(host).any { it.startsWith("Stale") })
  }
}
