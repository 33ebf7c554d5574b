/*
 * Routes React prop updates and view commands, matched by their string names, to a view manager
 * that both extends BaseViewManager and implements BelsaRiaViewManagerInterface. A prop set to
 * null is turned into a fixed default before the manager is called, so clearing a prop resets it.
 * Any prop name not listed falls through to the base delegate, and any command name not listed is
 * ignored.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class BelsaRiaViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & BelsaRiaViewManagerInterface<T>>
        extends BaseViewManagerDelegate<T, U> {
    public BelsaRiaViewManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "src":
                // Map props are only cast, so a null value reaches the manager as null rather than
                // as a default.
                mViewManager.setSrc(view, (com.facebook.react.bridge.ReadableMap) value);
                break;
            case "paused":
                mViewManager.setPaused(view, value == null ? false : (boolean) value);
                break;
            case "repeat":
                mViewManager.setRepeat(view, value == null ? false : (boolean) value);
                break;
            case "volume":
                // Numeric props arrive as Double, and intValue truncates them, so 55.7 becomes 55;
                // null gives 100.
                mViewManager.setVolume(view, value == null ? 100 : ((Double) value).intValue());
                break;
            case "zoomMode":
                mViewManager.setZoomMode(view, value == null ? false : (boolean) value);
                break;
            case "hwdec":
                mViewManager.setHwdec(view, value == null ? null : (String) value);
                break;
            case "subStyle":
                mViewManager.setSubStyle(view, (com.facebook.react.bridge.ReadableMap) value);
                break;
            case "langsPref":
                mViewManager.setLangsPref(view, (com.facebook.react.bridge.ReadableMap) value);
                break;
            case "muted":
                mViewManager.setMuted(view, value == null ? false : (boolean) value);
                break;
            case "rate":
                // Null gives 1.0f; any other value is narrowed from Double to float.
                mViewManager.setRate(view, value == null ? 1.0f : ((Double) value).floatValue());
                break;
            case "textTrackDelay":
                mViewManager.setTextTrackDelay(view, value == null ? 0.0f : ((Double) value).floatValue());
                break;
            default:
                // Names not handled here, such as the common view props, go to
                // BaseViewManagerDelegate.
                super.setProperty(view, propName, value);
                break;
        }
    }

    @Override
    public void receiveCommand(T view, String commandName, ReadableArray args) {
        switch (commandName) {
            case "seek":
                // Command arguments are read by position; seek takes its first argument as a
                // double.
                mViewManager.seek(view, args.getDouble(0));
                break;
            case "setPropInt":
                // setPropInt expects the prop name at index 0 and the int value at index 1;
                // setPropString uses the same order.
                mViewManager.setPropInt(view, args.getString(0), args.getInt(1));
                break;
            case "setPropString":
                mViewManager.setPropString(view, args.getString(0), args.getString(1));
                break;
            default:
                break;
        }
    }
}
