package com.brinora.zero.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Global accumulator for subtitle lines tapped from the player's parse path,
 * drained by {@link AssTapModule}.
 *
 * Each track is keyed by {@code key} and carries its header lines plus the
 * buffered body lines. A track event after an idle gap starts a fresh set of
 * tracks. Draining is non-destructive: callers pass a per-track offset and get
 * only the lines past it.
 */
public final class AssTapBus {

    /** Idle gap after which a new track event clears all buffered tracks. */
    private static final long NEW_FILE_GAP_MS = 2000L;

    /** Hard ceiling on buffered lines per track. */
    private static final int MAX_LINES_PER_TRACK = 50_000;

    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, so snapshots list tracks in first-seen order. Re-putting an existing key
     * keeps its original position.
     */
    private static final Map<String, TapTrack> TRACKS = new LinkedHashMap<>();

    private static int generation = 0;
    private static boolean dirty = false;
    private static long lastTrackAtMs = 0L;

    private AssTapBus() {}

    public static final class TapTrack {
        public final String key;
        public final String language;
        /** Header lines as received; empty when none were given. */
        public final List<String> header;
        /** Buffered body lines, bounded. */
        public final List<String> lines;

        TapTrack(String key, String language, List<String> header, List<String> lines) {
            this.key = key;
            this.language = language;
            this.header = header;
            this.lines = lines;
        }
    }

    /** Start buffering {@code key}, replacing any earlier buffer for it. */
    public static void onTrack(String key, String language, List<String> header) {
        if (key == null) return;
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // A track event after an idle gap starts a new set of tracks
            if (!TRACKS.isEmpty() && now - lastTrackAtMs > NEW_FILE_GAP_MS) {
                TRACKS.clear();
            }
            lastTrackAtMs = now;
            // Replacing a key discards its buffered lines. The header is copied, so later changes
            // to the caller's list do not show here.
            TRACKS.put(key, new TapTrack(key, language,
                    header == null ? Collections.emptyList() : new ArrayList<>(header),
                    new ArrayList<>()));
            generation++;
            dirty = true;
        }
    }

    /** Append one body line to {@code key}'s buffer (ignored if untracked). */
    public static void onLine(String key, String line) {
        if (key == null || line == null || line.isEmpty()) return;
        synchronized (LOCK) {
            TapTrack t = TRACKS.get(key);
            if (t == null) return;
            // Lines past the cap are dropped silently and do not set dirty.
            if (t.lines.size() < MAX_LINES_PER_TRACK) {
                t.lines.add(line);
                dirty = true;
            }
        }
    }

    /** True when buffered lines/tracks have not yet been drained. */
    public static boolean isDirty() {
        synchronized (LOCK) {
            return dirty;
        }
    }

    /** Monotonic counter bumped on each new track. */
    public static int getGeneration() {
        synchronized (LOCK) {
            return generation;
        }
    }

    /**
     * Snapshot for a non-destructive drain. Copies the full header plus only
     * the body lines past {@code counts[key]}, and clears the dirty flag.
     */
    public static List<TapTrack> snapshot(Map<String, Integer> counts) {
        synchronized (LOCK) {
            List<TapTrack> out = new ArrayList<>(TRACKS.size());
            for (TapTrack t : TRACKS.values()) {
                Integer idxObj = counts == null ? null : counts.get(t.key);
                // The mark is clamped. A negative mark counts from 0, and a mark past the end,
                // such as 120 with 100 lines buffered, yields no lines.
                int idx = idxObj == null ? 0 : Math.max(0, Math.min(idxObj, t.lines.size()));
                out.add(new TapTrack(t.key, t.language,
                        new ArrayList<>(t.header),
                        new ArrayList<>(t.lines.subList(idx, t.lines.size()))));
            }
            // The dirty flag is cleared for all tracks at once, whatever marks were passed.
            dirty = false;
            return out;
        }
    }
}
