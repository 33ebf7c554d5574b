/*
 * Turns native video player callbacks into React Native events for one view. Each callback field
 * starts as a no-op, and addEventEmitters replaces all eight with closures. Each closure builds a
 * WritableMap payload and hands a VideoCustomEvent to the view's event dispatcher through one
 * shared EventBuilder. Track lists become arrays of maps, and the video's pixel size becomes a
 * naturalSize map that includes an orientation. addEventEmitters must run before the player
 * reports anything, because until then the callbacks do nothing.
 */
package com.belsaria

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.belsaria.api.BasicTrack
import com.belsaria.api.VideoBasicTrack

class BelsaRiaEventEmitter {

  /**
   * The no-op defaults let the player call these callbacks before wiring, or when wiring finds no
   * dispatcher, without any null checks.
   */
  var onVideoLoadStart: () -> Unit = {}
  var onVideoLoad: (Double, Double, Int, Int, List<BasicTrack>, List<BasicTrack>, List<VideoBasicTrack>) -> Unit =
    { _, _, _, _, _, _, _ -> }
  var onVideoError: (String, Int) -> Unit = { _, _ -> }
  var onVideoProgress: (Double, Double, Double) -> Unit = { _, _, _ -> }
  var onVideoPlaybackStateChanged: (Boolean, Boolean) -> Unit = { _, _ -> }
  var onVideoEndReached: () -> Unit = {}
  var onVideoStop: (Int) -> Unit = { _ -> }
  var onVideoBuffer: (Boolean) -> Unit = { _ -> }

  fun addEventEmitters(reactContext: ThemedReactContext, view: BelsaRiaView) {
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    // When no dispatcher is found for the view's tag, no field is reassigned, so the callbacks
    // keep their current values and events are dropped.
    if (eventDispatcher != null) {
      // Scoped event builder to simplify event dispatches
      val builder: EventBuilder = EventBuilder(surfaceId, view.id, eventDispatcher)
      onVideoLoadStart = {
        builder.dispatch(EventTypes.EVENT_LOAD_START)
      }
      onVideoLoad =
        { duration, currentTime, videoWidth, videoHeight, audioTracks, subtitleTracks, videoTracks ->
          builder.dispatch(EventTypes.EVENT_LOAD) {
            putDouble("duration", duration)
            putDouble("currentTime", currentTime)
            // naturalSize is built from the raw pixel width and height passed by the player.
            putMap("naturalSize", aspectRatioToNaturalSize(videoWidth, videoHeight))
            putArray("videoTracks", videotracksToArray(videoTracks))
            putArray("audioTracks", basictracksToArray(audioTracks))
            putArray("textTracks", basictracksToArray(subtitleTracks))
          }
        }
      onVideoError = { errorString, errorCode ->
        builder.dispatch(EventTypes.EVENT_ERROR) {
          putMap("error", Arguments.createMap().apply {
            putString("errorString", errorString)
            putInt("errorCode", errorCode)
          })
        }
      }
      onVideoProgress = { currentTime, seekableDuration, progress ->
        builder.dispatch(EventTypes.EVENT_PROGRESS) {
          putDouble("currentTime", currentTime)
          putDouble("seekableDuration", seekableDuration)
          putDouble("progress", progress)
        }
      }
      onVideoPlaybackStateChanged = { isPlaying, isSeeking ->
        builder.dispatch(EventTypes.EVENT_PLAYBACK_STATE_CHANGED) {
          putBoolean("isPlaying", isPlaying)
          putBoolean("isSeeking", isSeeking)
        }
      }
      onVideoEndReached = {
        builder.dispatch(EventTypes.EVENT_EOF_REACHED)
      }
      onVideoStop = { reason ->
        builder.dispatch(EventTypes.EVENT_STOP) { putInt("reason", reason) }
      }
      onVideoBuffer = {
        builder.dispatch(EventTypes.EVENT_BUFFER) { putBoolean("isBuffering", it) }
      }
    }
  }

  private fun applyTrackProperties(map: WritableMap, format: BasicTrack) {
    map.putInt("id", format.id)
    map.putBoolean("selected", format.selected)
    // title and language are only written when non-null, so JavaScript sees the key missing rather
    // than set to null.
    format.title?.let { map.putString("title", it) }
    format.language?.let { map.putString("language", it) }
  }

  /**
   * A null collection yields an empty array instead of failing. Each track becomes one map: the
   * common properties are written first and extraProperties second, so an extra key with the same
   * name would overwrite a common one.
   */
  private fun <T : BasicTrack> Collection<T>?.toWritableArray(
    extraProperties: (WritableMap, T) -> Unit = { _, _ -> }
  ): WritableArray =
    Arguments.createArray().apply {
      this@toWritableArray?.forEach { format ->
        pushMap(Arguments.createMap().apply {
          applyTrackProperties(this, format)
          extraProperties(this, format)
        })
      }
    }

  private fun basictracksToArray(tracks: List<BasicTrack>?): WritableArray =
    tracks.toWritableArray()

  private fun videotracksToArray(tracks: List<VideoBasicTrack>?): WritableArray =
    tracks.toWritableArray { map, format ->
      map.putInt("width", format.width)
      map.putInt("height", format.height)
    }

  /**
   * A dimension that is zero or negative is left out of the map but still counts when choosing the
   * orientation. For example, 1920x1080 gives width 1920, height 1080 and "landscape", while 0x0
   * gives only "square".
   */
  private fun aspectRatioToNaturalSize(videoWidth: Int, videoHeight: Int): WritableMap {
    return Arguments.createMap().apply {
      if (videoWidth > 0) {
        putInt("width", videoWidth)
      }
      if (videoHeight > 0) {
        putInt("height", videoHeight)
      }
      val orientation = if (videoWidth > videoHeight) {
        "landscape"
      } else if (videoWidth < videoHeight) {
        "portrait"
      } else {
        "square"
      }
      putString("orientation", orientation)
    }
  }

  private class VideoCustomEvent(
    surfaceId: Int,
    viewId: Int,
    private val event: EventTypes,
    private val paramsSetter: (WritableMap.() -> Unit)?
  ) : Event<VideoCustomEvent>(surfaceId, viewId) {
    override fun getEventName(): String {
      // Strips a leading "on" from the type's name and prefixes "top", so a name such as onX
      // becomes topX; a name without "on" is only prefixed.
      return "top" + event.eventName.removePrefix("on")
    }

    override fun getEventData(): WritableMap? {
      // A fresh map is built each time the data is requested, and a null setter yields an empty
      // map.
      return Arguments.createMap().apply { paramsSetter?.invoke(this) }
    }
  }

  private class EventBuilder(
    private val surfaceId: Int,
    private val viewId: Int,
    private val dispatcher: EventDispatcher
  ) {
    /**
     * Each call creates a new event that carries the surface and view ids captured when the
     * callbacks were wired.
     */
    fun dispatch(event: EventTypes, paramsSetter: (WritableMap.() -> Unit)? = null) {
      dispatcher.dispatchEvent(VideoCustomEvent(surfaceId, viewId, event, paramsSetter))
    }
  }
}
