/*
 * The host's stand-in: starts the app under Robolectric (MainApplication, then MainActivity; the
 * leanback feature for TV) and plays the JavaScript side's part, one script line at a time:
 *
 *   mount TAG NAME X Y W H [PARENT] {props}   create a registered view (dp), in the surface or PARENT;
 *                                             TAG is even, as Fabric's tags are
 *   props TAG {props}                         set props again
 *   command TAG NAME [args]                   a view manager command
 *   call TAG NAME [args]                      an Expo view function
 *   module NAME.METHOD [args]                 a native module method; its promise is printed
 *   constants NAME                            a native module's constants
 *   device NAME                               another app or device part (Devices.kt)
 *   ssdp SONOS OTHERS                         SSDP devices on loopback (Ssdp.kt), searched instead
 *   broadcasts                                the broadcasts sent since the last look
 *   key KEYCODE [long]                        a D-pad or other key, e.g. DPAD_RIGHT, BACK
 *   tap X Y                                   a finger's tap at X,Y dp in the window
 *   play URI                                  the video player's part: a media3 ExoPlayer plays URI with the
 *                                             subtitle parser factory the app gave the player
 *   wait MS                                   let time pass
 *   shot FILE.png                             a screenshot of the window
 *
 * Every view event prints as "event TAG NAME {payload}", every promise as "result ..." or
 * "reject ...". Lines starting with # are comments.
 */
package com.brinora.zero.host

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brentvatne.exoplayer.ReactExoplayerView
import com.brinora.zero.media.MainActivity
import com.brinora.zero.media.TvRowFocusScroller
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.fabric.events.EventEmitterWrapper
import com.facebook.react.fabric.mounting.MountingManager
import com.facebook.react.fabric.mounting.SurfaceMountingManager
import com.facebook.react.runtime.ReactSurfaceView
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.getUnimoduleProxy
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AnyFunction
import expo.modules.kotlin.functions.AsyncFunctionComponent
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowWindowManagerGlobal

class Host(private val tv: Boolean = false, private val print: (String) -> Unit = ::println) {
  val lines = ArrayList<String>()
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  private var rootTag = 0
  private var broadcastsSeen = 0
  private val density get() = activity.resources.displayMetrics.density

  fun out(line: String) {
    synchronized(lines) { lines.add(line) }
    print(line)
  }

  fun start(): Host {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    if (tv) {
      shadowOf(RuntimeEnvironment.getApplication().packageManager)
          .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
      RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
      // A TV has no touch screen: its windows start out of touch mode.
      ShadowWindowManagerGlobal::class.java.getDeclaredMethod("setInTouchMode", Boolean::class.javaPrimitiveType)
          .apply { isAccessible = true }.invoke(null, false)
    }
    EventEmitterWrapper.listener = { tag, name, params ->
      out("event $tag $name ${params?.let { JSONObject(it.toHashMap()) } ?: "null"}")
    }
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val surface = find(activity.window.decorView) { it is ReactSurfaceView } as ReactSurfaceView
    for (i in 0 until 500) {
      pass(20)
      if (surface.id > 0 && surface.isAttachedToWindow) break
    }
    rootTag = surface.id
    check(rootTag > 0) { "the React surface did not start" }
    val viewRoot = viewRoot()
    Shadow.extract<ShadowViewRootImpl>(viewRoot).callWindowFocusChanged(true)
    // Expo's JavaScript asks for its modules' proxy when it loads.
    reactContext().getNativeModule("NativeUnimoduleProxy")
    out("started ${if (tv) "tv" else "phone"} surface $rootTag")
    return this
  }

  fun run(script: String): Host {
    for (raw in script.lines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      step(line)
    }
    return this
  }

