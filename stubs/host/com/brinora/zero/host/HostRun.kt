/*
 * The start command's entry (build/start.sh): runs the script file named by -Dhost.script in the
 * app under Robolectric, on a phone or, with -Dhost.tv=true, on a TV. Not a test: the test run
 * leaves it out.
 */
package com.brinora.zero.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
  @Test
  fun run() {
    val script = File(System.getProperty("host.script"))
    // An app that exits (ZeroSystemControl.restart) shows what it started on its way out.
    Runtime.getRuntime().addShutdownHook(Thread {
      val next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() ?: return@Thread
      println("exit: started ${next.component?.className} flags=0x${Integer.toHexString(next.flags)}")
    })
    Host(tv = System.getProperty("host.tv") == "true").start().run(script.readText())
  }
}
