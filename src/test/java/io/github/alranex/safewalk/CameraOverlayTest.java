/*
 * Checks CameraOverlay.show against the windows Robolectric's window manager records. The second
 * argument is an opacity percent, held within 25 to 90, and the first chooses a full-screen window
 * (1) or a corner window (0) whose place follows the third. The test also drives the TextureView's
 * surface callback by hand. It then checks three things: that the back camera is opened with a
 * capture session, that hide removes the window and clears the camera, and that a device arriving
 * after hide is closed.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class CameraOverlayTest extends SafeWalkTestBase {

    /**
     * The views the shadow window manager holds. The helpers below assume the overlay is the only
     * one.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
    }

    @Test
    public void fullScreenUntouchableWindowShowsTheBackCameraPreview() {
        // Two cameras with opposite facings are registered, front under id 1 and back under id 0,
        // so the id checked later shows which lens the overlay chose.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("1", front);
        shadowOf(cm).addCamera("0", back);

        CameraOverlay.show(app, 1, 55, 2);
        assertEquals(1, windows().size());
        WindowManager.LayoutParams lp = params();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height);
        // An application-overlay window with FLAG_NOT_TOUCHABLE, so touches pass through to
        // whatever is beneath it.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        TextureView tv = (TextureView) windows().get(0);
        // The 55 percent from show ends up as alpha 0.55 on the TextureView itself.
        assertEquals(0.55f, tv.getAlpha(), 0.001f);

        // Robolectric lays out no real surface, so one is attached and the listener is called by
        // hand, as the system would do once the view has a surface.
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
        // Lets the camera-open and session callbacks queued on the main looper run.
        idle(0);
        // The single instance is read from the static field inst so its private camera and session
        // can be checked.
        Object overlay = ReflectionHelpers.getStaticField(CameraOverlay.class, "inst");
        assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(overlay, "camera")).getId());
        assertNotNull(ReflectionHelpers.getField(overlay, "session"));

        CameraOverlay.hide();
        assertTrue(windows().isEmpty());
        assertNull(ReflectionHelpers.getField(overlay, "camera"));

        // Hidden again while the camera is still opening: the late device is closed and
        // no capture session is kept.
        CameraOverlay.show(app, 1, 55, 2);
        tv = (TextureView) windows().get(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
        CameraOverlay.hide();
        idle(0);
        // ShadowCameraManager keeps the last device it opened in lastDevice. Its shadow's closed
        // flag shows the overlay closed the device that arrived after hide.
        Object late = Shadow.extract(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        assertTrue((Boolean) ReflectionHelpers.getField(late, "closed"));
        assertNull(ReflectionHelpers.getField(overlay, "session"));
    }

    @Test
    public void cornerWindowTakesItsCornerAndOpacityStaysWithin25And90() {
        // Corner sizes are in dp, 150 by 260 with a 12 dp margin, times display density and
        // rounded; at density 1 that is 150, 260 and 12 pixels.
        float density = app.getResources().getDisplayMetrics().density;
        CameraOverlay.show(app, 0, 10, 3);
        WindowManager.LayoutParams lp = params();
        assertEquals(Gravity.BOTTOM | Gravity.START, lp.gravity);
        assertEquals(Math.round(150 * density), lp.width);
        assertEquals(Math.round(260 * density), lp.height);
        assertEquals(Math.round(12 * density), lp.x);
        // 10 percent is raised to the 25 percent floor, giving alpha 0.25.
        assertEquals(0.25f, windows().get(0).getAlpha(), 0.001f);

        CameraOverlay.show(app, 0, 100, 7);
        // A second show replaces the window instead of adding another, and 100 percent is capped
        // to alpha 0.9.
        assertEquals(1, windows().size());
        assertEquals(Gravity.TOP | Gravity.END, params().gravity);
        assertEquals(0.9f, windows().get(0).getAlpha(), 0.001f);
    }
}
