package com.belsaria

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.belsaria.MPVLib.MpvEndFileReason
import com.belsaria.MPVLib.MpvEvent
import com.belsaria.MPVLib.MpvFormat
import com.belsaria.api.BasicTrack
import com.belsaria.api.VideoBasicTrack
import com.facebook.react.uimanager.ThemedReactContext

/**
 * The video view: mpv plays into its surface, and mpv's properties and events reach JS through
 * [events].
 */
class BelsaRiaView(context: ThemedReactContext) : TextureView(context), MPVLib.EventObserver, TextureView.SurfaceTextureListener {
  val events = BelsaRiaEventEmitter()
  private var surface: Surface? = null
  private var duration = 0.0
  private var playing = false
  private var released = false

  init {
    MPVLib.create(context.applicationContext)
    MPVLib.init()
    MPVLib.addObserver(this)
    MPVLib.observeProperty("time-pos", MpvFormat.MPV_FORMAT_INT64)
    MPVLib.observeProperty("duration", MpvFormat.MPV_FORMAT_DOUBLE)
    MPVLib.observeProperty("pause", MpvFormat.MPV_FORMAT_FLAG)
    MPVLib.observeProperty("paused-for-cache", MpvFormat.MPV_FORMAT_FLAG)
    surfaceTextureListener = this
  }

  fun load(uri: String?) {
    if (uri == null) return
    events.onVideoLoadStart()
    MPVLib.command(arrayOf("loadfile", uri))
  }

  fun release() {
    if (released) return
    released = true
    MPVLib.removeObserver(this)
    detach()
    MPVLib.destroy()
  }

  override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
    surface = Surface(texture).also { MPVLib.attachSurface(it) }
  }

  override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

  override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
    detach()
    return true
  }

  override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

  private fun detach() {
    surface?.let {
      MPVLib.detachSurface()
      it.release()
    }
    surface = null
  }

  override fun eventProperty(property: String) {}

  override fun eventProperty(property: String, value: Long) {
    if (property == "time-pos") {
      events.onVideoProgress(value.toDouble(), duration, if (duration > 0) value / duration else 0.0)
    }
  }

  override fun eventProperty(property: String, value: Boolean) {
    when (property) {
      "pause" -> {
        playing = !value
        events.onVideoPlaybackStateChanged(playing, false)
      }
      "paused-for-cache" -> events.onVideoBuffer(value)
    }
  }

  override fun eventProperty(property: String, value: String) {}

  override fun eventProperty(property: String, value: Double) {
    if (property == "duration") duration = value
  }

  override fun event(eventId: Int) {
    when (eventId) {
      MpvEvent.MPV_EVENT_FILE_LOADED -> loaded()
      MpvEvent.MPV_EVENT_SEEK -> events.onVideoPlaybackStateChanged(playing, true)
      MpvEvent.MPV_EVENT_PLAYBACK_RESTART -> events.onVideoPlaybackStateChanged(playing, false)
    }
  }

  override fun eventFileEnd(reason: Int, errorFile: String?) {
    when (reason) {
      MpvEndFileReason.MPV_END_FILE_REASON_EOF -> events.onVideoEndReached()
      MpvEndFileReason.MPV_END_FILE_REASON_ERROR -> events.onVideoError(errorFile ?: "playback failed", reason)
      else -> events.onVideoStop(reason)
    }
  }

  private fun loaded() {
    duration = MPVLib.getPropertyDouble("duration") ?: 0.0
    val audio = ArrayList<BasicTrack>()
    val text = ArrayList<BasicTrack>()
    val video = ArrayList<VideoBasicTrack>()
    for (i in 0 until (MPVLib.getPropertyInt("track-list/count") ?: 0)) {
      val p = "track-list/$i"
      val id = MPVLib.getPropertyInt("$p/id") ?: continue
      val selected = MPVLib.getPropertyBoolean("$p/selected") ?: false
      val title = MPVLib.getPropertyString("$p/title")
      val language = MPVLib.getPropertyString("$p/lang")
      when (MPVLib.getPropertyString("$p/type")) {
        "audio" -> audio.add(BasicTrack(id, selected, title, language))
        "sub" -> text.add(BasicTrack(id, selected, title, language))
        "video" -> video.add(VideoBasicTrack(id, selected, title, language,
          MPVLib.getPropertyInt("$p/demux-w") ?: 0, MPVLib.getPropertyInt("$p/demux-h") ?: 0))
      }
    }
    val shown = video.firstOrNull { it.selected }
    events.onVideoLoad(duration, MPVLib.getPropertyDouble("time-pos") ?: 0.0,
      shown?.width ?: 0, shown?.height ?: 0, audio, text, video)
  }
}
