/*
 * Bridges Kotlin to the native mpv library over JNI. The external functions forward calls to
 * native code, and native code calls back into the @JvmStatic dispatch methods, which pass each
 * event or log line to every registered observer. Event observers and log observers live in two
 * separate lists, and each list is guarded by its own monitor. The nested constant objects mirror
 * native numeric ids, so callers can compare event, format, level and end-reason values by name.
 */
package com.belsaria

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface

/**
 * Exposes libmpv functions via JNI.
 *
 * Native callbacks are dispatched to the registered event and log observers.
 */
object MPVLib {
    external fun create(appctx: Context)

    external fun init()

    external fun destroy()

    external fun attachSurface(surface: Surface)

    external fun detachSurface()

    external fun command(cmd: Array<String>)

    /**
     * Set an option; returns the native result code.
     */
    external fun setOptionString(name: String, value: String): Int

    external fun grabThumbnail(dimension: Int): Bitmap?

    external fun getPropertyInt(property: String): Int?

    external fun setPropertyInt(property: String, value: Int)

    external fun getPropertyDouble(property: String): Double?

    external fun setPropertyDouble(property: String, value: Double)

    external fun getPropertyBoolean(property: String): Boolean?

    external fun setPropertyBoolean(property: String, value: Boolean)

    external fun setPropertyString(property: String, value: String)

    external fun getPropertyString(property: String): String?

    external fun observeProperty(property: String, format: Int)

    /**
     * Every add, remove and dispatch locks this same list, so it is never changed during
     * iteration. Adding one observer twice makes it receive each event twice, and remove drops
     * only the first copy.
     */
    private val observers: MutableList<EventObserver> = ArrayList()
    /**
     * Uses a separate monitor from observers, so a log dispatch and an event dispatch never block
     * each other.
     */
    private val log_observers: MutableList<LogObserver> = ArrayList()

    @JvmStatic
    fun addObserver(o: EventObserver) {
        synchronized(observers) { observers.add(o) }
    }

    @JvmStatic
    fun removeObserver(o: EventObserver) {
        synchronized(observers) { observers.remove(o) }
    }

    @JvmStatic
    fun addLogObserver(o: LogObserver) {
        synchronized(log_observers) { log_observers.add(o) }
    }

    @JvmStatic
    fun removeLogObserver(o: LogObserver) {
        synchronized(log_observers) { log_observers.remove(o) }
    }

    @JvmStatic
    fun eventProperty(property: String, value: Long) {
        // Callbacks run on the calling thread while the lock is held, so a slow observer delays
        // add and remove calls from other threads until every observer has returned.
        synchronized(observers) { observers.forEach { it.eventProperty(property, value) } }
    }

    @JvmStatic
    fun eventProperty(property: String, value: Boolean) {
        synchronized(observers) { observers.forEach { it.eventProperty(property, value) } }
    }

    @JvmStatic
    fun eventProperty(property: String, value: Double) {
        synchronized(observers) { observers.forEach { it.eventProperty(property, value) } }
    }

    @JvmStatic
    fun eventProperty(property: String, value: String) {
        synchronized(observers) { observers.forEach { it.eventProperty(property, value) } }
    }

    /**
     * The five eventProperty overloads map one-to-one onto the EventObserver overloads, so the
     * Kotlin type of the value decides which observer method runs.
     */
    @JvmStatic
    fun eventProperty(property: String) {
        synchronized(observers) { observers.forEach { it.eventProperty(property) } }
    }

    @JvmStatic
    fun event(eventId: Int) {
        synchronized(observers) { observers.forEach { it.event(eventId) } }
    }

    @JvmStatic
    fun eventFileEnd(reason: Int, error: String?) {
        // The reason is forwarded as a raw Int, and a null error is passed through as null.
        synchronized(observers) { observers.forEach { it.eventFileEnd(reason, error) } }
    }

    // see enum mpv_log_level
    object MpvLogLevel {
        /**
         * The levels step by 10, and a lower number means a more severe message, so TRACE at 70 is
         * the most verbose level.
         */
        const val MPV_LOG_LEVEL_NONE: Int = 0
        const val MPV_LOG_LEVEL_FATAL: Int = 10
        const val MPV_LOG_LEVEL_ERROR: Int = 20
        const val MPV_LOG_LEVEL_WARN: Int = 30
        const val MPV_LOG_LEVEL_INFO: Int = 40
        const val MPV_LOG_LEVEL_V: Int = 50
        const val MPV_LOG_LEVEL_DEBUG: Int = 60
        const val MPV_LOG_LEVEL_TRACE: Int = 70
    }

