/*
 * Intercepts key events for a window and can run a one-shot handler on the next key press. install
 * wraps the window's Window.Callback in Gate, so each dispatchKeyEvent goes through handle before
 * the original callback. arm and disarm set or clear the single handler, and handle runs and
 * clears it. All state lives in one process-wide object, so every window that has been installed
 * shares the same armed handler and the same swallowed key.
 */
package expo.modules.zerostage

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Next-key-wins gate.
 *
 * While armed, the next fresh key-down is stolen and runs the handler once; that key's
 * events (repeats included) stay swallowed until its key-up, so both edges of the press
 * are consumed together. Everything else passes through untouched.
 *
 * The owner tag lets a caller disarm without clobbering a later caller's arm.
 */
internal object KeyGate {
    /**
     * Compared by identity only. It is cleared when the handler fires or when that same owner
     * disarms.
     */
    var owner: Any? = null
        private set
    /**
     * Holds at most one handler at a time; handle clears it before running it, so each arm fires
     * at most once.
     */
    private var onKey: (() -> Unit)? = null
    /**
     * Key code whose down event was consumed. While set, every event with that code is consumed
     * until its ACTION_UP arrives.
     */
    private var swallowing: Int? = null

    /**
     * Replaces any earlier owner and handler without running them. It does not touch swallowing,
     * so a key that is still held stays swallowed.
     */
    fun arm(by: Any, handler: () -> Unit) {
        owner = by
        onKey = handler
    }

    /**
     * Example: A arms, then B arms, then A disarms. B's handler stays armed because the owner is
     * now B.
     */
    fun disarm(by: Any) {
        if (owner === by) {
            owner = null
            onKey = null
        }
    }

    /**
     * Returns true when the event is consumed. The swallow check runs first, so repeats and the
     * key-up of the stolen key never reach the handler or the window. Any other key falls through
     * to the armed check.
     */
    private fun handle(ev: KeyEvent): Boolean {
        swallowing?.let { held ->
            if (ev.keyCode == held) {
                if (ev.action == KeyEvent.ACTION_UP) swallowing = null
                return true
            }
        }
        // With nothing armed, only the held key's events are consumed; all others pass on.
        val h = onKey ?: return false
        // An up or multiple event does not trigger the handler. A key released after arming, but
        // pressed before it, passes through.
        if (ev.action != KeyEvent.ACTION_DOWN) return false
        swallowing = ev.keyCode
        // State is cleared before the handler is invoked, so a handler that calls arm again keeps
        // its new arm instead of losing it.
        owner = null
        onKey = null
        h.invoke()
        return true
    }

    /**
     * Wraps the window's callback so key events pass through the gate first. Does nothing
     * if there is no callback or it is already wrapped.
     */
    fun install(window: Window) {
        // Must run after the window has its callback. A later replacement of window.callback
        // removes the gate.
        val cb = window.callback ?: return
        // Prevents stacking gates, which would run handle twice for one event.
        if (cb is Gate) return
        window.callback = Gate(cb)
    }

    /**
     * Only dispatchKeyEvent goes through the gate. Every other method, dispatchKeyShortcutEvent
     * included, goes straight to the wrapped callback unchanged.
     */
    private class Gate(private val inner: Window.Callback) : Window.Callback {
        /**
         * Short-circuit: when handle returns true, the wrapped callback never sees the event.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                KeyGate.handle(event) || inner.dispatchKeyEvent(event)

        override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
            inner.dispatchGenericMotionEvent(event)

        override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
            inner.dispatchKeyShortcutEvent(event)

        override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
            inner.dispatchPopulateAccessibilityEvent(event)

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean =
            inner.dispatchTouchEvent(event)

        override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
            inner.dispatchTrackballEvent(event)

        override fun onActionModeFinished(mode: ActionMode?) = inner.onActionModeFinished(mode)

        override fun onActionModeStarted(mode: ActionMode?) = inner.onActionModeStarted(mode)

        override fun onAttachedToWindow() = inner.onAttachedToWindow()

        override fun onContentChanged() = inner.onContentChanged()

        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
            inner.onCreatePanelMenu(featureId, menu)

        override fun onCreatePanelView(featureId: Int): View? = inner.onCreatePanelView(featureId)

        override fun onDetachedFromWindow() = inner.onDetachedFromWindow()

        override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
            inner.onMenuItemSelected(featureId, item)

        override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
            inner.onMenuOpened(featureId, menu)

        override fun onPanelClosed(featureId: Int, menu: Menu) =
            inner.onPanelClosed(featureId, menu)

        override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
            inner.onPreparePanel(featureId, view, menu)

        override fun onSearchRequested(): Boolean = inner.onSearchRequested()

        override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
            inner.onSearchRequested(searchEvent)

        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
            inner.onWindowAttributesChanged(attrs)

        override fun onWindowFocusChanged(hasFocus: Boolean) = inner.onWindowFocusChanged(hasFocus)

        override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
            inner.onWindowStartingActionMode(callback)

        override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
            inner.onWindowStartingActionMode(callback, type)
    }
}
