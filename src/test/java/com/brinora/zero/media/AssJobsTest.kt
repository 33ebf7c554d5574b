/*
 * Tests the ASS subtitle jobs against media files in the test resources. They cover track listing,
 * extraction with caching and fallbacks, the header rebuild in writeAss, draining the tap with
 * marks, and what the overlay draws at given times. Module calls finish on another thread, so call
 * keeps advancing the host until a result line for the call appears, and returns only its value.
 * Every test sets host first, because call, extract and yellowPixels all read it.
 */
package com.brinora.zero.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.brinora.zero.host.Host
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** AssExtractor, AssTap after the player's parsing, and the AssOverlay view, on project-made media. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssJobsTest {
  /**
   * Media files come from the test resources as copied under target/test-classes, and the path is
   * resolved against the working directory.
   */
  private val media = File("target/test-classes/media").absolutePath
  private val mkv = "$media/two-ass.mkv"
  private lateinit var host: Host

  @After fun endProcess() = Host.endProcess()

  /** Runs a module call and waits for its promise (the module works on its own thread). */
  private fun call(line: String): String {
    // Only lines printed after this call are searched, so an older result line cannot answer it.
    val before = host.lines.size
    host.step(line)
    // Polls up to 200 times, advancing the host 20 ms between checks, which gives about 4 s of
    // host time.
    for (i in 0 until 200) {
      // A result line reads "result Module.method value". The two substringAfter calls drop the
      // word and the method name, so "result ZeroSystemControl.restoreRecentFocus 26" yields "26".
      host.lines.drop(before).firstOrNull { it.startsWith("result ") }?.let { return it.substringAfter(' ').substringAfter(' ') }
      host.pass(20)
    }
    // Fails the test when no result appears within the polling budget.
    error("no result for $line")
  }

  /**
   * The arguments are the source path, an empty options object, the track index and the quoted
   * language. The reply is wrapped in brackets so both a JSON string and null parse; JSON null is
   * not a String, so the as? cast returns null.
   */
  private fun extract(index: Int, language: String?, source: String = mkv): String? =
      (JSONArray("[" + call("module AssExtractor.extractAss [\"$source\", {}, $index, ${JSONObject.quote(language)}]") + "]").get(0) as? String)

  @Test
  fun extractorListsTracksAndRebuildsACachedAssFile() {
    host = Host(print = {}).start()
    // The mkv has two ASS tracks, indexed 1 and 2. The mp4 has none, so its list is empty.
    assertEquals("[{\"index\":1,\"language\":\"en\"},{\"index\":2,\"language\":\"fr\"}]", call("module AssExtractor.listAssTracks [\"$mkv\", {}]"))
    assertEquals("[]", call("module AssExtractor.listAssTracks [\"$media/trailer.mp4\", {}]"))
    // Extraction returns the path of the written .ass file.
    val english = File(extract(1, "en")!!)
    val text = english.readText()
    assertTrue(text.startsWith("[Script Info]"))
    assertTrue(text.contains("Style: Default,DejaVu Sans,36"))
    // Each sample is an event in the header's Format order at its own time.
    assertEquals(listOf("Dialogue: 0,0:00:00.50,0:00:01.50,Default,,0,0,0,,Hello from the harbor",
        "Dialogue: 0,0:00:02.00,0:00:03.00,Default,,0,0,0,,The tide is turning"), text.lines().filter { it.startsWith("Dialogue:") })
    // A second call is served from the cache.
    english.appendText("; cached\n")
    // The appended marker survives, so the second extraction reused the existing file instead of
    // writing it again.
    assertTrue(File(extract(1, "en")!!).readText().endsWith("; cached\n"))
    // A wrong index falls back by language, else to the first ASS track.
    assertTrue(File(extract(0, "fr")!!).readText().contains("Bonjour du port"))
    // Neither index 7 nor language "xx" matches, so the first ASS track, the English one, is used.
    assertTrue(File(extract(7, "xx")!!).readText().contains("Hello from the harbor"))
    // A file with no ASS track and a file that does not exist both return null.
    assertEquals(null, extract(1, null, "$media/trailer.mp4"))
    assertEquals(null, extract(1, null, "$media/missing.mkv"))
  }

  @Test
  fun cacheKeysAndHeaderRebuild() {
    host = Host(print = {}).start()
    // Index -1 is resolved by language, and the two languages get different cache paths.
    assertNotEquals(extract(-1, "en"), extract(-1, "fr"))
    // writeAss is private and static, so it is reached by reflection and invoked with a null
    // receiver. Its arguments are the output file, the header text and the event lines.
    val write = AssExtractorModule::class.java.getDeclaredMethod("writeAss", File::class.java, String::class.java, String::class.java)
        .apply { isAccessible = true }
    val out = File.createTempFile("rebuilt", ".ass")
    write.invoke(null, out, "[Script Info]\r\nTitle: x\r\n\r\n", "Dialogue: a\n")
    // CRLF endings become LF. Because the header has no [Events] section, one is added with the
    // default Format line before the dialogue.
    assertEquals("[Script Info]\nTitle: x\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\nDialogue: a\n", out.readText())
    write.invoke(null, out, "[Script Info]\n[Events]\nFormat:Layer, Start\n", "Dialogue: b\n")
    // A header that already has [Events] and a Format line is kept as given, even with no space
    // after "Format:".
    assertEquals("[Script Info]\n[Events]\nFormat:Layer, Start\nDialogue: b\n", out.readText())
  }

  @Test
  fun tapDrainsWhatThePlayersParserSawPastEachMark() {
    // Plays the mkv for 1.5 s so the player's parser sees both tracks.
    host = Host(print = {}).start().run("play $mkv\nwait 1500")
    // An empty marks object asks for everything: each track with its header and lines.
    val first = JSONObject(call("module AssTap.drain [{}]"))
    val tracks = first.getJSONArray("tracks")
    assertEquals(2, tracks.length())
    val english = (0 until 2).map { tracks.getJSONObject(it) }.single { it.getString("language") == "en" }
    assertTrue(english.getJSONArray("header").join("\n").contains("[Script Info]"))
    assertEquals(2, english.getJSONArray("lines").length())
    assertTrue(english.getJSONArray("lines").getString(1).endsWith("The tide is turning"))
    // Nothing new was parsed since the last drain, so changed is false.
    assertFalse(JSONObject(call("module AssTap.drain [{}]")).getBoolean("changed"))
    host.run("play $mkv\nwait 1500")
    val key = english.getString("key")
    // The mark gives the count of lines already seen for that key. The reply then leaves out the
    // header and holds only the one line past the mark.
    val marked = JSONObject(call("module AssTap.drain [{\"$key\": 1}]")).getJSONArray("tracks")
    val again = (0 until marked.length()).map { marked.getJSONObject(it) }.single { it.getString("key") == key }
    assertFalse(again.has("header"))
    assertEquals(1, again.getJSONArray("lines").length())
  }

  private fun yellowPixels(): Int {
    // Draws view 10 into a bitmap and counts near-yellow pixels: strong red and green with little
    // blue. It checks every second pixel on both axes, a quarter of the area.
    val v = host.view(10)
    val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bitmap))
    var n = 0
    for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2) {
      val p = bitmap.getPixel(x, y)
      if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 80) n++
    }
    return n
  }

  @Test
  fun overlayDrawsTheCueAtItsTimeAndNothingBetweenCues() {
    host = Host(print = {}).start().run("""
      mount 10 AssOverlay 0 0 300 170 {"src": "$media/harbor.ass", "videoWidth": 640, "videoHeight": 360, "time": 600}
      wait 300
    """)
    // At 600 ms the cue is on screen, so many yellow pixels show.
    assertTrue(yellowPixels() > 50)
    host.run("props 10 {\"time\": 2000}\nwait 300")
    // At 2000 ms no cue is active, so no yellow pixel remains.
    assertEquals(0, yellowPixels())
    // Taken off the window and put back, it renders again.
    val view = host.view(10)
    (view.parent as android.view.ViewGroup).run { removeView(view); addView(view) }
    // After the detach and reattach, returning to 600 ms must draw the cue again.
    host.run("props 10 {\"time\": 600}\nwait 300")
    assertTrue(yellowPixels() > 50)
  }
}
