/*
 * Runs the app in a second JVM, through JUnitCore and HostRun, because restart ends the process.
 * The script restarts, then asks for a later call that must never answer.
 */
package com.brinora.zero.media

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ZeroSystemControl.restart, watched from outside the JVM that runs the app. */
class RestartTest {
  @Test
  fun restartStartsTheLauncherAnewAndExitsWithZero() {
    val script = File.createTempFile("restart", ".txt")
    script.writeText("module ZeroSystemControl.restart\nmodule ZeroSystemControl.restoreRecentFocus\n")
    val java = File(System.getProperty("java.home"), "bin/java").path
    // The child gets this JVM's classpath and reads its script from the host.script property.
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "-Drobolectric.usePreinstrumentedJars=false", "-Dhost.script=${script.path}",
        "org.junit.runner.JUnitCore", "com.brinora.zero.host.HostRun")
        .redirectErrorStream(true).start()
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    val output = process.inputStream.bufferedReader().readText()
    assertTrue(process.waitFor(3, TimeUnit.MINUTES))
    assertEquals(output, 0, process.exitValue())
    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, as makeRestartActivityTask sets them.
    assertTrue(output, output.contains("exit: started com.brinora.zero.media.MainActivity flags=0x10008000"))
    // No result for the second line shows the process exited at restart.
    assertFalse(output, output.contains("result ZeroSystemControl.restoreRecentFocus"))
  }
}
