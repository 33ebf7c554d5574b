/*
 * Connects the React view type "AssOverlay" to AssOverlayView: the manager builds one view per
 * instance and each prop setter forwards its value straight to that view. The size props are
 * split, so each setter reads the other dimension back from the view and changes only its own
 * side.
 */
package com.brinora.zero.media;

import android.util.Log;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * ViewManager for AssOverlay
 * Exposes the AssOverlayView to React Native
 */
public class AssOverlayManager extends SimpleViewManager<AssOverlayView> {
    public static final String REACT_CLASS = "AssOverlay";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected AssOverlayView createViewInstance(ThemedReactContext reactContext) {
        return new AssOverlayView(reactContext);
    }

    @ReactProp(name = "src")
    public void setSrc(AssOverlayView view, String src) {
        android.util.Log.d("AssOverlayManager", "setSrc called with: " + src);
        view.setSubtitlePath(src);
    }

    @ReactProp(name = "fontsDir")
    public void setFontsDir(AssOverlayView view, String fontsDir) {
        android.util.Log.d("AssOverlayManager", "setFontsDir called with: " + fontsDir);
        view.setFontsDir(fontsDir);
    }

    @ReactProp(name = "time")
    public void setTime(AssOverlayView view, double time) {
        // The double is cast to long, which drops the fraction toward zero, so 1234.9 becomes
        // 1234.
        view.setTime((long) time);
    }
    
    /**
     * A removed or unset prop arrives as 0. Passing the view's current height keeps the last
     * height whether width or height is set first.
     */
    @ReactProp(name = "videoWidth", defaultInt = 0)
    public void setVideoWidth(AssOverlayView view, int width) {
        view.setVideoSize(width, view.getVideoHeight());
    }

    @ReactProp(name = "videoHeight", defaultInt = 0)
    public void setVideoHeight(AssOverlayView view, int height) {
        view.setVideoSize(view.getVideoWidth(), height);
    }
}
