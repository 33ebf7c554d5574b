/*
 * Runs the player's SSA parser stack through AssTapParserFactory and checks what AssTapBus
 * records: one track per parser, its header, and its lines. Snapshots clear the dirty flag, and
 * marks select the lines past them. A track created after an idle gap starts a new set. Parsing
 * still yields the player's cues, so tapping does not change what the player gets. A non-SSA
 * format creates no tap and leaves the bus generation unchanged.
 */
package com.brinora.zero.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Format;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.brinora.zero.host.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's SSA parser stack as AssPackage installs it, tapped into AssTapBus. */
@RunWith(RobolectricTestRunner.class)
public class AssTapTest {
    /**
     * The dialogue samples below follow this field order, with ReadOrder and Layer after the
     * times, rather than the order in the header's styles.
     */
    static final String FORMAT = "Format: Start, End, ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text";
    static final String HEADER = "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\n"
            + "Format: Name, Fontname, Fontsize, PrimaryColour\nStyle: Default,Arial,20,&H00FFFFFF\n";

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * Builds an SSA Format whose initialization data holds the format line first and the header
     * second. The tap reports this same order as the track header.
     */
    static Format ssa(String id, String language) {
        return new Format.Builder().setId(id).setLanguage(language).setSampleMimeType("text/x-ssa")
                .setInitializationData(Arrays.asList(FORMAT.getBytes(StandardCharsets.UTF_8),
                        HEADER.getBytes(StandardCharsets.UTF_8))).build();
    }

    /**
     * Feeds one sample to the parser and collects every cue it emits.
     */
    static List<CuesWithTiming> feed(SubtitleParser parser, String sample) {
        List<CuesWithTiming> cues = new ArrayList<>();
        parser.parse(sample.getBytes(StandardCharsets.UTF_8), SubtitleParser.OutputOptions.allCues(), cues::add);
        return cues;
    }

    @Test
    public void tapsTracksAndLinesWhileTheRealParserParses() throws InterruptedException {
        AssTapParserFactory factory = new AssTapParserFactory();
        SubtitleParser eng = factory.create(ssa("3", "en"));
        // A fragment with CRLF endings, a blank line and no final newline.
        List<CuesWithTiming> cues = feed(eng, "Dialogue: 0:00:01.00,0:00:02.50,1,0,Default,,0,0,0,,Hello\r\n\r\n  Second line  ");
        // Only the Dialogue line makes a cue. The trailing text is not a Dialogue event.
        assertEquals(1, cues.size());
        assertEquals("Hello", cues.get(0).cues.get(0).text.toString());
        SubtitleParser ger = factory.create(ssa("4", "de"));
        feed(ger, "Dialogue: 0:00:03.00,0:00:04.00,2,0,Default,,0,0,0,,Hallo\n");

        // New tracks or lines set the dirty flag, and taking a snapshot clears it.
        assertTrue(AssTapBus.isDirty());
        List<AssTapBus.TapTrack> all = AssTapBus.snapshot(null);
        assertFalse(AssTapBus.isDirty());
        // Tracks come back in the order their parsers were created: English, then German.
        assertEquals(2, all.size());
        assertEquals("en", all.get(0).language);
        assertEquals(Arrays.asList(FORMAT, HEADER), all.get(0).header);
        // The CRLF fragment is split into lines, the blank line is dropped, and the rest are
        // trimmed. The non-dialogue text is kept.
        assertEquals(Arrays.asList("Dialogue: 0:00:01.00,0:00:02.50,1,0,Default,,0,0,0,,Hello", "Second line"),
                all.get(0).lines);

        // Marks: only the lines past them; a mark past the end gives none, a negative one all.
        String engKey = all.get(0).key, gerKey = all.get(1).key;
        // Marks map a track key to the number of lines already seen. English at 1 keeps its second
        // line; German at 9 is past its single line, so it gets none.
        List<AssTapBus.TapTrack> past = AssTapBus.snapshot(Map.of(engKey, 1, gerKey, 9));
        assertEquals(Collections.singletonList("Second line"), past.get(0).lines);
        assertEquals(Collections.emptyList(), past.get(1).lines);
        // A negative mark returns the whole German track of one line.
        assertEquals(1, AssTapBus.snapshot(Map.of(gerKey, -4)).get(1).lines.size());

        // A track after an idle gap belongs to a new file: the old tracks go.
        Thread.sleep(2100);
        // Creating the parser alone, without parsing, is enough to register the track and drop the
        // old ones.
        factory.create(ssa("5", "fr"));
        List<AssTapBus.TapTrack> next = AssTapBus.snapshot(null);
        assertEquals(1, next.size());
        assertEquals("fr", next.get(0).language);
    }

    @Test
    public void otherFormatsPassThroughUntapped() {
        int generation = AssTapBus.getGeneration();
        new AssTapParserFactory().create(new Format.Builder().setSampleMimeType("application/x-subrip").build());
        // SubRip does not go through the tap, so the bus generation does not move.
        assertEquals(generation, AssTapBus.getGeneration());
    }
}
