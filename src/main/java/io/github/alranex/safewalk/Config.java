/*
 * Loads settings from a fixed key=value file into public static fields that the other classes
 * read. reload parses every non-blank, non-comment line, then sets each field from its key, using
 * a default when the key is absent or not a number and clamping numeric ranges.
 */
package io.github.alranex.safewalk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/** Reads the shared key=value config file. */
public final class Config {
    public static final String CONF_PATH = "/data/local/tmp/safewalk.conf";

    public static boolean enable = false;
    public static boolean walkMode = false;   // master switch for walk mode
    public static boolean autoWalk = false;   // auto by motion recognition
    public static int overlayForm = 1;        // 1 full, 0 corner
    public static int alpha = 55;             // picture opacity %
    public static int corner = 2;             // 1 TL,2 TR,3 BL,4 BR
    // 低头看路提醒
    public static boolean lookdown = true;    // 总开关
    public static int lookdownSec = 3;        // 持续低头 N 秒才提醒
    public static boolean tileState = false;  // 快捷磁贴开关
    public static boolean debug = false;

    private Config() {}

    public static void reload() {
        File f = new File(CONF_PATH);
        // A missing file, or a read error below, leaves every field at its previous value instead
        // of resetting it.
        if (!f.exists()) return;
        Map<String, String> kv = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // Lines with no '=' or an empty key are skipped, and a repeated key keeps its last
                // value.
                if (eq <= 0) continue;
                kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Throwable t) {
            return;
        }
        // A boolean is true only for the exact lowercase text true; an absent key defaults to
        // false, except for lookdown.
        enable = "true".equals(kv.getOrDefault("enable", "false"));
        walkMode = "true".equals(kv.getOrDefault("walk_mode", "false"));
        autoWalk = "true".equals(kv.getOrDefault("auto_walk", "false"));
        overlayForm = parseInt(kv.get("overlay_form"), 1);
        // For example, alpha=150 becomes 100, alpha=abc falls back to 55, and lookdown_sec=0
        // becomes 1; overlay_form is not clamped.
        alpha = clamp(parseInt(kv.get("alpha"), 55), 10, 100);
        corner = clamp(parseInt(kv.get("corner"), 2), 1, 4);
        lookdown = "true".equals(kv.getOrDefault("lookdown", "true"));
        lookdownSec = Math.max(1, parseInt(kv.get("lookdown_sec"), 3));
        tileState = "true".equals(kv.getOrDefault("tile_state", "false"));
        debug = "true".equals(kv.getOrDefault("debug", "false"));
    }

    private static int parseInt(String v, int def) {
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (Throwable t) { return def; }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
