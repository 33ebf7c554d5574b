package com.belsaria

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.BelsaRiaViewManagerDelegate
import com.facebook.react.viewmanagers.BelsaRiaViewManagerInterface

/**
 * The "BelsaRiaView" component: props and commands reach the view through the codegen delegate.
 */
class BelsaRiaViewManager : SimpleViewManager<BelsaRiaView>(), BelsaRiaViewManagerInterface<BelsaRiaView> {
  private val delegate = BelsaRiaViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<BelsaRiaView> = delegate

  override fun getName(): String = "BelsaRiaView"

  override fun createViewInstance(reactContext: ThemedReactContext): BelsaRiaView = BelsaRiaView(reactContext)

  override fun addEventEmitters(reactContext: ThemedReactContext, view: BelsaRiaView) {
    super.addEventEmitters(reactContext, view)
    view.events.addEventEmitters(reactContext, view)
  }

  // The player is freed with the view.
  override fun onDropViewInstance(view: BelsaRiaView) {
    super.onDropViewInstance(view)
    view.release()
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    EventTypes.values().associate { "top" + it.eventName.removePrefix("on") to mapOf("registrationName" to it.eventName) }

  override fun setSrc(view: BelsaRiaView, value: ReadableMap?) = view.load(value?.getString("uri"))

  override fun setPaused(view: BelsaRiaView, value: Boolean) = MPVLib.setPropertyBoolean("pause", value)

  override fun setRepeat(view: BelsaRiaView, value: Boolean) = MPVLib.setPropertyString("loop-file", if (value) "inf" else "no")

  override fun setVolume(view: BelsaRiaView, value: Int) = MPVLib.setPropertyInt("volume", value)

  // contain fits the whole picture; otherwise it is zoomed to fill the view.
  override fun setZoomMode(view: BelsaRiaView, contain: Boolean) = MPVLib.setPropertyDouble("panscan", if (contain) 0.0 else 1.0)

  override fun setHwdec(view: BelsaRiaView, value: String?) = MPVLib.setPropertyString("hwdec", value ?: "no")

  // Each entry is an mpv subtitle option: {fontSize: 40} sets sub-font-size.
  override fun setSubStyle(view: BelsaRiaView, subStyle: ReadableMap?) {
    for ((key, value) in subStyle?.toHashMap() ?: return) {
      val option = "sub-" + key.replace(Regex("([A-Z])"), "-$1").lowercase()
      MPVLib.setPropertyString(option, if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString())
    }
  }

  // {audio, text}: the preferred languages, as a list or one comma-separated string.
  override fun setLangsPref(view: BelsaRiaView, langsPref: ReadableMap?) {
    for ((key, option) in listOf("audio" to "alang", "text" to "slang")) {
      val value = langsPref?.toHashMap()?.get(key) ?: continue
      MPVLib.setPropertyString(option, if (value is List<*>) value.joinToString(",") else value.toString())
    }
  }

  override fun setMuted(view: BelsaRiaView, value: Boolean) = MPVLib.setPropertyBoolean("mute", value)

  override fun setRate(view: BelsaRiaView, value: Float) = MPVLib.setPropertyDouble("speed", value.toDouble())

  override fun setTextTrackDelay(view: BelsaRiaView, delaySeconds: Float) = MPVLib.setPropertyDouble("sub-delay", delaySeconds.toDouble())

  override fun seek(view: BelsaRiaView, position: Double) = MPVLib.command(arrayOf("seek", position.toString(), "absolute"))

  override fun setPropInt(view: BelsaRiaView, prop: String, value: Int) = MPVLib.setPropertyInt(prop, value)

  override fun setPropString(view: BelsaRiaView, prop: String, value: String) = MPVLib.setPropertyString(prop, value)
}
