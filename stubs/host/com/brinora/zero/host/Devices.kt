/*
 * Stand-ins, through Robolectric alone, for the other apps and device parts that ZeroVr looks
 * for: a VR player's receiver in another app, the shell app with its stereo-window receiver, the
 * display service with a bound service that reads the parcel ZeroVr writes, hardware decoders.
 */
package com.brinora.zero.host

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Binder
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Each named set-up registers, through Robolectric's shadows, what that app or device part would
 * offer, then prints "device NAME"; an unknown name throws.
 */
object Devices {
  private const val SHELL = "com.sampledev.zero"
  private const val DISPLAY = "com.inmo.displayservice"

  fun setUp(name: String, host: Host) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    fun receiver(cls: String, action: String) {
      val component = ComponentName(SHELL, cls)
      pm.addOrUpdateReceiver(ActivityInfo().apply { packageName = SHELL; this.name = cls })
      pm.addIntentFilterForReceiver(component, IntentFilter(action))
    }
    when (name) {
      "vr-receiver" -> receiver("$SHELL.VrVideoReceiver", "$SHELL.VR_VIDEO")
      "shell" -> {
        pm.installPackage(PackageInfo().apply { packageName = SHELL })
        receiver("$SHELL.StereoWindowReceiver", "$SHELL.STEREO_WINDOW")
      }
      "display-service" -> {
        pm.installPackage(PackageInfo().apply { packageName = DISPLAY })
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(DISPLAY, "$DISPLAY.InmoDisplayService"),
            object : Binder() {
              override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("$DISPLAY.IDisplayService")
                host.out("display-service call $code package=${data.readString()} on=${data.readInt()}")
                reply?.writeNoException()
                reply?.writeInt(1)
                return true
              }
            })
      }
      "decoders" -> {
        fun codec(codecName: String, mime: String, w: Int, h: Int, software: Boolean, encoder: Boolean = false) {
          ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(codecName).setIsEncoder(encoder)
                    .setIsSoftwareOnly(software).setIsHardwareAccelerated(!software)
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(mime, w, h).apply {
                              setString("size-range", "16x16-${w}x$h")
                            }).setIsEncoder(encoder)
                            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel()))
                            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                            .build())
                    .build())
          // A decoder's work: Robolectric's stand-in codec hands each sample on as a frame.
          if (!encoder) {
            // Unlike a real decoder, nothing is decoded: each input sample, up to the 1 MiB
            // buffers, is copied to the output unchanged.
            ShadowMediaCodec.addDecoder(codecName, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
          }
        }
        codec("hw.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080, software = false)
        codec("hw.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160, software = false)
        codec("sw.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 8192, 4320, software = true)
        codec("hw.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, 8192, 4320, software = false, encoder = true)
      }
      else -> error("unknown device set-up: $name")
    }
    host.out("device $name")
  }
}
