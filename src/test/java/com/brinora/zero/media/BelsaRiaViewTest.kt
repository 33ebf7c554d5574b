/*
 * Mounts the mpv-backed BelsaRiaView in the test Host and checks its load event, its track lists,
 * playback commands and the end-of-file events. It also checks how cleared props return mpv to its
 * defaults. Events come back as "event 10 name json" lines, and the helpers parse their payloads.
 * Each test waits for events by advancing the host instead of sleeping. The player is released
 * after each test before the host process ends.
 */
package com.brinora.zero.media

import com.belsaria.BelsaRiaView
import com.belsaria.MPVLib
import com.brinora.zero.host.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BelsaRiaViewTest {
  private val media = File("target/test-classes/media").absolutePath
  private lateinit var host: Host

  /**
   * Releases the view's player first; the view must still be mounted at tag 10 here.
   */
  @After fun endProcess() {
    (host.view(10) as BelsaRiaView).release()
    Host.endProcess()
  }

  /**
   * Returns the JSON payload of each event with this name from view 10, in order.
   */
  private fun events(name: String) = host.lines.filter { it.startsWith("event 10 $name ") }.map { JSONObject(it.substringAfter("$name ")) }

  private fun waitFor(name: String) {
    // Advances the host in 100 ms steps, at most 100 times, until the event appears. It does not
    // fail by itself; the assertions after it do.
    for (i in 0 until 100) if (events(name).isEmpty()) host.pass(100)
  }

  @Test
  fun playsAFileAndReportsItsTracksStateAndEnd() {
    host = Host(print = {}).start().run("""
      mount 10 BelsaRiaView 0 0 320 180 {"src": {"uri": "$media/two-audio.mkv"}, "langsPref": {"audio": "jpn"}, "paused": true}
    """)
    waitFor("topLoad")
    val load = events("topLoad").single()
    assertEquals(3.0, load.getDouble("duration"), 0.2)
    assertEquals("{\"width\":64,\"orientation\":\"landscape\",\"height\":48}", load.getJSONObject("naturalSize").toString())
    // The audio preference for jpn selects track 2. The English track carries a title and the
    // Japanese one does not.
    assertEquals("[{\"language\":\"eng\",\"id\":1,\"title\":\"English\",\"selected\":false},{\"language\":\"jpn\",\"id\":2,\"selected\":true}]",
        load.getJSONArray("audioTracks").toString())
    assertEquals("[{\"language\":\"eng\",\"id\":1,\"selected\":false}]", load.getJSONArray("textTracks").toString())
    assertEquals(1, load.getJSONArray("videoTracks").length())
    // Switches audio to track 1, seeks to 1.5 s and then unpauses.
    host.run("command 10 setPropInt [\"aid\", 1]\ncommand 10 seek [1.5]\nprops 10 {\"paused\": false}")
    waitFor("topEnd")
    // The manual aid choice holds to the end and is not overridden by the language preference.
    assertEquals(1, MPVLib.getPropertyInt("aid"))
    assertTrue(events("topPlaybackStateChanged").any { it.getBoolean("isSeeking") })
    assertTrue(events("topPlaybackStateChanged").last().getBoolean("isPlaying"))
    // After the seek to 1.5 s, progress reaches at least 2 s before the end.
    assertTrue(events("topProgress").any { it.getDouble("currentTime") >= 2.0 })
    assertEquals(1, events("topEnd").size)
    host.run("props 10 {\"src\": {\"uri\": \"$media/missing.mkv\"}}")
    waitFor("topError")
    // Loading a missing file reports the error string "loading failed".
    assertEquals("loading failed", events("topError").single().getJSONObject("error").getString("errorString"))
  }

  @Test
  fun endReasonsAndRemovedPropsMapOntoEventsAndDefaults() {
    host = Host(print = {}).start().run("""
      mount 10 BelsaRiaView 0 0 320 180 {"volume": 30, "rate": 2, "paused": true, "muted": true}
    """)
    assertEquals(30, MPVLib.getPropertyInt("volume"))
    // Setting props to null restores mpv's defaults: volume 100, speed 1, no pause and no mute.
    host.run("props 10 {\"volume\": null, \"rate\": null, \"paused\": null, \"muted\": null}")
    assertEquals(100, MPVLib.getPropertyInt("volume"))
    assertEquals(1.0, MPVLib.getPropertyDouble("speed")!!, 0.0)
    assertEquals(false, MPVLib.getPropertyBoolean("pause"))
    assertEquals(false, MPVLib.getPropertyBoolean("mute"))
    val view = host.view(10) as BelsaRiaView
    // End reasons are fed to the view directly instead of playing a file.
    view.eventFileEnd(MPVLib.MpvEndFileReason.MPV_END_FILE_REASON_QUIT, null)
    view.eventFileEnd(MPVLib.MpvEndFileReason.MPV_END_FILE_REASON_REDIRECT, null)
    view.eventFileEnd(MPVLib.MpvEndFileReason.MPV_END_FILE_REASON_ERROR, null)
    view.eventFileEnd(MPVLib.MpvEndFileReason.MPV_END_FILE_REASON_EOF, null)
    // Lets the dispatched events reach the host output.
    host.pass(50)
    // Only quit and redirect produce topStop, carrying their reason numbers 3 and 5. Error becomes
    // topError and EOF becomes topEnd.
    assertEquals(listOf(3, 5), events("topStop").map { it.getInt("reason") })
    assertEquals("playback failed", events("topError").single().getJSONObject("error").getString("errorString"))
    assertEquals(1, events("topEnd").size)
  }
}
