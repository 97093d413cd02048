/*
 * Runs the app's three entry points once under Robolectric and prints what each shows. These are
 * the launcher activity's subtitle and opacity label, the quick-settings tile's state across two
 * clicks, and the LSPosed entry class started for the SystemUI process, with whether the camera
 * overlay came up. The tile's clicks write walk_mode in the background, so each click is followed
 * by polling Config until the file agrees with the tile.
 */
package io.github.alranex.safewalk;

import android.app.Application;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts each entry point in its host: Robolectric plays Android, stubs/ plays LSPosed. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Throwable {
        // As the launcher does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + text(activity, R.id.tv_about_subtitle)
                + " | " + text(activity, R.id.tv_alpha));

        // As the quick-settings panel does; the second click puts walk_mode back as it was.
        SafeWalkTile tile = Robolectric.setupService(SafeWalkTile.class);
        // onStartListening reads the file into the tile, so the first state printed is the one
        // found on disk.
        tile.onStartListening();
        String states = state(tile);
        for (int click = 0; click < 2; click++) {
            tile.onClick();
            states += " -> " + state(tile);
            // Waits until the file matches the tile's new state. For example, if the tile is now
            // active, the file should hold walk_mode=true.
            awaitWalkMode(tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        }
        System.out.println("tile: " + tile.getQsTile().getLabel() + " " + states);

        // As LSPosed does in the SystemUI process.
        Application app = RuntimeEnvironment.getApplication();
        String entry;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(app.getAssets().open("xposed_init")))) {
            // Only the first line of assets/xposed_init is used, trimmed. It must name an
            // IXposedHookLoadPackage class with a no-argument constructor, or the cast or
            // newInstance fails; an empty file makes readLine return null here.
            entry = r.readLine().trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage)
                Class.forName(entry, true, app.getClassLoader()).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        // Both names are set to SystemUI's package, the process the module acts in.
        lp.packageName = lp.processName = "com.android.systemui";
        lp.classLoader = app.getClassLoader();
        module.handleLoadPackage(lp);
        // Advances the emulated main looper six seconds so that work the module posted to the main
        // thread runs before the overlay is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("systemui: camera overlay shown = " + CameraOverlay.isShown());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String state(SafeWalkTile tile) {
        return tile.getQsTile().getState() == Tile.STATE_ACTIVE ? "active" : "inactive";
    }

    /** The tile writes the file in the background; the next click reads it back first. */
    private static void awaitWalkMode(boolean walkMode) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, then returns quietly even if the file never
        // matched.
        for (int i = 0; i < 100; i++) {
            Config.reload();
            if (Config.walkMode == walkMode) return;
            Thread.sleep(100);
        }
    }
}
