package com.belsaria

/** The events that BelsaRiaEventEmitter dispatches, by their JS name ("onLoad" becomes "topLoad"). */
enum class EventTypes(val eventName: String) {
  EVENT_LOAD_START("onLoadStart"),
  EVENT_LOAD("onLoad"),
  EVENT_ERROR("onError"),
  EVENT_PROGRESS("onProgress"),
  EVENT_PLAYBACK_STATE_CHANGED("onPlaybackStateChanged"),
  EVENT_EOF_REACHED("onEnd"),
  EVENT_STOP("onStop"),
  EVENT_BUFFER("onBuffer")
}
