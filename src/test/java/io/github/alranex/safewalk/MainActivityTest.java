/*
 * Checks MainActivity against the config file. On open, each control takes the file's value, the
 * camera permission is requested, and the version subtitle is shown. The opacity label follows the
 * slider. Save writes the controls back through su off the main thread and reports by toast, and
 * Donate opens a dialog with the QR image.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends SafeWalkTestBase {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithTheFileValuesAsksPermissionsAndShowsVersion() throws Exception {
        // walk_mode is absent, so sw_walk is off. overlay_form=0 selects rb_corner and corner=4
        // selects rb_br.
        conf("enable=true\nauto_walk=true\noverlay_form=0\ncorner=4\nalpha=40\nlookdown=false\nlookdown_sec=7\n");
        MainActivity a = open();
        assertTrue(((Switch) a.findViewById(R.id.sw_enable)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.sw_walk)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sw_auto)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.sw_lookdown)).isChecked());
        assertEquals(R.id.rb_corner, ((RadioGroup) a.findViewById(R.id.rg_form)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_br, ((RadioGroup) a.findViewById(R.id.rg_corner)).getCheckedRadioButtonId());
        assertEquals(40, ((SeekBar) a.findViewById(R.id.seek_alpha)).getProgress());
        assertEquals("画面不透明度：40%", ((TextView) a.findViewById(R.id.tv_alpha)).getText().toString());
        assertEquals("7", ((EditText) a.findViewById(R.id.et_lookdown_sec)).getText().toString());
        assertEquals("安全出行 · LSPosed 模块 v1.7",
                ((TextView) a.findViewById(R.id.tv_about_subtitle)).getText().toString());
        // The last requestPermissions call must include CAMERA.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.CAMERA"));
    }

    @Test
    public void opacityLabelFollowsTheSlider() {
        MainActivity a = open();
        ((SeekBar) a.findViewById(R.id.seek_alpha)).setProgress(70);
        assertEquals("画面不透明度：70%", ((TextView) a.findViewById(R.id.tv_alpha)).getText().toString());
    }

    @Test
    public void saveWritesTheControlsThroughSuAndKeepsTheFileSecondsForText() throws Exception {
        // tile_state has no control; the check below shows Save keeps it from the file.
        conf("lookdown_sec=9\ntile_state=true\n");
        MainActivity a = open();
        ((Switch) a.findViewById(R.id.sw_enable)).setChecked(true);
        ((RadioGroup) a.findViewById(R.id.rg_corner)).check(R.id.rb_tl);
        ((SeekBar) a.findViewById(R.id.seek_alpha)).setProgress(80);
        ((EditText) a.findViewById(R.id.et_lookdown_sec)).setText("abc");
        a.findViewById(R.id.btn_save).performClick();
        // The write finishes off the main thread, so the test polls for the toast.
        awaitToast();
        assertEquals("已保存配置，SystemUI 将自动生效", ShadowToast.getTextOfLatestToast());
        String file = read(CONF);
        for (String line : new String[]{"enable=true", "corner=1", "alpha=80", "lookdown_sec=9", "tile_state=true"}) {
            // Each line is matched with its newline, so for example alpha=80 cannot match
            // alpha=800.
            assertTrue(line, file.contains(line + "\n"));
        }
    }

    @Test
    public void saveAsksForRootWhenTheWriteFails() throws Exception {
        MainActivity a = open();
        CONF.delete();
        // After opening, the config path is replaced by a directory, so the write behind Save
        // cannot create the file.
        assertTrue(CONF.mkdir());
        try {
            a.findViewById(R.id.btn_save).performClick();
            awaitToast();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("配置写入失败"));
        } finally {
            // Removes the empty directory so the base class's @After can write the saved file
            // back.
            CONF.delete();
        }
    }

    @Test
    public void donateShowsTheQrImage() {
        MainActivity a = open();
        a.findViewById(R.id.btn_donate).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog's view is the ImageView; its drawable is checked by the resource id it was
        // created from.
        ImageView iv = (ImageView) shadowOf(d).getView();
        assertEquals(R.drawable.ic_donate_wechat, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }
}
