package com.brinora.zero.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * VR video player bridge.
 *
 *   - If the bundled VR player activity resolves, play in it directly.
 *   - Otherwise forward playback to an external VR_VIDEO receiver via broadcast.
 *   - setStereo drives the external stereo window (Zero shell receiver or the
 *     inmo display service).
 */
class ZeroVrModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Lazy so the display-service helper exists only once setStereo reaches the INMO_PKG branch;
     * the single instance keeps the binding and any pending request across calls.
     */
    private val inmo by lazy { InmoBinocular(reactApplicationContext) }

    override fun getName(): String = "ZeroVr"

    private val pm: PackageManager get() = reactApplicationContext.packageManager

    // The bundled player activity, targeted explicitly by class name; if it is
    // missing, resolveActivity returns null and callers fall back to the receiver.
    private fun playerIntent(): Intent =
        Intent().setClassName(reactApplicationContext.packageName, VR_ACTIVITY)

    /**
     * Queried on every call, not cached, so it follows the current state of this package's
     * manifest.
     */
    private fun questPlayer(): Boolean = pm.resolveActivity(playerIntent(), 0) != null

    /**
     * The first matching receiver is used; null when none is registered or the match has no
     * activityInfo. Broadcasts are then sent with this explicit component, since manifest
     * receivers don't get implicit broadcasts on Android 8 and later.
     */
    private fun receiver(action: String): ComponentName? {
        val ri = pm.queryBroadcastReceivers(Intent(action), 0).firstOrNull() ?: return null
        val ai = ri.activityInfo ?: return null
        return ComponentName(ai.packageName, ai.name)
    }

    private fun isAvailable(): Boolean =
        questPlayer() || receiver(ZERO_VR_ACTION) != null

    /**
     * Any exception, not just NameNotFoundException, counts as not installed.
     */
    private fun installed(pkg: String): Boolean = try {
        pm.getPackageInfo(pkg, 0); true
    } catch (e: Exception) { false }

    /**
     * Zero's stereo-window command receiver, or null if none is registered.
     */
    private fun zeroStereoTarget(): ComponentName? = receiver(ZERO_STEREO_ACTION)

    /**
     * Order decides: the bundled player beats ZERO_SHELL, which beats INMO_PKG. With ZERO_SHELL
     * installed but neither receiver registered, the result is "" even if INMO_PKG is also
     * present. INMO_PKG offers only "sbs", matching setStereo, which ignores other layouts when
     * turning on.
     */
    private fun stereoMode(): String = when {
        questPlayer() -> "any"
        installed(ZERO_SHELL) -> if (zeroStereoTarget() != null || receiver(ZERO_VR_ACTION) != null) "any" else ""
        installed(INMO_PKG) -> "sbs"
        else -> ""
    }

    /**
     * Every value is recomputed per call, with package and codec queries each time.
     */
    override fun getConstants(): Map<String, Any> {
        // Largest video size the device's hardware H.264/HEVC decoder supports.
        val (cw, ch) = maxVideo()
        return mapOf(
            "available" to isAvailable(),
            "stereo3d" to stereoMode(),
            "maxVideoW" to cw,
            "maxVideoH" to ch,
        )
    }

    /**
     * Largest-area size across hardware AVC/HEVC decoders, or (0, 0) if none qualifies or the
     * codec query fails. Example: 4096x2176 (8.9M px) beats 3840x2160 (8.3M px).
     */
    private fun maxVideo(): Pair<Int, Int> {
        var w = 0
        var h = 0
        try {
            for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (info.isEncoder) continue
                // Skip software-only decoders; only the hardware decoder counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isSoftwareOnly) continue
                for (type in info.supportedTypes) {
                    // MIME types are compared case-insensitively.
                    if (!type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) &&
                        !type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true)) continue
                    val vc = info.getCapabilitiesForType(type).videoCapabilities ?: continue
                    val cw = vc.supportedWidths.upper
                    // Prefer height *at this width*; fall back to the global height range.
                    val ch = try { vc.getSupportedHeightsFor(cw).upper } catch (e: Throwable) { vc.supportedHeights.upper }
                    // Areas are multiplied as Long so large dimensions can't overflow Int; on a
                    // tie the first decoder found is kept.
                    if (cw.toLong() * ch > w.toLong() * h) { w = cw; h = ch }
                }
            }
        } catch (e: Throwable) {
            // Any failure keeps the best size found so far instead of failing getConstants.
            Log.w(TAG, "codec caps: $e")
        }
        return w to h
    }

    /**
     * Play an arbitrary URL, in the bundled player if present, otherwise via
     * the external VR_VIDEO receiver.
     */
    @ReactMethod
    fun play(url: String, stereo: String, screenType: String, startMs: Double, width: Double, height: Double) {
        // JS numbers arrive as Double; startMs and the size are truncated to Long/Int extras.
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity.
        if (questPlayer()) {
            reactApplicationContext.startActivity(
                playerIntent()
                    .setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("url", url)
                    .putExtra("stereo", stereo)
                    .putExtra("screenType", screenType)
                    .putExtra("startMs", startMs.toLong())
                    .putExtra("width", width.toInt())
                    .putExtra("height", height.toInt()),
            )
        } else {
            // With no bundled player and no receiver the call does nothing and reports nothing to
            // JS.
            val target = receiver(ZERO_VR_ACTION) ?: return
            reactApplicationContext.sendBroadcast(
                Intent(ZERO_VR_ACTION).setComponent(target)
                    .putExtra("package", reactApplicationContext.packageName)
                    .putExtra("url", url)
                    .putExtra("stereo", stereo)
                    .putExtra("screenType", screenType)
                    .putExtra("startMs", startMs.toLong())
                    .putExtra("width", width.toInt())
                    .putExtra("height", height.toInt()),
            )
        }
    }

    /** Drive the external player's stereo window during flat playback. */
    @ReactMethod
    fun setStereo(on: Boolean, layout: String) {
        val pkg = reactApplicationContext.packageName
        // ZERO_SHELL wins over INMO_PKG even if its stereo receiver is missing; then nothing is
        // sent. On INMO_PKG, turning on with any layout other than "sbs" is ignored, and turning
        // off clears with an empty package.
        if (installed(ZERO_SHELL)) {
            // Zero shell: its stereo-window command receiver. No-op if it is missing.
            val target = zeroStereoTarget() ?: return
            reactApplicationContext.sendBroadcast(
                Intent(ZERO_STEREO_ACTION).setComponent(target)
                    .putExtra("package", pkg)
                    .putExtra("on", on)
                    .putExtra("layout", layout),
            )
        } else if (installed(INMO_PKG)) {
            // Inmo: set binocular mode for this app, or clear it when turning off. On the main
            // thread, where the service connection's callbacks run too.
            if (!on || layout == "sbs") UiThreadUtil.runOnUiThread { inmo.setBinocular(if (on) pkg else "", on) }
        }
    }

    /**
     * Binds to the display service on demand and sends setBinocular as a raw Binder transaction.
     */
    private class InmoBinocular(private val ctx: Context) {
        private var binder: IBinder? = null
        private var binding = false
        /**
         * Holds only the latest unsent request; earlier ones are overwritten.
         */
        private var pending: Pair<String, Boolean>? = null
        private val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder = service
                binding = false
                // A request queued before the connection came up is sent now.
                pending?.let { transact(it.first, it.second) }
                pending = null
            }
            override fun onServiceDisconnected(name: ComponentName) {
                // With binder cleared, later calls queue again in pending.
                binder = null
                binding = false
            }
        }
        fun setBinocular(pkg: String, on: Boolean) {
            if (binder != null) { transact(pkg, on); return }
            // Remember the latest request; it is sent once the service connects.
            pending = pkg to on
            if (!binding) {
                // A false or thrown result leaves binding false, so the next call retries the
                // bind.
                binding = try {
                    ctx.bindService(
                        Intent(INMO_ACTION).setComponent(ComponentName(INMO_PKG, INMO_CLS)),
                        conn, Context.BIND_AUTO_CREATE,
                    )
                } catch (e: Throwable) { false }
            }
        }
        /**
         * Parcel layout must match the remote interface: token, package string, then the flag as
         * 0/1. A remote exception is rethrown by readException; every failure is only logged, and
         * both parcels are always recycled.
         */
        private fun transact(pkg: String, on: Boolean) {
            val b = binder ?: return
            val data = Parcel.obtain(); val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(INMO_DESCRIPTOR)
                data.writeString(pkg); data.writeInt(if (on) 1 else 0)
                b.transact(INMO_TX_SET_BINOCULAR, data, reply, 0)
                reply.readException()
                Log.i(TAG, "setBinocular($pkg, $on) -> ${reply.readInt() != 0}")
            } catch (e: Exception) { Log.w(TAG, "setBinocular: $e") }
            finally { reply.recycle(); data.recycle() }
        }
    }

    companion object {
        private const val TAG = "ZeroVr"
        /**
         * Must match the activity class declared in this package, otherwise questPlayer is false.
         */
        private const val VR_ACTIVITY = "com.brinora.zero.media.vr.VrVideoActivity"
        // Zero shell package and its stereo-window command action.
        private const val ZERO_SHELL = "com.sampledev.zero"
        const val ZERO_STEREO_ACTION = "com.sampledev.zero.STEREO_WINDOW"
        private const val INMO_PKG = "com.inmo.displayservice"
        private const val INMO_CLS = "com.inmo.displayservice.InmoDisplayService"
        private const val INMO_ACTION = "com.inmo.displayservice.Start"
        private const val INMO_DESCRIPTOR = "com.inmo.displayservice.IDisplayService"
        /**
         * Transaction code the remote interface uses for setBinocular; it must match that
         * interface.
         */
        private const val INMO_TX_SET_BINOCULAR = 2
        const val ZERO_VR_ACTION = "com.sampledev.zero.VR_VIDEO"
    }
}
