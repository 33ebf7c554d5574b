/*
 * Example: calls each outlined platform-API helper on Robolectric's SDK 35 and prints what came
 * back. Run it with: bash build/start.sh --example
 */
package com.brinora.zero.example

import android.app.slice.SliceSpec
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.OutcomeReceiver
import android.view.WindowManager
import android.webkit.TracingConfig
import android.window.OnBackInvokedCallback
import androidx.activity.ComponentDialog
import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0 as Outline
import coil3.size.ScaleDrawableExternalSyntheticApiModelOutline0 as Tracing
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutlinedHelpersExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val listener = ImageDecoder.OnHeaderDecodedListener { _, _, _ -> }
    println("castToHeaderDecodedListener -> ${Outline.castToHeaderDecodedListener(listener) === listener}")
    val receiver = object : OutcomeReceiver<String, Exception> { override fun onResult(result: String) {} }
    println("castToOutcomeReceiver -> ${Outline.castToOutcomeReceiver(receiver) === receiver}")
    val callback = OnBackInvokedCallback {}
    println("castToBackInvokedCallback -> ${Outline.castToBackInvokedCallback(callback) === callback}")
    val spec = Outline.createSliceSpec("list", 2)
    println("createSliceSpec -> ${spec.type} ${spec.revision}")
    val builder = Outline.createSliceBuilder(Uri.parse("content://zero/slice"), spec)
    val copy = Outline.copySliceBuilder(builder).build()
    println("createSliceBuilder + copySliceBuilder -> ${copy.uri} ${copy.spec?.type}")
    val session = Outline.createMediaSession(context, "zero", Bundle().apply { putString("k", "v") })
    println("createMediaSession -> active=${session.isActive} token=${session.sessionToken != null}")
    session.release()
    println("createWindowInsetsBuilder -> ${Outline.createWindowInsetsBuilder().build().systemWindowInsetTop}")
    println("createUninitializedPropertyMapException -> ${Outline.createUninitializedPropertyMapException().javaClass.simpleName}")
    println("getBackInvokedDispatcher -> ${Outline.getBackInvokedDispatcher(ComponentDialog(context)).javaClass.simpleName}")
    Outline.noOp()
    println("noOp -> done")
    val params = WindowManager.LayoutParams()
    Outline.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
    println("setLayoutInDisplayCutoutMode -> ${params.layoutInDisplayCutoutMode}")
    val tracing = Tracing.createTracingConfigBuilder().setTracingMode(TracingConfig.RECORD_CONTINUOUSLY).build()
    println("createTracingConfigBuilder -> mode=${tracing.tracingMode}")
  }
}
