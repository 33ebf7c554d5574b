package com.brinora.zero.media

import android.app.Activity
import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView

import java.lang.ref.WeakReference

/**
 * TV D-pad help for rows that scroll sideways.
 *
 * While LEFT/RIGHT moves focus along a [HorizontalScrollView] row, the next item is found in that
 * row, focused, and scrolled fully into view; only those keys (their down and up) are consumed.
 * At a row's edge the key goes on to React Native. Recently focused views are remembered, so that
 * [restoreRecent] can give focus back to the newest one still attached.
 */
object TvRowFocusScroller {
  private const val MAX_RECENT = 8

  // Newest last. Weak, so a remembered view never outlives its screen.
  private val recent = ArrayList<WeakReference<View>>()
  // The key whose down was consumed here; its up is consumed too.
  private var consumedKey = KeyEvent.KEYCODE_UNKNOWN

  fun install(activity: Activity) {
    activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
      if (newFocus != null) remember(newFocus)
    }
  }

  fun onKey(activity: Activity, event: KeyEvent): Boolean {
    val direction = when (event.keyCode) {
      KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
      else -> return false
    }
    if (event.action == KeyEvent.ACTION_UP) {
      val mine = consumedKey == event.keyCode
      consumedKey = KeyEvent.KEYCODE_UNKNOWN
      return mine
    }
    if (event.action != KeyEvent.ACTION_DOWN) return false
    consumedKey = KeyEvent.KEYCODE_UNKNOWN
    val focused = activity.window?.decorView?.findFocus() ?: return false
    val row = rowOf(focused) ?: return false
    val next = FocusFinder.getInstance().findNextFocus(row, focused, direction) ?: return false
    if (!next.requestFocus(direction)) return false
    scrollIntoView(row, next)
    consumedKey = event.keyCode
    return true
  }

  /** Focuses the newest remembered view still attached; returns its id (React tag), 0 if none. */
  fun restoreRecent(): Int {
    for (i in recent.indices.reversed()) {
      val view = recent[i].get() ?: continue
      if (view.isAttachedToWindow && view.isShown && view.requestFocus()) return view.id
    }
    return 0
  }

  private fun remember(view: View) {
    // Only views with an id can be named back to JS.
    if (view.id == View.NO_ID) return
    recent.removeAll { it.get() == null || it.get() === view }
    recent.add(WeakReference(view))
    if (recent.size > MAX_RECENT) recent.removeAt(0)
  }

  private fun rowOf(view: View): HorizontalScrollView? {
    var p = view.parent
    while (p is View) {
      if (p is HorizontalScrollView) return p
      p = p.parent
    }
    return null
  }

  private fun scrollIntoView(row: HorizontalScrollView, item: View) {
    val r = Rect()
    item.getDrawingRect(r)
    row.offsetDescendantRectToMyCoords(item, r)
    val left = row.scrollX + row.paddingLeft
    val right = row.scrollX + row.width - row.paddingRight
    val dx = when {
      r.left < left -> r.left - left
      r.right > right -> r.right - right
      else -> 0
    }
    if (dx != 0) row.scrollBy(dx, 0)
  }
}
