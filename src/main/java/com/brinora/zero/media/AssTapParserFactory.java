package com.brinora.zero.media;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps Media3's default subtitle-parser factory so the ASS/SSA cue stream can be mirrored to
 * {@link AssTapBus}.
 *
 * <p>When an SSA parser is created, the track is registered on the bus under a key built from the
 * format, together with its decoded initialization data. Every line the parser is later fed is
 * passed to the bus under the same key before the real parser handles it.
 */
public final class AssTapParserFactory implements SubtitleParser.Factory {

    private static final String MIME_SSA = "text/x-ssa";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SubtitleParser.Factory delegate = new DefaultSubtitleParserFactory();

    @Override
    public boolean supportsFormat(Format format) {
        return delegate.supportsFormat(format);
    }

    @Override
    public int getCueReplacementBehavior(Format format) {
        return delegate.getCueReplacementBehavior(format);
    }

    @Override
    public SubtitleParser create(Format format) {
        // The delegate is created first, so an unsupported format fails before anything is
        // registered on the bus.
        SubtitleParser real = delegate.create(format);
        if (!MIME_SSA.equals(format.sampleMimeType)) {
            // Only ASS/SSA is tapped; everything else is passed through untouched.
            return real;
        }
        String key = trackKey(format);
        AssTapBus.onTrack(key, format.language, decodeAll(format.initializationData));
        return new TappingParser(key, real);
    }

    /**
     * Key for the track: id + language + a hash of the initialization data bytes.
     */
    private static String trackKey(Format format) {
        // With no initialization data the hash stays 17 and the key ends in "11", e.g. "?|?|11"
        // when id and language are also null.
        int headerHash = 17;
        final List<byte[]> init = format.initializationData;
        if (init != null) {
            for (final byte[] b : init) {
                // Tracks with equal id and language but different header bytes get different keys.
                headerHash = 31 * headerHash + Arrays.hashCode(b);
            }
        }
        return (format.id == null ? "?" : format.id) + '|'
                + (format.language == null ? "?" : format.language) + '|'
                + Integer.toHexString(headerHash);
    }

    /** Decode every non-empty initialization data entry to a UTF-8 string. */
    private static List<String> decodeAll(List<byte[]> initializationData) {
        final List<String> out = new ArrayList<>();
        if (initializationData != null) {
            for (final byte[] b : initializationData) {
                // Null and empty entries are dropped, so the list can be shorter than the
                // initialization data.
                if (b != null && b.length > 0) {
                    out.add(new String(b, UTF_8));
                }
            }
        }
        return out;
    }

    /** Delegating SubtitleParser that taps each non-empty input line to {@link AssTapBus}. */
    private static final class TappingParser implements SubtitleParser {

        private final String key;
        private final SubtitleParser delegate;

        TappingParser(String key, SubtitleParser delegate) {
            this.key = key;
            this.delegate = delegate;
        }

        @Override
        public void parse(byte[] data, int offset, int length,
                          OutputOptions outputOptions,
                          Consumer<CuesWithTiming> output) {
            // The bus receives the lines before the delegate runs, so they are emitted even if
            // parsing then fails.
            tap(data, offset, length);
            delegate.parse(data, offset, length, outputOptions, output);
        }

        @Override
        public void parse(byte[] data,
                          OutputOptions outputOptions,
                          Consumer<CuesWithTiming> output) {
            parse(data, 0, data.length, outputOptions, output);
        }

        @Override
        public Subtitle parseToLegacySubtitle(byte[] data, int offset, int length) {
            tap(data, offset, length);
            return delegate.parseToLegacySubtitle(data, offset, length);
        }

        @Override
        public void reset() {
            delegate.reset();
        }

        @Override
        public int getCueReplacementBehavior() {
            return delegate.getCueReplacementBehavior();
        }

        /**
         * Decode the fragment as UTF-8, split it into lines and emit each trimmed, non-empty one.
         */
        private void tap(byte[] data, int offset, int length) {
            if (data == null || length <= 0) return;
            // Invalid UTF-8 sequences become replacement characters rather than failing.
            String chunk = new String(data, offset, length, UTF_8);
            int start = 0;
            while (start < chunk.length()) {
                int nl = chunk.indexOf('\n', start);
                // Without a newline the rest of the chunk is taken as the last line, so a fragment
                // that does not end in '\n' still emits its tail.
                int end = nl < 0 ? chunk.length() : nl;
                // The trim also removes a trailing '\r', so CRLF input yields the same lines as LF
                // input.
                String line = chunk.substring(start, end).trim();
                if (!line.isEmpty()) {
                    AssTapBus.onLine(key, line);
                }
                // Stepping past the newline means an empty chunk or one ending in '\n' leaves the
                // loop without an extra empty line.
                start = end + 1;
            }
        }
    }
}