    // see enum mpv_event_id
    object MpvEvent {
        /**
         * The ids are not contiguous: 9, 10, 12, 13, 15, 19 and 23 are absent, so look events up
         * by constant and not by array index.
         */
        const val MPV_EVENT_NONE: Int = 0
        const val MPV_EVENT_SHUTDOWN: Int = 1
        const val MPV_EVENT_LOG_MESSAGE: Int = 2
        const val MPV_EVENT_GET_PROPERTY_REPLY: Int = 3
        const val MPV_EVENT_SET_PROPERTY_REPLY: Int = 4
        const val MPV_EVENT_COMMAND_REPLY: Int = 5
        const val MPV_EVENT_START_FILE: Int = 6
        const val MPV_EVENT_END_FILE: Int = 7
        const val MPV_EVENT_FILE_LOADED: Int = 8

        @Deprecated("")
        const val MPV_EVENT_IDLE: Int = 11

        @Deprecated("")
        const val MPV_EVENT_TICK: Int = 14
        const val MPV_EVENT_CLIENT_MESSAGE: Int = 16
        const val MPV_EVENT_VIDEO_RECONFIG: Int = 17
        const val MPV_EVENT_AUDIO_RECONFIG: Int = 18
        const val MPV_EVENT_SEEK: Int = 20
        const val MPV_EVENT_PLAYBACK_RESTART: Int = 21
        const val MPV_EVENT_PROPERTY_CHANGE: Int = 22
        const val MPV_EVENT_QUEUE_OVERFLOW: Int = 24
        const val MPV_EVENT_HOOK: Int = 25
    }

    // Format ids used with observeProperty
    object MpvFormat {
        /**
         * STRING is 1 and OSD_STRING is 2, even though the declarations appear in the opposite
         * order.
         */
        const val MPV_FORMAT_NONE: Int = 0
        const val MPV_FORMAT_OSD_STRING: Int = 2
        const val MPV_FORMAT_STRING: Int = 1
        const val MPV_FORMAT_FLAG: Int = 3
        const val MPV_FORMAT_INT64: Int = 4
        const val MPV_FORMAT_DOUBLE: Int = 5
        const val MPV_FORMAT_NODE: Int = 6
        const val MPV_FORMAT_NODE_ARRAY: Int = 7
        const val MPV_FORMAT_NODE_MAP: Int = 8
        const val MPV_FORMAT_BYTE_ARRAY: Int = 9
    }

    /**
     * Reasons passed to eventFileEnd for why playback has ended.
     */
    object MpvEndFileReason {
        /**
         * The value 1 is absent, so EOF at 0 is followed directly by STOP at 2.
         */
        const val MPV_END_FILE_REASON_EOF: Int = 0
        const val MPV_END_FILE_REASON_STOP: Int = 2
        const val MPV_END_FILE_REASON_QUIT: Int = 3
        const val MPV_END_FILE_REASON_ERROR: Int = 4
        const val MPV_END_FILE_REASON_REDIRECT: Int = 5
    }

    interface LogObserver {
        /**
         * The level parameter carries one of the MpvLogLevel values.
         */
        fun logMessage(prefix: String, level: Int, text: String)
    }

    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)

        /**
         * @param reason value of one of the MpvEndFileReason.MPV_END_FILE_REASON_* values
         * @param errorFile error description, or null
         */
        fun eventFileEnd(reason: Int, errorFile: String?)
    }

    @JvmStatic
    fun logMessage(prefix: String, level: Int, text: String) {
        // Every registered log observer receives each message, whatever its level, because no
        // filtering happens here.
        synchronized(log_observers) { log_observers.forEach { it.logMessage(prefix, level, text) } }
    }

    /**
     * Runs on first use of MPVLib and loads "mpv" and then "player" before any external function
     * can be called. If either load throws, the object fails to initialize. The nested constant
     * objects are separate classes, so reading them does not trigger this block.
     */
    init {
        val libs = arrayOf("mpv", "player")
        for (lib in libs) {
            System.loadLibrary(lib)
        }
    }
}
