/*
 * Draws a live rear-camera preview in a see-through, untouchable overlay window, either full
 * screen or as a small corner window. One lazily created instance holds the window, the
 * TextureView and the camera objects. show records form, opacity and corner and calls apply, which
 * adds the view or relays it out. When the view's surface becomes available, its callback opens
 * the camera and starts a repeating preview, with callbacks on the main thread. hide tears this
 * down and drops the view, so the next show builds a fresh one; window and camera errors are
 * logged through the diagnostic hook rather than thrown.
 */
package io.github.alranex.safewalk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.Collections;

/**
 * 走路画面：半透明相机实时预览覆盖层，纯显示、不可触摸。
 * 两种样式：全屏 / 边角小窗。以“画面不透明度”控制透明度。
 * 用 Camera2 + TextureView 取景。
 */
public final class CameraOverlay {

    /**
     * Single instance shared by the static entry points; it is built on the first show and kept
     * afterwards, even after hide.
     */
    private static CameraOverlay inst;

    private Context ctx;
    private WindowManager wm;
    private CameraManager cm;
    /**
     * Camera device and capture-session callbacks are posted to this main-thread handler.
     */
    private Handler main = new Handler(Looper.getMainLooper());

    private TextureView tv;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private SurfaceTexture surfaceTexture;

    /**
     * Last parameters passed to show: apply reads them, and show compares against them to skip
     * redundant updates.
     */
    private int lastForm = -1, lastAlpha, lastCorner;
    private boolean shown;

    private CameraOverlay(Context c) {
        ctx = c.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    }

    public static void show(Context c, int form, int alpha, int corner) {
        if (inst == null) inst = new CameraOverlay(c);
        // A repeat call with identical settings while visible does nothing, so callers can call
        // show repeatedly without re-adding the window or reopening the camera.
        if (inst.shown && inst.lastForm == form && inst.lastAlpha == alpha && inst.lastCorner == corner) return;
        inst.shown = true;
        inst.lastForm = form; inst.lastAlpha = alpha; inst.lastCorner = corner;
        inst.apply();
    }

    public static void hide() {
        if (inst != null && inst.shown) {
            inst.shown = false;
            // shown is cleared first, so a later show with the same settings is not skipped.
            inst.teardown();
        }
    }

    public static boolean isShown() { return inst != null && inst.shown; }

    private void apply() {
        // The view is made once per visible period; teardown sets tv back to null, so after hide a
        // new view and listener are created here.
        if (tv == null) {
            tv = new TextureView(ctx);
            tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    surfaceTexture = st;
                    // The camera is opened only once the view has a surface to draw into, which
                    // comes after addView below attaches it.
                    openCamera();
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                // Returning true lets the view release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    closeCamera();
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
            tv.setOpaque(false);
            tv.setFocusable(false);
            tv.setClickable(false);
        }
        // The opacity percent becomes view alpha: 55 gives 0.55, and 10 is lifted to 25, giving
        // 0.25.
        tv.setAlpha(clampAlpha(lastAlpha, lastForm) / 100f);

        WindowManager.LayoutParams lp = buildParams(lastForm, lastCorner);
        try {
            // An attached view is relaid out in place, which keeps the running preview; only the
            // first call adds it.
            if (tv.getParent() == null) wm.addView(tv, lp);
            else wm.updateViewLayout(tv, lp);
        } catch (Throwable t) {
            SafeWalkInit.diag("overlay add: " + t);
        }
    }

    private WindowManager.LayoutParams buildParams(int form, int corner) {
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Not focusable and not touchable, so key and touch input reach the apps underneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (form == 1) {
            // 全屏：纯显示、不可触摸、不影响底下操作
            return new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    type, flags, PixelFormat.TRANSLUCENT);
        }
        // 边角小窗 ~3:5 竖向
        int w = dp(150), h = dp(260);
        // Corner codes follow Config: 1 is top-left, 3 bottom-left and 4 bottom-right; 2 and any
        // other value fall to top-right.
        int gravity;
        switch (corner) {
            case 1:  gravity = Gravity.TOP | Gravity.START; break;
            case 3:  gravity = Gravity.BOTTOM | Gravity.START; break;
            case 4:  gravity = Gravity.BOTTOM | Gravity.END; break;
            default: gravity = Gravity.TOP | Gravity.END;
        }
        int margin = dp(12);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h, type, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        // With gravity set, x and y are offsets inward from the chosen edges, so the window sits
        // 12 dp in from both sides of its corner.
        lp.x = margin;
        lp.y = margin;
        return lp;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding: 150 dp at density 2.0 gives 300 px, and 260 dp at
        // 2.625 gives 683 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    private int clampAlpha(int alpha, int form) {
        // 不透明度限制在 25%–90%，两种样式相同
        return Math.max(25, Math.min(90, alpha));
    }

    /**
     * Closes the camera first, then detaches and forgets the view; because closeCamera nulls its
     * fields, a second call from the surface-destroyed callback finds nothing to close.
     */
    private void teardown() {
        closeCamera();
        if (tv != null && tv.getParent() != null) {
            try { wm.removeView(tv); } catch (Throwable ignored) {}
        }
        tv = null;
        surfaceTexture = null;
    }

    private void closeCamera() {
        // Each close is guarded and the field is nulled either way, so calling this twice, or with
        // nothing open, does no harm.
        if (session != null) { try { session.close(); } catch (Throwable t) {} session = null; }
        if (camera != null) { try { camera.close(); } catch (Throwable t) {} camera = null; }
    }

    private void openCamera() {
        try {
            SurfaceTexture st = tv.getSurfaceTexture();
            if (st == null) return;
            // The output buffer is sized to the view's current width and height in pixels.
            st.setDefaultBufferSize(tv.getWidth(), tv.getHeight());
            final Surface s = new Surface(st);

            String id = backCameraId();
            // Without a back-facing camera, the window stays up but shows no picture.
            if (id == null) { SafeWalkInit.diag("no back camera"); return; }

            // Captures the view this open request belongs to, so the asynchronous onOpened can
            // tell whether that view is still current.
            final TextureView view = tv;
            cm.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    // hide() may have dropped this view while the camera was opening.
                    if (tv != view) { d.close(); return; }
                    camera = d;
                    try {
                        final CaptureRequest.Builder b = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        b.addTarget(s);
                        b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        // The session outputs only to the view's surface.
                        d.createCaptureSession(Collections.singletonList(s), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cs) {
                                session = cs;
                                // The preview repeats until the session or device is closed, with
                                // no per-frame listener.
                                try { cs.setRepeatingRequest(b.build(), null, main); } catch (Throwable t) {}
                            }
                            @Override
                            public void onConfigureFailed(CameraCaptureSession cs) {
                                SafeWalkInit.diag("capture session failed");
                            }
                        }, main);
                    } catch (Throwable t) {
                        SafeWalkInit.diag("start preview: " + t);
                    }
                }
                // On disconnect or error the device is closed and forgotten, and the preview stays
                // stopped until a new surface triggers openCamera.
                @Override public void onDisconnected(CameraDevice d) { d.close(); camera = null; }
                @Override public void onError(CameraDevice d, int e) { d.close(); camera = null; }
            }, main);
        } catch (Throwable t) {
            SafeWalkInit.diag("open camera: " + t);
        }
    }

    /**
     * Returns the first back-facing id in the list order, or null if none is found or the query
     * throws.
     */
    private String backCameraId() {
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
            }
        } catch (Throwable t) {}
        return null;
    }
}
