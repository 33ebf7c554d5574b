package com.brinora.zero.media;

import android.media.MediaFormat;
import android.util.Log;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.MediaExtractorCompat;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extracts a single embedded ASS/SSA subtitle track to a .ass file on disk.
 *
 * <p>The header is taken from the track's codec private data (csd-1) and each
 * non-empty sample is appended as an event line in the header's Format order, at
 * the sample's own time; the resulting file is cached and its path handed back so
 * it can be loaded as a normal subtitle source.
 */
public class AssExtractorModule extends ReactContextBaseJavaModule {

    private static final String NAME = "AssExtractor";
    private static final String TAG = "AssExtractor";
    private static final String MIME_SSA = "text/x-ssa";

    // Extraction runs off the calling thread, one request at a time.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AssExtractorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @param sourceUri media file URI/URL
     * @param headers request headers for the source
     * @param trackIndex track index to rip; if it is not a valid ASS track one is picked by language
     * @param language language code used when trackIndex is not a valid ASS track
     * Resolves the promise with the absolute path of a cached .ass file, or null
     */
    @ReactMethod
    public void extractAss(String sourceUri, ReadableMap headers, int trackIndex, String language,
                           Promise promise) {
        // Both methods share one single-thread executor, so a track listing waits behind any
        // running extraction.
        executor.execute(() -> {
            MediaExtractorCompat mx = null;
            try {
                // The cache file is resolved before the source is opened, so a cache hit needs no
                // read of the media.
                File out = cacheFileFor(sourceUri, trackIndex, language);
                // Already ripped for this (source, track) — reuse it instantly.
                if (out.exists() && out.length() > 0) {
                    promise.resolve(out.getAbsolutePath());
                    return;
                }

                mx = newExtractor();
                mx.setDataSource(sourceUri, toHeaderMap(headers));

                int idx = resolveTrack(mx, trackIndex, language);
                if (idx < 0) {
                    promise.resolve(null); // no embedded ASS track
                    return;
                }

                MediaFormat fmt = mx.getTrackFormat(idx);
                String codecPrivate = readCodecPrivate(fmt);
                if (codecPrivate == null || codecPrivate.isEmpty()) {
                    // Without CodecPrivate there is no header to rebuild the styles from.
                    Log.w(TAG, "track " + idx + " has no CodecPrivate — cannot rebuild styles");
                    promise.resolve(null);
                    return;
                }

                // Only this track is selected, so readSampleData yields only its samples.
                mx.selectTrack(idx);
                StringBuilder events = new StringBuilder();
                ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
                int cues = 0;
                // The first sample is read before advance is called. The loop ends when advance
                // returns false or a read returns a negative size.
                do {
                    // One buffer is reused for every sample. clear resets position and limit
                    // before each read.
                    buf.clear();
                    int size = mx.readSampleData(buf, 0);
                    if (size < 0) break; // end of stream
                    // The sample is written from offset 0, so position 0 and limit size make get
                    // copy exactly size bytes.
                    buf.position(0);
                    buf.limit(size);
                    byte[] data = new byte[size];
                    buf.get(data);
                    // Whitespace-only samples are dropped and are not counted as cues.
                    String line = new String(data, StandardCharsets.UTF_8).trim();
                    if (!line.isEmpty()) {
                        events.append(toEventLine(line, mx.getSampleTime())).append('\n');
                        cues++;
                    }
                } while (mx.advance());

                // No file is written here, so a later call tries the extraction again.
                if (cues == 0) {
                    promise.resolve(null);
                    return;
                }

                // The file is written only after every sample has been read. The cache check above
                // relies on this.
                writeAss(out, codecPrivate, events.toString());
                Log.i(TAG, "extracted " + cues + " ASS cues from track " + idx + " → " + out.getName());
                promise.resolve(out.getAbsolutePath());
            } catch (Throwable t) {
                // Resolve with null instead of rejecting.
                Log.w(TAG, "extractAss failed: " + t.getMessage(), t);
                // Any Throwable resolves to null, the same result as having no ASS track.
                promise.resolve(null);
            } finally {
                if (mx != null) {
                    // A failure in release is swallowed so it cannot replace the result that was
                    // already resolved.
                    try { mx.release(); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /** Lists the source's embedded ASS/SSA tracks with their index and language. */
    @ReactMethod
    public void listAssTracks(String sourceUri, ReadableMap headers, Promise promise) {
        executor.execute(() -> {
            MediaExtractorCompat mx = null;
            try {
                mx = newExtractor();
                mx.setDataSource(sourceUri, toHeaderMap(headers));
                WritableArray arr = Arguments.createArray();
                // The index reported is the extractor's track index, the same numbering extractAss
                // takes as trackIndex.
                for (int i = 0; i < mx.getTrackCount(); i++) {
                    MediaFormat f = mx.getTrackFormat(i);
                    if (!isSsa(f)) continue;
                    WritableMap t = Arguments.createMap();
                    t.putInt("index", i);
                    t.putString("language", f.containsKey("language") ? f.getString("language") : null);
                    arr.pushMap(t);
                }
                promise.resolve(arr);
            } catch (Throwable t) {
                Log.w(TAG, "listAssTracks failed: " + t.getMessage());
                // A failure resolves to an empty array, never a rejection.
                promise.resolve(Arguments.createArray());
            } finally {
                if (mx != null) {
                    try { mx.release(); } catch (Throwable ignored) {}
                }
            }
        });
    }

    // --- helpers --------------------------------------------------------------

    /** Use the chosen index if it's a valid ASS track, else the first/matched one by language. */
    private int resolveTrack(MediaExtractorCompat mx, int requested, String language) {
        int count = mx.getTrackCount();
        // The requested index is used only when it is in range and is an SSA track.
        if (requested >= 0 && requested < count && isSsa(mx.getTrackFormat(requested))) {
            return requested;
        }
        int firstSub = -1;
        for (int i = 0; i < count; i++) {
            MediaFormat f = mx.getTrackFormat(i);
            if (!isSsa(f)) continue;
            if (firstSub < 0) firstSub = i;
            // The language must match exactly, ignoring case, so "en" does not match "eng". If
            // nothing matches, the first SSA track is used.
            if (language != null && !language.isEmpty() && f.containsKey("language")
                    && language.equalsIgnoreCase(f.getString("language"))) {
                return i;
            }
        }
        return firstSub; // -1 if no ASS track at all
    }

    private static boolean isSsa(MediaFormat f) {
        if (f == null || !f.containsKey(MediaFormat.KEY_MIME)) return false;
        String mime = f.getString(MediaFormat.KEY_MIME);
        // Any mime containing "ssa" counts as an ASS/SSA track.
        return mime != null && mime.toLowerCase(Locale.US).contains("ssa");
    }

    /**
     * An extractor that hands text tracks on as they are stored; media3 would otherwise turn them
     * into its own cue format.
     */
    private MediaExtractorCompat newExtractor() {
        return new MediaExtractorCompat(new DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false),
                new DefaultDataSource.Factory(getReactApplicationContext()));
    }

    /** csd-1 buffer (media3 keeps the dialogue Format line in csd-0) → UTF-8 ASS header text. */
    private static String readCodecPrivate(MediaFormat f) {
        if (f == null || !f.containsKey("csd-1")) return null;
        ByteBuffer csd = f.getByteBuffer("csd-1");
        if (csd == null) return null;
        // Rewinding makes the read start at 0 whatever the buffer's position was.
        csd.rewind();
        byte[] b = new byte[csd.remaining()];
        csd.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * media3's sample "Dialogue: 0:00:00:00,H:MM:SS:CC duration,ReadOrder,Layer,Style,..." →
     * "Dialogue: Layer,Start,End,Style,..." with Start the sample's time (µs).
     */
    private static String toEventLine(String sample, long timeUs) {
        String[] f = sample.substring(sample.indexOf(':') + 1).trim().split(",", 5);
        String[] d = f[1].split(":");
        long durationUs = ((Long.parseLong(d[0]) * 60 + Long.parseLong(d[1])) * 60 + Long.parseLong(d[2]))
                * 1_000_000L + Long.parseLong(d[3]) * 10_000L;
        return "Dialogue: " + f[3] + "," + assTime(timeUs) + "," + assTime(timeUs + durationUs) + "," + f[4];
    }

    /** µs → ASS's H:MM:SS.CC. */
    private static String assTime(long us) {
        long cs = us / 10_000L;
        return String.format(Locale.US, "%d:%02d:%02d.%02d", cs / 360_000, cs / 6_000 % 60, cs / 100 % 60, cs % 100);
    }

    /** Writes header + [Events] to <out> via a temp file that is then renamed. */
    private static void writeAss(File out, String header, String events) throws Exception {
        StringBuilder doc = new StringBuilder();
        // Header from codec_private — strip trailing newlines so we control the join.
        String h = header.replace("\r\n", "\n");
        while (h.endsWith("\n")) h = h.substring(0, h.length() - 1);
        doc.append(h);
        // The [Events] section and its Format line are added only when the header lacks them. Both
        // "Format: Layer" and "Format:Layer" count as present.
        if (!h.contains("[Events]")) doc.append("\n\n[Events]");
        if (!h.contains("Format: Layer") && !h.contains("Format:Layer")) {
            doc.append("\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text");
        }
        doc.append('\n').append(events);

        // Writing to .tmp and then renaming means a partly written file never appears under the
        // cache name.
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            w.write(doc.toString());
        }
        if (!tmp.renameTo(out)) {
            throw new IllegalStateException("could not move extracted subtitle into place");
        }
    }

    private File cacheFileFor(String sourceUri, int trackIndex, String language) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The seed holds the requested index and language, not the resolved track. So (-1, "en")
        // and (-1, "fr") get separate cache files even when both resolve to the same track.
        String seed = sourceUri + "::" + trackIndex + "::" + (language == null ? "" : language);
        byte[] d = md.digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte x : d) hex.append(String.format(Locale.US, "%02x", x));
        // Ripped .ass files are cached under <cacheDir>/embedded-ass.
        File dir = new File(getReactApplicationContext().getCacheDir(), "embedded-ass");
        if (!dir.exists()) dir.mkdirs();
        // 32 hex characters are the first 16 bytes of the 32-byte SHA-256 digest.
        return new File(dir, hex.substring(0, 32) + ".ass");
    }

    private static Map<String, String> toHeaderMap(ReadableMap headers) {
        Map<String, String> map = new HashMap<>();
        if (headers != null) {
            ReadableMapKeySetIterator it = headers.keySetIterator();
            while (it.hasNextKey()) {
                String k = it.nextKey();
                String v = headers.getString(k);
                // Null values are left out of the header map.
                if (v != null) map.put(k, v);
            }
        }
        return map;
    }

    @SuppressWarnings("unused")
    private static List<String> emptyList() {
        return new ArrayList<>();
    }
}
