package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * Lists the methods that BelsaRiaViewManagerDelegate calls, one setter for each prop it handles
 * plus the three commands seek, setPropInt and setPropString. A view manager has to implement all
 * of them before the delegate can route to it.
 */
public interface BelsaRiaViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setSrc(T view, ReadableMap value);
    void setPaused(T view, boolean value);
    void setRepeat(T view, boolean value);
    void setVolume(T view, int value);
    void setZoomMode(T view, boolean contain);
    void setHwdec(T view, String value);
    void setSubStyle(T view, ReadableMap subStyle);
    void setLangsPref(T view, ReadableMap langsPref);
    void setMuted(T view, boolean value);
    void setRate(T view, float value);
    void setTextTrackDelay(T view, float delaySeconds);
    /**
     * Receives the double that the delegate reads from the first argument of the "seek" command.
     */
    void seek(T view, double position);
    void setPropInt(T view, String prop, int value);
    void setPropString(T view, String prop, String value);
}
