package com.brinora.zero.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Custom overlay view that renders ASS subtitles using a native renderer.
 * Uses double-buffering to prevent flickering and a separate render thread
 * for smooth 60fps rendering independent of the playback time update rate.
 */
public class AssOverlayView extends View {
    static {
        // Runs once when the class is initialized, so the native methods resolve before any
        // instance is built.
        System.loadLibrary("zero_ass");
    }

    // Bitmaps for rendering (double buffering)
    private Bitmap frontBitmap; // Currently displayed
    private Bitmap backBitmap; // Being drawn to
    /**
     * Guards both bitmap references. Allocation, swap, draw and recycle all happen under it.
     */
    private final Object bitmapLock = new Object();
    /**
     * Held for the whole native render, and taken inside bitmapLock wherever the buffers are
     * recycled, so a buffer is never recycled while renderFrame writes into it.
     */
    private final Object renderLock = new Object();

    // Cached paint to avoid allocation every frame
    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // View dimensions (full view size)
    private int viewWidth = 0;
    private int viewHeight = 0;

    // Video dimensions (actual video resolution)
    private int videoWidth = 0;
    private int videoHeight = 0;

    // State
    private volatile long currentTimeMs = 0;
    private volatile boolean isInitialized = false;
    private String pendingSubtitlePath = null;
    private String currentSubtitlePath = null;
    private String pendingFontsDir = null;

    // Threading
    private HandlerThread renderThread;
    private Handler renderHandler;
    private Handler mainHandler;

    // Time Interpolation & Loop Control
    private volatile long lastReceivedTimeMs = 0;
    private volatile long lastReceivedWallClockMs = 0;
    private volatile boolean isPlaying = true;
    private volatile boolean renderLoopRunning = false;
    /** One instance, so that stopRenderLoop removes the very ticks that were posted. */
    private final Runnable renderTick = this::renderLoopTick;
    /**
     * 16 ms is about 62 ticks per second. Each delay starts after the frame is rendered, so the
     * real rate is somewhat lower.
     */
    private static final long RENDER_INTERVAL_MS = 16; // ~60fps

    // Debug: track subtitle timing
    private long lastSubtitleChangeTimeMs = 0;
    private boolean hadSubtitlesLastFrame = false;
    private int debugFrameCounter = 0; // Track render frames for periodic logging

    // Native methods
    private native void initAss(int width, int height, String assFontPath);

    private native boolean renderFrame(long timeMs, Bitmap bitmap);

    private native void updateSize(int width, int height);

    private native boolean loadAssFile(String filePath);

    private native void setFontsDirNative(String fontsDir);

    public AssOverlayView(Context context) {
        super(context);
        init();
    }

    public AssOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Log.d("AssOverlayView", "init() called");
        setWillNotDraw(false);

        startRenderThread();
        mainHandler = new Handler(Looper.getMainLooper());

        // Copy bundled font to internal storage
        copyFontToInternalStorage();

