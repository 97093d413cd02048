/*
 * Checks how Config.reload parses the key=value file. A missing file leaves every field as it was,
 * while a file that exists resets keys it lacks. Booleans are true only for the exact text true,
 * lines split at the first '=', and out-of-range numbers clamp while unparsable ones fall back.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest extends SafeWalkTestBase {

    @Test
    public void aMissingFileKeepsTheFields() {
        CONF.delete();
        Config.alpha = 77;
        Config.enable = true;
        Config.reload();
        assertEquals(77, Config.alpha);
        assertTrue(Config.enable);
    }

    @Test
    public void onlyExactTrueSplitAtTheFirstEqualsClampsAndBadNumbersFallBack() throws Exception {
        // walk_mode's value is "true=1", so it stays false, while " auto_walk = true " trims to
        // true. Alpha 5 rises to 10, corner 9 drops to 4, lookdown_sec 0 rises to 1, and
        // overlay_form x gives 1.
        conf("enable=TRUE\nwalk_mode=true=1\n auto_walk = true \n# debug=true\n=true\nlookdown=yes\n"
                + "alpha=5\ncorner=9\nlookdown_sec=0\noverlay_form=x\n");
        Config.reload();
        assertFalse(Config.enable);
        assertFalse(Config.walkMode);
        assertTrue(Config.autoWalk);
        assertFalse(Config.debug);
        assertFalse(Config.lookdown);
        assertEquals(10, Config.alpha);
        assertEquals(4, Config.corner);
        assertEquals(1, Config.lookdownSec);
        assertEquals(1, Config.overlayForm);

        // alpha=abc comes after alpha=150, so the later bad line wins with 55. lookdown, absent
        // here, is true again.
        conf("alpha=150\ncorner=0\nlookdown_sec=x\nalpha=abc\n");
        Config.reload();
        assertEquals(55, Config.alpha);
        assertEquals(1, Config.corner);
        assertEquals(3, Config.lookdownSec);
        assertTrue(Config.lookdown);
    }
}
