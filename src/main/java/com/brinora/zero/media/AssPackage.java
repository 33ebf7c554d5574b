package com.brinora.zero.media;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Package to register the ASS native modules and the overlay view manager.
 */
public class AssPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Wire the ExoPlayer tap into the subtitle parser stack.
        ReactExoplayerView.zeroSubtitleParserFactory = new AssTapParserFactory();
        return Arrays.asList(
                new AssExtractorModule(reactContext),
                new AssTapModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new AssOverlayManager());
    }
}