        // Note: initAss is called in onSizeChanged when we have actual size
    }

    private void startRenderThread() {
        // Create render thread
        renderThread = new HandlerThread("AssRenderThread");
        renderThread.start();
        // Every native call (initAss, updateSize, loadAssFile, setFontsDirNative, renderFrame) is
        // posted to this handler, so the renderer is only ever touched from the one render thread,
        // in post order.
        renderHandler = new Handler(renderThread.getLooper());
    }

    /** Called under bitmapLock; waits for a running render to finish before recycling. */
    private void recycleBitmaps() {
        synchronized (renderLock) {
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                frontBitmap.recycle();
                frontBitmap = null;
            }
            if (backBitmap != null && !backBitmap.isRecycled()) {
                backBitmap.recycle();
                backBitmap = null;
            }
        }
    }

    private void copyFontToInternalStorage() {
        File fontFile = new File(getContext().getFilesDir(), "subfont.ttf");
        try {
            // The copy runs only when the file is absent. Failures are logged and swallowed, a
            // partial copy is deleted so the next start copies again, and initAss still receives
            // the path.
            if (!fontFile.exists()) {
                Log.i("AssOverlayView", "Copying subfont.ttf to internal storage...");
                try (InputStream in = getContext().getAssets().open("fonts/subfont.ttf");
                        FileOutputStream out = new FileOutputStream(fontFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
                Log.i("AssOverlayView", "Font copy successful: " + fontFile.getAbsolutePath());
            } else {
                Log.i("AssOverlayView", "Subfont already exists at: " + fontFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("AssOverlayView", "Failed to copy subfont", e);
            fontFile.delete();
        }
    }

    /**
     * Get video width for scaling calculations
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Get video height for scaling calculations
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Set video dimensions for resolution-capped subtitle rendering.
     * This caps subtitle resolution to prevent performance issues on high-DPI
     * screens.
     */
    public void setVideoSize(int width, int height) {
        // Non-positive sizes are ignored, and an unchanged size returns early without reallocating
        // the buffers.
        if (width <= 0 || height <= 0)
            return;
        if (width == videoWidth && height == videoHeight)
            return;

        videoWidth = width;
        videoHeight = height;
        Log.i("AssOverlayView", "Video resolution set to " + width + "x" + height);

        // Recalculate bitmap size with new video dimensions
        if (viewWidth > 0 && viewHeight > 0) {
            // Reruns sizing at the current view size so the new pixel cap takes effect.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;

        // Resolution cap: bitmap pixel count is limited to the video's pixel count,
        // but never below 1280x720 worth of pixels
        long maxPixels = Math.max((long) videoWidth * videoHeight, 921600L);
        long viewPixels = (long) w * h;

        int targetW;
        int targetH;

        if (viewPixels > maxPixels) {
            // Scale down, keeping the view's aspect ratio
            double scale = Math.sqrt((double) maxPixels / viewPixels);
            targetW = (int) (w * scale);
            targetH = (int) (h * scale);

            Log.i("AssOverlayView", "Scaling subtitle bitmap from " + w + "x" + h
                    + " to " + targetW + "x" + targetH
                    + " (video " + videoWidth + "x" + videoHeight + ")");
        } else {
            Log.i("AssOverlayView", "Subtitle bitmap at full view size " + w + "x" + h
                    + " (video " + videoWidth + "x" + videoHeight + ")");
            targetW = w;
            targetH = h;
        }

        // Create double buffers at target resolution
        synchronized (bitmapLock) {
            // Recycle existing bitmaps before allocating new ones
            recycleBitmaps();
            System.gc(); // Hint for GC after recycling large bitmaps

            try {
                // Both buffers share one size, because the swap in doRender exchanges them freely.
                frontBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
                backBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Log.e("AssOverlayView", "OOM creating bitmaps, trying smaller size", e);
                // Retry with width capped at 640, keeping aspect ratio
                int smallerW = Math.min(targetW, 640);
                // Only the width is capped, keeping the aspect ratio. For example, 1920x1080
                // retries at 640x360. A target already 640 wide or less retries at the same size.
                int smallerH = (int) ((long) targetH * smallerW / targetW);
                try {
                    frontBitmap = Bitmap.createBitmap(smallerW, smallerH, Bitmap.Config.ARGB_8888);
                    backBitmap = Bitmap.createBitmap(smallerW, smallerH, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e2) {
                    Log.e("AssOverlayView", "Still OOM, disabling subtitles", e2);
                    frontBitmap = null;
                    backBitmap = null;
                    // Both buffers stay null. The view size is not stored and the renderer is not
                    // initialized or resized, and doRender returns false until a later resize
                    // succeeds.
                    return;
                }
            }
        }

        // Capture bitmap dimensions for the render thread
        final int bmpWidth;
        final int bmpHeight;
        synchronized (bitmapLock) {
            if (frontBitmap == null)
                return; // Safety check
            bmpWidth = frontBitmap.getWidth();
            bmpHeight = frontBitmap.getHeight();
        }

        // Store view dimensions (the actual view size)
        viewWidth = w;
        viewHeight = h;

        // Initialize ASS renderer on render thread
        renderHandler.post(() -> {
            // The first successful sizing creates the renderer at the bitmap size. Later sizings
            // only resize it, and each passes the size of the bitmaps actually allocated.
            if (!isInitialized) {
                // Initialize with actual bitmap dimensions
                String fontFile = new File(getContext().getFilesDir(), "subfont.ttf").getAbsolutePath();
                initAss(bmpWidth, bmpHeight, fontFile);

                // Now it is safe to apply pending work because initAss has created the renderer
                isInitialized = true;

                // Apply pending fonts dir FIRST (before loading tracks)
                if (pendingFontsDir != null) {
                    Log.i("AssOverlayView", "Applying pending fonts dir: " + pendingFontsDir);
                    setFontsDirNative(pendingFontsDir);
                }

                // Apply pending subtitle file
                if (pendingSubtitlePath != null) {
                    Log.i("AssOverlayView", "Loading pending subtitle: " + pendingSubtitlePath);
                    loadAssFile(pendingSubtitlePath);
                    currentSubtitlePath = pendingSubtitlePath;
                    pendingSubtitlePath = null;
                    startRenderLoop();
                }
            } else {
                // Regular size update (e.g. orientation change)
                updateSize(bmpWidth, bmpHeight);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (bitmapLock) {
            if (frontBitmap != null) {
                // Scale bitmap to fill view using pre-allocated paint
                int bmpW = frontBitmap.getWidth();
                int bmpH = frontBitmap.getHeight();
                int destW = canvas.getWidth();
                int destH = canvas.getHeight();

                // The buffer keeps the view's aspect ratio, so stretching it to the canvas only
                // changes resolution. A bitmap that matches the canvas size is drawn unscaled.
                if (bmpW == destW && bmpH == destH) {
                    canvas.drawBitmap(frontBitmap, 0, 0, null);
                } else {
                    RectF dest = new RectF(0, 0, destW, destH);
                    canvas.drawBitmap(frontBitmap, null, dest, scalePaint);
                }
            }
        }
    }

    /**
     * Load a subtitle file by path.
     * If the renderer is not initialized yet, the path is queued.
     */
    public void setSubtitlePath(String path) {
        Log.d("AssOverlayView", "setSubtitlePath: " + path);
        if (path == null || path.isEmpty()) {
            return;
        }

        renderHandler.post(() -> {
            // Before initialization only the latest path is kept. The init task loads it and
            // starts the loop.
            if (isInitialized) {
                boolean success = loadAssFile(path);
                Log.d("AssOverlayView", "loadAssFile result: " + success);
                if (success) {
                    currentSubtitlePath = path;
                    startRenderLoop();
                }
            } else {
                Log.d("AssOverlayView", "Not initialized yet, queuing path: " + path);
                pendingSubtitlePath = path;
            }
        });
    }

    /**
     * Update current playback time.
     * The render thread interpolates time between updates.
     */
    public void setTime(long timeMs) {
        // Plain volatile writes; the render thread reads them for interpolation
        long now = android.os.SystemClock.elapsedRealtime();
        lastReceivedTimeMs = timeMs;
        lastReceivedWallClockMs = now;
        // Used as-is while paused.
        currentTimeMs = timeMs; // Fallback/direct
        // Any time update resumes interpolation, even after setPaused(true).
        isPlaying = true;
        if (timeMs > 0 && !renderLoopRunning) {
            Log.d("AssOverlayView", "First setTime: " + timeMs + "ms, starting render loop");
        }
        // Repeated calls are cheap because startRenderLoop returns at once while the loop is
        // running.
        startRenderLoop();
    }

    public void setPaused(boolean paused) {
        isPlaying = !paused;
        if (!paused) {
            // Reset wall clock to avoid jump when resuming
            lastReceivedWallClockMs = android.os.SystemClock.elapsedRealtime();
            startRenderLoop();
        }
    }

    private synchronized void startRenderLoop() {
        if (renderHandler == null || renderLoopRunning)
            return;
        renderLoopRunning = true;
        Log.d("AssOverlayView", "Starting render loop at 60fps");
        renderHandler.post(renderTick);
    }

    private void stopRenderLoop() {
        renderLoopRunning = false;
        if (renderHandler != null) {
            renderHandler.removeCallbacks(renderTick);
        }
    }

    private void renderLoopTick() {
        // A tick that finds the loop stopped, or the handler cleared on detach, returns without
        // rescheduling, which ends the loop.
        Handler handler = renderHandler;
        if (!renderLoopRunning || handler == null)
            return;

        // The loop keeps polling at the frame interval until the renderer exists and the first
        // time has arrived.
        if (!isInitialized) {
            handler.postDelayed(renderTick, RENDER_INTERVAL_MS);
            return;
        }

        if (lastReceivedWallClockMs == 0) {
            // Wait for first time update
            handler.postDelayed(renderTick, RENDER_INTERVAL_MS);
            return;
        }

        // Calculate interpolated time
        long interpolatedTime = getInterpolatedTimeMs();

        // Render frame
        boolean hasContent = doRender(interpolatedTime);

        // Debug: Log render activity periodically (every 60 frames = ~1 second)
        debugFrameCounter++;
        if (debugFrameCounter % 60 == 0) {
            Log.d("AssOverlayView", "Render tick #" + debugFrameCounter
                    + " time=" + interpolatedTime + "ms"
                    + " hasContent=" + hasContent
                    + " path=" + (currentSubtitlePath != null ? "set" : "null"));
        }

        // Debug log when subtitle state changes
        if (hasContent != hadSubtitlesLastFrame) {
            Log.d("AssOverlayView", "Subtitle state changed: " + hasContent + " at time " + interpolatedTime + "ms");
        }
        hadSubtitlesLastFrame = hasContent;

        // Schedule next frame ALWAYS for smoothness
        handler.postDelayed(renderTick, RENDER_INTERVAL_MS);
    }

    private long getInterpolatedTimeMs() {
        // While paused, or before any time arrives, the last reported time is returned unchanged.
        if (!isPlaying || lastReceivedWallClockMs == 0)
            return currentTimeMs;

        long now = android.os.SystemClock.elapsedRealtime();
        long delta = now - lastReceivedWallClockMs;

        // Cap delta to avoid massive jumps if time updates stall
        if (delta > 500)
            delta = 500;

        return lastReceivedTimeMs + delta;
    }

    /**
     * Render frame at given timestamp (called from render thread)
     * 
     * @return true if rendering produced content (subtitles visible), false if
     *         transparent or rendering failed
     */
    private boolean doRender(long timeMs) {
        Bitmap renderTarget;
        synchronized (bitmapLock) {
            // Only the reference is taken under the lock. renderFrame below runs outside it, under
            // renderLock alone, so onDraw on the main thread is not held up for a whole native
            // render.
            renderTarget = backBitmap;
        }

        if (renderTarget == null || renderTarget.isRecycled())
            return false;

        boolean hasContent = false;
        try {
            // Render on the background render thread
            synchronized (renderLock) {
                // A resize or detach may have recycled the target since it was taken.
                hasContent = !renderTarget.isRecycled() && renderFrame(timeMs, renderTarget);
            }
        } catch (Exception e) {
            Log.e("AssOverlayView", "renderFrame exception", e);
            return false;
        } catch (Error e) {
            // Catch native failures that escape as Errors
            Log.e("AssOverlayView", "renderFrame error (native crash?)", e);
            return false;
        }

        // Swap buffers safely
        synchronized (bitmapLock) {
            // The swap happens only if both buffers are still live. onSizeChanged or detach may
            // have recycled or replaced them while the frame was being rendered.
            if (frontBitmap != null && !frontBitmap.isRecycled() &&
                    backBitmap != null && !backBitmap.isRecycled()) {
                Bitmap temp = frontBitmap;
                frontBitmap = backBitmap;
                backBitmap = temp;
            } else {
                return false;
            }
        }

        // Trigger redraw
        mainHandler.post(this::invalidate);
        return hasContent;
    }

    /**
     * Set fonts directory path for the renderer.
     * Call this with the directory containing TTF/OTF fonts.
     */
    public void setFontsDir(String fontsDir) {
        Log.d("AssOverlayView", "setFontsDir: " + fontsDir);
        if (fontsDir == null || fontsDir.isEmpty())
            return;

        // Stored even when already initialized, so a first initialization that runs later still
        // applies it.
        pendingFontsDir = fontsDir;

        renderHandler.post(() -> {
            if (isInitialized) {
                setFontsDirNative(fontsDir);
                // Reload subtitle file to apply new fonts
                if (currentSubtitlePath != null) {
                    Log.i("AssOverlayView", "Reloading subtitle file to apply new fonts: " + currentSubtitlePath);
                    // The loaded track is reloaded so it picks up fonts from the new directory.
                    loadAssFile(currentSubtitlePath);
                }
            }
        });
    }

    /**
     * Don't steal touch events - allow pass-through to underlying player view
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false means this view never handles touches, so they reach the views beneath
        // it.
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the render thread and the buffers that the detach
        // released are made again, and the loop runs again.
        if (renderThread == null) {
            startRenderThread();
            if (getWidth() > 0 && getHeight() > 0)
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            startRenderLoop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRenderLoop();

        // Cleanup
        if (renderThread != null) {
            renderThread.quitSafely();
            renderThread = null;
        }
        // With the handler null, startRenderLoop and any pending tick stop instead of
        // rescheduling.
        renderHandler = null;

        // Recycle bitmaps to free memory
        synchronized (bitmapLock) {
            recycleBitmaps();
        }
        Log.i("AssOverlayView", "Cleaned up bitmaps on detach");
    }
}
