/*
 * Stand-in for react-native-video's player view, which is outside this project: only the field
 * that AssPackage sets, the subtitle parser factory the player builds its text renderer with.
 */
package com.brentvatne.exoplayer;

import androidx.media3.extractor.text.SubtitleParser;

public class ReactExoplayerView {
  public static SubtitleParser.Factory zeroSubtitleParserFactory;
}
