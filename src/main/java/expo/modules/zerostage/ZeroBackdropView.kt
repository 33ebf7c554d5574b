package expo.modules.zerostage

import android.content.Context
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Native backdrop. Two Glide pictures (front/back) crossfade the wallpaper.
 *
 * Trailer layer: [playTrailer] plays a trailer with ExoPlayer in a TextureView
 * BELOW the shade; on the first rendered frame the video fades in and its volume
 * ramps up. When it ends or is stopped, the volume ramps down, the shade fades back
 * in and the video fades out. Lifecycle events are dispatched to JS via onTrailer.
 */
class ZeroBackdropView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  // Bottom color of the shade.
  var background: String = "#000000"
    set(value) {
      field = value
      shade.bottomColor = parseColor(value, android.graphics.Color.BLACK)
      shade.invalidate()
    }

  // Wallpaper URL shown when show() is called with a null url.
  var wallpaper: String? = null
    // Show it right away, unless something has already been shown.
    set(value) {
      field = value
      if (shownId == null && shownUrl == null) show(null, null, animated = false)
    }

  /**
   * Tied to the application context, so loads are not bound to a view's or activity's lifecycle.
   */
  private val glide: RequestManager = Glide.with(context.applicationContext)
  private val pics = arrayOf(PictureView(context), PictureView(context))
  /**
   * Index into pics of the most recently requested picture; it flips between 0 and 1 on every
   * show() that gets past the early returns.
   */
  private var front = 0
  private var shownId: String? = null
  private var shownUrl: String? = null

  private val shade = BackdropShade(context)

  // Trailer playback state.
  private var player: androidx.media3.exoplayer.ExoPlayer? = null
  private var video: android.view.TextureView? = null
  private var volume: android.animation.ValueAnimator? = null
  private var trailerId: String? = null
  private var trailerEnding = false
  private val onTrailer by EventDispatcher()

  /** Same setting of an unchanged (id, url) is a no-op. */
  fun show(url: String?, id: String?, animated: Boolean) {
    // Same movie, same poster — re-applying is a no-op.
    if (id != null && id == shownId && shownUrl != null) return

    // A new movie raising the backdrop retires any trailer still rolling underneath.
    if (player != null && id != trailerId) endTrailer("stopped", TRAILER_STOP_MS)

    val landing = wallpaper
    val resolved = url ?: landing
    if (resolved == shownUrl && id == shownId) return
    shownId = id
    shownUrl = url // keep the raw url, not the wallpaper fallback

    val backPic = pics[1 - front]
    val frontPic = pics[front]
    front = 1 - front
    // Cancel any in-flight fade before starting the new one.
    backPic.animate().cancel()
    frontPic.animate().cancel()
    // The incoming picture starts invisible and is faded in by onReady.
    backPic.alpha = 0f

    if (resolved == null) {
      // Nothing to show: fade out to a clean solid-black stage.
      val fade = if (animated) 220L else 0L
      frontPic.animate().alpha(0f).setDuration(fade).start()
      return
    }

    if (animated) {
      // Dims the outgoing picture while the next one loads.
      frontPic.animate().alpha(0.3f).setDuration(220).start()
    }
    // Fade the new picture in once loaded, unless a newer show() took over meanwhile.
    backPic.onReady = {
      if (pics[front] === backPic) {
        backPic.animate().alpha(1f).setDuration(if (animated) 350L else 0L).withEndAction {
          // The old picture is hidden only after the fade ends, so no black frame shows between
          // them.
          if (pics[front] === backPic) frontPic.alpha = 0f
        }.start()
      }
    }
    // Size to the view if known, else the screen.
    val w = if (width > 0) width else resources.displayMetrics.widthPixels
    val h = if (height > 0) height else resources.displayMetrics.heightPixels
    backPic.load(glide, resolved, w, h)
  }

  // ----- Trailer playback -----
  //
  // playTrailer: spin up ExoPlayer on a TextureView under the shade, fade the video
  // in and ramp the volume up on the first rendered frame, and start watching for
  // the trailer to approach its end.
  //
  // endTrailer: ramp volume to 0, fade the shade back to 1, fade the video to 0,
  // then release and fire the terminal "ended" event. The state passed in reports
  // why the trailer is ending.
  fun playTrailer(id: String, videoUrl: String, audioUrl: String?) {
    // Trailers only play under the movie currently shown; otherwise JS is told "stopped" right
    // away.
    if (id != shownId) {
      onTrailer(mapOf("id" to id, "state" to "stopped"))
      return
    }
    // Tears down any previous player and resets the shade alpha to 1.
    releaseTrailer()
    val tv = TextureView(context)
    tv.alpha = 0f
    // Inserting at the shade's index puts the video above both pictures and below the shade.
    addView(tv, indexOfChild(shade))
    // Added after the layout pass, so it is sized by hand to the current bounds.
    tv.layout(0, 0, width, height)
    val p = ExoPlayer.Builder(context).build()
    p.setVideoTextureView(tv)
    // Starts silent; rampVolume brings it up on the first rendered frame.
    p.volume = 0f
    val factory = DefaultMediaSourceFactory(context)
    val source = factory.createMediaSource(MediaItem.fromUri(videoUrl))
    // A separate audio track is merged with the video when given.
    p.setMediaSource(
      if (!audioUrl.isNullOrEmpty() && audioUrl != videoUrl)
        MergingMediaSource(source, factory.createMediaSource(MediaItem.fromUri(audioUrl)))
      else source
    )
    p.addListener(object : Player.Listener {
      override fun onRenderedFirstFrame() {
        // Guards against callbacks from a replaced player and against fading in after the end has
        // begun.
        if (player === p && !trailerEnding) {
          tv.animate().alpha(1f).setDuration(TRAILER_IN_MS).start()
          rampVolume(1f, TRAILER_IN_MS)
          onTrailer(mapOf("id" to id, "state" to "playing"))
          // Removed first, so only one poll chain runs.
          removeCallbacks(endWatch)
          postDelayed(endWatch, 250L)
        }
      }

      override fun onPlaybackStateChanged(state: Int) {
        // Covers trailers whose end the poll did not catch; endTrailer ignores repeat calls.
        if (player === p && state == Player.STATE_ENDED) endTrailer("ending", 300L)
      }

      override fun onPlayerError(error: PlaybackException) {
        // An error releases at once, with no fades and no "ended" event.
        if (player !== p) return
        onTrailer(mapOf("id" to id, "state" to "error"))
        releaseTrailer()
      }
    })
    player = p
    video = tv
    trailerId = id
    trailerEnding = false
    p.prepare()
    p.playWhenReady = true
  }

  fun stopTrailer() {
    if (player != null) endTrailer("stopped", TRAILER_STOP_MS)
  }

  // Polls the remaining time and starts the end fade TRAILER_END_MS before the end.
  private val endWatch = object : Runnable {
    override fun run() {
      val p = player ?: return
      val d = p.duration
      // Duration is TIME_UNSET until known, so polling continues.
      if (d != androidx.media3.common.C.TIME_UNSET && d > 0 && !trailerEnding) {
        val remaining = d - p.currentPosition
        if (remaining <= TRAILER_END_MS) {
          // Self-initiated finish (reason "ending"), with a small floor on the fade.
          endTrailer("ending", remaining.coerceAtLeast(300L))
          return
        }
      }
      postDelayed(this, 250L)
    }
  }

  /** Hides the shade over a playing trailer, or brings it back. */
  fun setImmersive(on: Boolean, durationMs: Long) {
    // The shade only hides while a trailer plays and is not ending.
    val hidden = on && player != null && !trailerEnding
    shade.animate().cancel()
    shade.animate().alpha(if (hidden) 0f else 1f).setDuration(durationMs).start()
    if (hidden) {
      // Arm the key gate while the shade is away; a key press then wakes JS.
      appContext.currentActivity?.window?.let(KeyGate::install)
      KeyGate.arm(this) { wake() }
    } else disarmGate()
  }

  private fun wake() {
    disarmGate()
    onTrailer(mapOf("id" to (trailerId ?: ""), "state" to "wake"))
  }

  private fun disarmGate() = KeyGate.disarm(this)

  private fun endTrailer(reason: String, durationMs: Long) {
    val v = video ?: return
    // Makes the poll, STATE_ENDED and stop requests collapse into one ending.
    if (trailerEnding) return
    trailerEnding = true
    disarmGate()
    removeCallbacks(endWatch)

    // Emit the reason up front so JS knows the trailer is terminating (and why).
    onTrailer(mapOf("id" to (trailerId ?: ""), "state" to reason, "durationMs" to durationMs.toDouble()))

    rampVolume(0f, durationMs)
    shade.animate().cancel()
    shade.animate().alpha(1f).setDuration(durationMs).start()
    v.animate().cancel()
    v.animate().alpha(0f).setDuration(durationMs).withEndAction {
      // Skipped if a newer trailer has replaced v; id is read before releaseTrailer clears it.
      if (video === v) {
        val id = trailerId ?: ""
        releaseTrailer()
        onTrailer(mapOf("id" to id, "state" to "ended"))
      }
    }.start()
  }

  private fun rampVolume(to: Float, durationMs: Long) {
    val p = player ?: return
    volume?.cancel()
    // Starts from the current volume, so an interrupted ramp continues without a jump.
    volume = android.animation.ValueAnimator.ofFloat(p.volume, to).apply {
      duration = durationMs
      addUpdateListener { if (player === p) p.volume = it.animatedValue as Float }
      start()
    }
  }

  private fun releaseTrailer() {
    disarmGate()
    removeCallbacks(endWatch)
    volume?.cancel(); volume = null
    player?.release(); player = null
    video?.let {
      it.animate().cancel()
      removeView(it)
    }
    video = null
    trailerId = null
    trailerEnding = false
    // Shade returns to 1 at once on paths that skip the fade.
    shade.animate().cancel(); shade.alpha = 1f
  }

  /**
   * Frees the player when the view leaves the window.
   */
  override fun onDetachedFromWindow() { releaseTrailer(); super.onDetachedFromWindow() }

  init {
    setBackgroundColor(android.graphics.Color.BLACK)
    for (p in pics) {
      p.radius = 0f
      p.placeholderColor = android.graphics.Color.TRANSPARENT
      p.showMark = false
      p.alpha = 0f
      addView(p) // full-bleed back layers
    }
    // Added last so it sits on top of everything.
    addView(shade) // above the pictures and the trailer
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Takes the spec sizes whatever the mode; children are not measured.
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    for (p in pics) p.layout(0, 0, w, h)
    // Trailer TextureView occupies the full backdrop and sits below the shade.
    video?.layout(0, 0, w, h)
    // The shade covers the full host bounds.
    shade.layout(0, 0, w, h)
  }

  private companion object {
    const val TRAILER_IN_MS = 2000L // video fade-in and volume ramp-up
    const val TRAILER_END_MS = 5000L // remaining time at which the trailer starts ending
    const val TRAILER_STOP_MS = 600L  // fade when the trailer is stopped
  }
}
