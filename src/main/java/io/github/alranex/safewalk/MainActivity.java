/*
 * Settings screen that requests the runtime permissions it needs and fills the controls from the
 * config file. On save it copies the controls into Config's static fields and hands them to an
 * asynchronous writer that reports the result through a toast. It also shows the app version under
 * the about heading and a dialog holding a donation image.
 */
package io.github.alranex.safewalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {

    private Switch swEnable, swWalk, swAuto, swLookdown;
    private RadioGroup rgForm, rgCorner;
    private SeekBar seekAlpha;
    private TextView tvAlpha;
    private EditText etLookdownSec;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        // 申请运行时权限：活动识别、通知、位置、相机
        try {
            List<String> need = new ArrayList<>();
            String[] ss = {
                "android.permission.ACTIVITY_RECOGNITION",
                "android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.CAMERA",
            };
            for (String s : ss) if (checkSelfPermission(s) != android.content.pm.PackageManager.PERMISSION_GRANTED) need.add(s);
            if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 100);
        } catch (Throwable ignored) {}

        swEnable = findViewById(R.id.sw_enable);
        swWalk = findViewById(R.id.sw_walk);
        swAuto = findViewById(R.id.sw_auto);
        swLookdown = findViewById(R.id.sw_lookdown);
        rgForm = findViewById(R.id.rg_form);
        rgCorner = findViewById(R.id.rg_corner);
        seekAlpha = findViewById(R.id.seek_alpha);
        tvAlpha = findViewById(R.id.tv_alpha);
        etLookdownSec = findViewById(R.id.et_lookdown_sec);

        // Loads the current file values so the controls start where the saved config left them.
        Config.reload();
        swEnable.setChecked(Config.enable);
        swWalk.setChecked(Config.walkMode);
        swAuto.setChecked(Config.autoWalk);
        swLookdown.setChecked(Config.lookdown);
        // Any overlay_form other than 1 shows as the corner option.
        rgForm.check(Config.overlayForm == 1 ? R.id.rb_full : R.id.rb_corner);
        rgCorner.check(cornerToId(Config.corner));
        // Config already limits alpha to 10–100, and the label repeats the value as a percent.
        seekAlpha.setProgress(Config.alpha);
        tvAlpha.setText("画面不透明度：" + Config.alpha + "%");
        etLookdownSec.setText(String.valueOf(Config.lookdownSec));

        // While dragging, only the label changes; save reads the value from the seek bar again.
        seekAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean f) {
                tvAlpha.setText("画面不透明度：" + v + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        // 简介副标题显示 versionName
        try {
            // If the version cannot be read, the layout's default subtitle stays.
            String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_about_subtitle))
                    .setText("安全出行 · LSPosed 模块 v" + ver);
        } catch (Throwable ignored) {}
        // 捐赠按钮 → 弹出微信收款码对话框
        findViewById(R.id.btn_donate).setOnClickListener(v -> showDonate());
    }

    private void showDonate() {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.ic_donate_wechat);
        iv.setAdjustViewBounds(true);
        new AlertDialog.Builder(this)
                .setTitle("支持捐赠")
                .setMessage("如果觉得好用，请作者喝杯奶茶 🧋 微信扫一扫即可。\n\n作者：@示例用户")
                .setView(iv)
                .setPositiveButton("好", null)
                .show();
    }

    /**
     * Maps corner codes 1–4 to radio ids; any other value selects top-right, matching the
     * overlay's fallback.
     */
    private int cornerToId(int c) {
        switch (c) {
            case 1: return R.id.rb_tl;
            case 3: return R.id.rb_bl;
            case 4: return R.id.rb_br;
            default: return R.id.rb_tr;
        }
    }

    /**
     * Inverse of cornerToId; with no button checked it returns 2.
     */
    private int idToCorner() {
        int id = rgCorner.getCheckedRadioButtonId();
        if (id == R.id.rb_tl) return 1;
        if (id == R.id.rb_bl) return 3;
        if (id == R.id.rb_br) return 4;
        return 2;
    }

    private void save() {
        // Reloading first makes fields this screen does not edit, such as tileState and debug,
        // hold their file values rather than whatever was in memory.
        Config.reload();
        Config.enable = swEnable.isChecked();
        Config.walkMode = swWalk.isChecked();
        Config.autoWalk = swAuto.isChecked();
        Config.lookdown = swLookdown.isChecked();
        Config.overlayForm = (rgForm.getCheckedRadioButtonId() == R.id.rb_full) ? 1 : 0;
        Config.corner = idToCorner();
        Config.alpha = seekAlpha.getProgress();
        try {
            // Text that is not a whole number leaves lookdownSec at the value just reloaded.
            Config.lookdownSec = Integer.parseInt(etLookdownSec.getText().toString().trim());
        } catch (Throwable ignored) {}

        // 异步写入配置，完成后提示结果
        SafeWalkCore.writeConfigAsync(ok -> {
            // The callback gets whether the write succeeded: a short toast on success, or a long
            // one on failure asking for root access.
            if (ok)
                Toast.makeText(this, "已保存配置，SystemUI 将自动生效", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "配置写入失败：请在 KernelSU/Magisk 管理器里给本应用授予 root 后重试",
                        Toast.LENGTH_LONG).show();
        });
    }
}
