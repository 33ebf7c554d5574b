/*
 * Gathers one-line static wrappers around Android framework constructors, casts, one property read
 * and one property write, so callers reach each platform type through a single method. No method
 * keeps state or calls another, so they can be used in any order, and each simply returns or
 * assigns what the framework call gives.
 */
package androidx.activity

import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.content.Context
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.OutcomeReceiver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Outlined calls to platform APIs that are only present on newer API levels. */
public object ComponentDialogExternalSyntheticApiModelOutline0 {
  /**
   * The cast is checked at run time, so a value of any other type throws ClassCastException
   * instead of yielding null; the next two casts behave the same way.
   */
  @JvmStatic
  public fun castToHeaderDecodedListener(value: Any): ImageDecoder.OnHeaderDecodedListener =
    value as ImageDecoder.OnHeaderDecodedListener

  @JvmStatic
  public fun castToOutcomeReceiver(value: Any): OutcomeReceiver<*, *> =
    value as OutcomeReceiver<*, *>

  @JvmStatic
  public fun castToBackInvokedCallback(value: Any): OnBackInvokedCallback =
    value as OnBackInvokedCallback

  /**
   * Passes the existing builder to the Slice.Builder constructor that takes another builder and
   * returns the new instance it builds.
   */
  @JvmStatic
  public fun copySliceBuilder(builder: Slice.Builder): Slice.Builder = Slice.Builder(builder)

  @JvmStatic
  public fun createMediaSession(
    context: Context,
    tag: String?,
    sessionInfo: Bundle?,
  ): MediaSession = MediaSession(context, tag, sessionInfo)

  @JvmStatic
  public fun createSliceBuilder(uri: Uri?, spec: SliceSpec?): Slice.Builder = Slice.Builder(uri, spec)

  @JvmStatic
  public fun createSliceSpec(type: String?, revision: Int): SliceSpec = SliceSpec(type, revision)

  @JvmStatic
  public fun createWindowInsetsBuilder(): WindowInsets.Builder = WindowInsets.Builder()

  @JvmStatic
  public fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException =
    InspectionCompanion.UninitializedPropertyMapException()

  @JvmStatic
  public fun getBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
    dialog.onBackInvokedDispatcher

  @JvmStatic
  public fun noOp() {
  }

  @JvmStatic
  public fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    // Mutates the passed LayoutParams in place and returns nothing, so the caller must go on using
    // that same object for the new mode to take part.
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }
}
