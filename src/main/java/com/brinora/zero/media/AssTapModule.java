package com.brinora.zero.media;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NativeModule that drains {@link AssTapBus}.
 *
 * JS sends a map of track key to the number of lines it already has; the
 * module returns only the body lines past each count (plus the header when the
 * count is missing or zero). When nothing changed since the last drain it
 * returns {@code changed:false} with no tracks.
 */
public class AssTapModule extends ReactContextBaseJavaModule {

    private static final String NAME = "AssTap";

    public AssTapModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void drain(ReadableMap request, Promise promise) {
        try {
            WritableMap result = Arguments.createMap();
            // The generation is reported even when nothing changed. It is bumped on every track
            // event, so a differing value tells JS the set of tracks changed.
            result.putInt("generation", AssTapBus.getGeneration());

            // isDirty and snapshot take the lock separately. A change landing between them is
            // still included in this snapshot.
            if (!AssTapBus.isDirty()) {
                result.putBoolean("changed", false);
                result.putArray("tracks", Arguments.createArray());
                promise.resolve(result);
                return;
            }

            // One snapshot call: clears dirty and copies lines past each
            // track's mark. Events arriving afterwards set dirty again and
            // land in the next round.
            Map<String, Integer> marks = toIntMap(request);
            List<AssTapBus.TapTrack> snaps = AssTapBus.snapshot(marks);

            WritableArray tracks = Arguments.createArray();
            for (AssTapBus.TapTrack snap : snaps) {
                WritableMap trackMap = Arguments.createMap();
                trackMap.putString("key", snap.key);
                if (snap.language != null) trackMap.putString("language", snap.language);
                // Header is sent only on the track's first drain (mark missing or 0)
                Integer markObj = marks.get(snap.key);
                // The header goes out only for a missing or zero mark. A replaced track whose JS
                // mark is nonzero gets its lines from the clamped index and no header.
                if (markObj == null || markObj == 0) {
                    trackMap.putArray("header", toArray(snap.header));
                }
                // Only the lines past JS's mark
                trackMap.putArray("lines", toArray(snap.lines));
                tracks.pushMap(trackMap);
            }

            result.putBoolean("changed", true);
            result.putArray("tracks", tracks);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ass_tap_drain_failed", e);
        }
    }

    private static Map<String, Integer> toIntMap(ReadableMap map) {
        Map<String, Integer> out = new HashMap<>();
        if (map == null) return out;
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            // A value that is not a number throws here, and the whole drain is rejected.
            out.put(key, map.getInt(key));
        }
        return out;
    }

    private static WritableArray toArray(List<String> items) {
        WritableArray arr = Arguments.createArray();
        for (String s : items) arr.pushString(s);
        return arr;
    }
}
