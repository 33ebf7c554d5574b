/*
 * Starts the test Host as a phone or as a TV and checks startup, D-pad movement along a horizontal
 * row, recent-focus restore, focus left on a detached view, and the back key. Most cases feed Host
 * script lines. A mount line gives a tag, a type, x, y, width and height, then an optional parent
 * tag, then props. A key line sends a D-pad key, and a module line calls a native method whose
 * answer appears as a result line. Focus is checked through view ids, which the assertions show
 * equal the mount tags.
 */
package com.brinora.zero.media

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.brinora.zero.host.Host
import com.facebook.react.runtime.ReactSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * A 300 px wide scroller holds 520 px of content with four 120 px buttons spaced 130 apart. The
   * last button ends at 510, so reaching it needs the row to scroll.
   */
  private val row = """
    mount 10 AndroidHorizontalScrollView 0 40 300 80 {}
    mount 20 AndroidHorizontalScrollContentView 0 0 520 80 10 {}
    mount 22 ZeroTvButton 0 0 120 80 20 {}
    mount 24 ZeroTvButton 130 0 120 80 20 {}
    mount 26 ZeroTvButton 260 0 120 80 20 {}
    mount 28 ZeroTvButton 390 0 120 80 20 {}
  """

  @After fun endProcess() = Host.endProcess()

  /**
   * Returns the id of whatever holds focus in the decor view, or null when nothing does.
   */
  private fun focusedTag(host: Host) = host.activity.window.decorView.findFocus()?.id

  @Test
  fun phoneStartShowsTheReactSurface() {
    val host = Host(print = {}).start()
    assertTrue(host.lines[0].startsWith("started phone surface "))
    assertNotNull(Host.find(host.activity.window.decorView) { it is ReactSurfaceView })
    // On a phone the scroller is not installed: focus moves, but nothing is remembered.
    host.run(row + "key DPAD_RIGHT\nkey DPAD_RIGHT\nmodule ZeroSystemControl.restoreRecentFocus")
    assertEquals(24, focusedTag(host))
    // A result of 0 means no view was remembered to restore.
    assertEquals("result ZeroSystemControl.restoreRecentFocus 0", host.lines.last())
  }

  @Test
  fun tvRowKeysMoveFocusAlongTheRowKeepingItInView() {
    // Four rights from the row's start end on the last button, 28.
    val host = Host(tv = true, print = {}).start().run(row + "key DPAD_RIGHT\nkey DPAD_RIGHT\nkey DPAD_RIGHT\nkey DPAD_RIGHT")
    assertEquals(28, focusedTag(host))
    val scroll = host.view(10)
    val last = host.view(28)
    // The last button's right edge is 510, so it stays inside the 300 px viewport only if scrollX
    // is at least 210.
    assertTrue(last.right - scroll.scrollX <= scroll.width)
    // Mid-row keys are the scroller's, down and up; at the row's edge the key goes on.
    host.step("key DPAD_LEFT")
    val now = android.os.SystemClock.uptimeMillis()
    // The key events are built by hand from downTime, eventTime, action, code and repeat count,
    // and go straight to the scroller without the activity's dispatch.
    assertTrue(TvRowFocusScroller.onKey(host.activity, KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0)))
    assertTrue(TvRowFocusScroller.onKey(host.activity, KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0)))
    // The handled down and up pair moved focus from 26 to the row's last button.
    assertEquals(28, focusedTag(host))
    assertFalse(TvRowFocusScroller.onKey(host.activity, KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0)))
    assertFalse(TvRowFocusScroller.onKey(host.activity, KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0)))
    // A vertical key is not the row scroller's, even with focus inside the row.
    assertFalse(TvRowFocusScroller.onKey(host.activity, KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)))
  }

  @Test
  fun restoreRecentFocusGivesBackTheNewestAttachedView() {
    val host = Host(tv = true, print = {}).start()
    host.step("module ZeroSystemControl.restoreRecentFocus")
    // Before any view has been focused there is nothing to give back, so the result is 0.
    assertEquals("result ZeroSystemControl.restoreRecentFocus 0", host.lines.last())
    host.run(row + "key DPAD_RIGHT\nkey DPAD_RIGHT")
    val newest = host.view(24)
    (newest.parent as android.view.ViewGroup).removeView(newest)
    host.view(26).requestFocus()
    host.step("module ZeroSystemControl.restoreRecentFocus")
    // 26 is the newest focused view still attached, so restore returns it.
    assertEquals("result ZeroSystemControl.restoreRecentFocus 26", host.lines.last())
    host.activity.window.decorView.findFocus()?.clearFocus()
    (host.view(26).parent as android.view.ViewGroup).removeView(host.view(26))
    host.step("module ZeroSystemControl.restoreRecentFocus")
    // With 24 and 26 both detached and nothing focused, restore falls back to 22, an earlier
    // focused view, and focuses it again.
    assertEquals("result ZeroSystemControl.restoreRecentFocus 22", host.lines.last())
    assertEquals(22, focusedTag(host))
  }

  @Test
  fun tvDropsFocusLeftOnADetachedView() {
    val host = Host(tv = true, print = {}).start()
    // detachViewFromParent is protected, so this subclass exposes it. The child then leaves the
    // tree without the focus clean-up that removeView does.
    val holder = object : FrameLayout(host.activity) { fun detach(v: View) = detachViewFromParent(v) }
    val child = View(host.activity).apply { isFocusable = true; id = 40 }
    holder.addView(child, 100, 100)
    (Host.find(host.activity.window.decorView) { it is ReactSurfaceView } as ReactSurfaceView).addView(holder, 200, 200)
    // Lets the host lay out the new views before keys arrive.
    host.pass(50)
    host.step("key DPAD_DOWN")
    // The first down key lands on the only focusable child, whose id is 40.
    assertEquals(40, focusedTag(host))
    holder.detach(child)
    host.step("key DPAD_DOWN")
    // On the TV, the next key notices that focus sits on a detached view and drops it, so no view
    // holds focus.
    assertNull(focusedTag(host))
  }

  @Test
  fun backMovesTheTaskBackUpToApi30() {
    val host = Host(print = {}).start()
    // SDK_INT is static, so the test writes it by reflection to take the branch for API 30 and
    // below.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    shadowOf(host.activity).setIsTaskRoot(true)
    // With the activity as its task's root on API 30, a default back press moves the task to the
    // back instead of finishing.
    host.activity.invokeDefaultOnBackPressed()
    assertTrue(shadowOf(host.activity).isTaskMovedToBack)
    assertFalse(host.activity.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    host.activity.invokeDefaultOnBackPressed()
    // At API 35 the same back press finishes the activity.
    assertTrue(host.activity.isFinishing)
  }
}