  fun step(line: String) {
    val cmd = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "")
    val at = rest.indexOfFirst { it == '{' || it == '[' }.let { if (it < 0) rest.length else it }
    val words = rest.substring(0, at).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val json = rest.substring(at).trim()
    when (cmd) {
      "mount" -> mount(words, json)
      "props" -> mounting().updateProps(words[0].toInt(), map(JSONObject(json.ifEmpty { "{}" })))
      "command" -> mounting().receiveCommand(words[0].toInt(), words[1], array(JSONArray(json.ifEmpty { "[]" })))
      "call" -> callView(words[0].toInt(), words[1], JSONArray(json.ifEmpty { "[]" }))
      "module" -> callModule(words[0], JSONArray(json.ifEmpty { "[]" }))
      "constants" -> out("constants ${words[0]} ${JSONObject((reactContext().getNativeModule(words[0]) as BaseJavaModule).constants!!)}")
      "device" -> Devices.setUp(words[0], this)
      "ssdp" -> {
        val ssdp = Ssdp(words[0].toInt(), words[1].toInt())
        System.setProperty("zero.ssdp", ssdp.address)
        out("ssdp ${ssdp.address} sonos ${ssdp.sonosAddresses}")
      }
      "broadcasts" -> {
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        sent.drop(broadcastsSeen).forEach { i ->
          val extras = i.extras?.let { b -> JSONObject(b.keySet().associateWith { b.get(it) }) }
          out("broadcast ${i.action} -> ${i.component?.className} $extras")
        }
        broadcastsSeen = sent.size
      }
      "key" -> key(words[0], words.getOrNull(1) == "long")
      "tap" -> tap(words[0].toFloat() * density, words[1].toFloat() * density)
      "play" -> play(words[0])
      "wait" -> pass(words[0].toLong())
      "shot" -> shot(words[0])
      else -> error("unknown command: $line")
    }
    pass(50)
  }

  /** Lets [ms] pass, in frames on the main looper and in real time for the app's threads. */
  fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 16)
      ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
      Thread.sleep(step)
      left -= step
    }
    ShadowLooper.idleMainLooper()
    giveSurfaces()
  }

  private val surfaced = java.util.WeakHashMap<TextureView, SurfaceTexture>()

  /** The display's stand-in: a TextureView gets its surface once laid out (Robolectric has no GPU to make one). */
  private fun giveSurfaces() {
    if (!::controller.isInitialized) return
    val views = ArrayList<TextureView>()
    find(activity.window.decorView) { if (it is TextureView) views.add(it); false }
    for (v in views) {
      val listener = v.surfaceTextureListener ?: continue
      if (v.width > 0 && v.isAttachedToWindow && v !in surfaced) {
        val texture = SurfaceTexture(0)
        surfaced[v] = texture
        listener.onSurfaceTextureAvailable(texture, v.width, v.height)
      }
    }
  }

  private fun fabric(): FabricUIManager =
      UIManagerHelper.getUIManager(reactContext(), UIManagerType.FABRIC) as FabricUIManager

  private fun reactContext() =
      checkNotNull((activity.application as ReactApplication).reactHost?.currentReactContext)

  fun mounting(): SurfaceMountingManager {
    val field = FabricUIManager::class.java.getDeclaredField("mMountingManager")
    field.isAccessible = true
    return (field.get(fabric()) as MountingManager).getSurfaceManagerEnforced(rootTag, "host")
  }

  fun view(tag: Int): View = mounting().getView(tag)

  private fun viewRoot(window: View = activity.window.decorView): Any =
      View::class.java.getMethod("getViewRootImpl").invoke(window)!!

  /** The app's windows, bottom to top (the activity's, then dialogs over it). */
  @Suppress("UNCHECKED_CAST")
  fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val all = global.getDeclaredField("mViews").apply { isAccessible = true }
        .get(global.getMethod("getInstance").invoke(null)) as List<View>
    return all.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
  }

  private fun mount(words: List<String>, json: String) {
    val tag = words[0].toInt()
    require(tag % 2 == 0) { "Fabric view tags are even: $tag" }
    val (x, y, w, h) = words.subList(2, 6).map { (it.toFloat() * density).toInt() }
    val parent = words.getOrNull(6)?.toInt() ?: rootTag
    val props = map(JSONObject(json.ifEmpty { "{}" }))
    val m = mounting()
    val name = words[1]
    // As JavaScript's requireNativeView does: an Expo module's view goes by its adapter's name.
    val component = if (expo().hostingRuntimeContext.registry.getModuleHolder(name) != null) "ViewManagerAdapter_$name" else name
    m.createView(component, tag, props, null, EventEmitterWrapper(tag), true)
    val parentView = m.getView(parent) as android.view.ViewGroup
    m.addViewAt(parent, tag, parentView.childCount)
    m.updateLayout(tag, parent, x, y, w, h, 1, 0)
  }

  private fun callView(tag: Int, function: String, args: JSONArray) {
    val view = view(tag)
    val appContext = expo()
    val registry = appContext.hostingRuntimeContext.registry
    val holder = checkNotNull(registry.getModuleHolder(view.javaClass)) { "no module for ${view.javaClass}" }
    val definition = checkNotNull(registry.getViewDefinition(holder, view.javaClass))
    val nameField = AnyFunction::class.java.getDeclaredField("name").apply { isAccessible = true }
    val fn = definition.asyncFunctions.first { nameField.get(it) == function } as AsyncFunctionComponent
    val label = "${holder.name}.$function"
    val promise = object : Promise {
      override fun resolve(value: Any?) = out("result $label ${jsonOf(value)}")
      override fun reject(code: String, message: String?, cause: Throwable?) = out("reject $label $code $message")
    }
    try {
      fn.callUserImplementation((listOf<Any?>(tag) + plain(args)).toTypedArray(), promise, appContext)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    }
  }

  private fun expo() = checkNotNull(mounting().context?.getUnimoduleProxy()).kotlinInteropModuleRegistry.appContext

  private fun callModule(target: String, args: JSONArray) {
    val (moduleName, methodName) = target.split('.')
    val module = checkNotNull(reactContext().getNativeModule(moduleName)) { "no native module $moduleName" }
    val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
    var next = 0
    val values = method.parameterTypes.map { type ->
      when (type) {
        com.facebook.react.bridge.Promise::class.java ->
            PromiseImpl(
                Callback { a -> out("result $target ${jsonOf(a.firstOrNull())}") },
                Callback { a -> out("reject $target ${jsonOf(a.firstOrNull())}") })
        else -> convert(args.opt(next++), type)
      }
    }
    method.invoke(module, *values.toTypedArray())
  }

  private fun convert(v: Any?, type: Class<*>): Any? =
      when {
        v == null || v == JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (v as Number).toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (v as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (v as Number).toFloat()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> v as Boolean
        type == String::class.java -> v.toString()
        ReadableMap::class.java.isAssignableFrom(type) -> map(v as JSONObject)
        ReadableArray::class.java.isAssignableFrom(type) -> array(v as JSONArray)
        else -> v
      }

  /** Keys enter through the window's ViewRootImpl, as the system delivers them (focus search included). */
  private fun key(name: String, long: Boolean) {
    val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
    val now = SystemClock.uptimeMillis()
    inject(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
    pass(16)
    if (long) {
      for (i in 1..3) {
        pass(200)
        inject(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, i, 0, 0, 0, if (i == 1) KeyEvent.FLAG_LONG_PRESS else 0))
      }
    }
    inject(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    pass(16)
  }

  /** Input enters the top window, the system's focused one, through its ViewRootImpl. */
  private fun inject(event: android.view.InputEvent) {
    val top = windows().last()
    val root = viewRoot(top)
    if (!top.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
    root.javaClass.getMethod("dispatchInputEvent", android.view.InputEvent::class.java).invoke(root, event)
  }

  private var player: ExoPlayer? = null

  /** react-native-video's part (outside the app): its ExoPlayer, built with the app's subtitle parsers. */
  private fun play(uri: String) {
    player?.release()
    val sources = DefaultMediaSourceFactory(activity).setSubtitleParserFactory(ReactExoplayerView.zeroSubtitleParserFactory)
    player = ExoPlayer.Builder(activity).setMediaSourceFactory(sources).build().apply {
      setMediaItem(MediaItem.fromUri(uri))
      prepare()
      play()
    }
    out("play $uri")
  }

  /** A finger's tap at window X,Y (px) through the top window. */
  private fun tap(x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      inject(MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0).apply {
        source = android.view.InputDevice.SOURCE_TOUCHSCREEN
      })
      pass(50)
    }
  }

  fun shot(path: String) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    for (window in windows()) {
      val at = IntArray(2).also { window.getLocationOnScreen(it) }
      canvas.save()
      canvas.translate(at[0].toFloat(), at[1].toFloat())
      window.draw(canvas)
      canvas.restore()
    }
    File(path).absoluteFile.parentFile?.mkdirs()
    FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    out("shot $path")
  }

  companion object {
    /** Ends the app's process, as far as the statics go, so the next test starts a fresh one. */
    @JvmStatic
    fun endProcess() {
      ReactNativeFeatureFlags.dangerouslyReset()
      androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache()
      ExpoReactHostFactory::class.java.getDeclaredField("reactHost").apply { isAccessible = true }.set(null, null)
      (TvRowFocusScroller::class.java.getDeclaredField("recent").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    fun find(v: View, match: (View) -> Boolean): View? {
      if (match(v)) return v
      if (v is android.view.ViewGroup) {
        for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
      }
      return null
    }

    fun map(o: JSONObject): WritableNativeMap =
        WritableNativeMap().apply {
          for (k in o.keys()) {
            when (val v = o.get(k)) {
              JSONObject.NULL -> putNull(k)
              is Boolean -> putBoolean(k, v)
              is Number -> putDouble(k, v.toDouble())
              is JSONObject -> putMap(k, map(v))
              is JSONArray -> putArray(k, array(v))
              else -> putString(k, v.toString())
            }
          }
        }

    fun array(a: JSONArray): WritableNativeArray =
        WritableNativeArray().apply {
          for (i in 0 until a.length()) {
            when (val v = a.get(i)) {
              JSONObject.NULL -> pushNull()
              is Boolean -> pushBoolean(v)
              is Number -> pushDouble(v.toDouble())
              is JSONObject -> pushMap(map(v))
              is JSONArray -> pushArray(array(v))
              else -> pushString(v.toString())
            }
          }
        }

    /** JSON values as JavaScript hands them to Expo functions. */
    fun plain(a: JSONArray): List<Any?> =
        (0 until a.length()).map { i ->
          when (val v = a.get(i)) {
            JSONObject.NULL -> null
            is JSONObject -> map(v)
            is JSONArray -> array(v).toArrayList()
            is Number -> v.toDouble()
            else -> v
          }
        }

    fun jsonOf(v: Any?): String =
        when (v) {
          null, Unit -> "null"
          is ReadableMap -> JSONObject(v.toHashMap()).toString()
          is ReadableArray -> JSONArray(v.toArrayList()).toString()
          is Map<*, *> -> JSONObject(v).toString()
          is Collection<*> -> JSONArray(v).toString()
          is String -> JSONObject.quote(v)
          else -> v.toString()
        }
  }
}
