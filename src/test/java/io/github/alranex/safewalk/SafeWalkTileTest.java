/*
 * Checks the quick-settings tile: onStartListening re-reads the file and shows active only when
 * enable and walk_mode are both true. A click flips walk_mode on the tile at once and in the file
 * later.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SafeWalkTileTest extends SafeWalkTestBase {

    @Test
    public void listeningShowsActiveOnlyForEnableAndWalkModeAndAClickFlipsWalkMode() throws Exception {
        SafeWalkTile tile = Robolectric.setupService(SafeWalkTile.class);
        conf("enable=false\nwalk_mode=true\n");
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        conf("enable=true\nwalk_mode=true\n");
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("行走路况", tile.getQsTile().getLabel().toString());

        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The write happens in the background, so the test waits for the line, then checks
        // enable=true was kept just before it.
        awaitFile("walk_mode=false\n");
        assertTrue(read(CONF).contains("enable=true\nwalk_mode=false\n"));
    }
}
