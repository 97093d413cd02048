/*
 * Starts the core with lookdown on and a 3 s threshold, and feeds one walking window with gravity
 * along z, that is head-down. It then steps the looper second by second to see when the reminder
 * toast appears.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LookdownReminderTest extends SafeWalkTestBase {

    @Before
    public void walkHeadDown() throws Exception {
        conf("enable=true\nlookdown=true\nlookdown_sec=3\n");
        SafeWalkCore.initWithApplication(app);
        idle(0);
        window(8, STEP, REST);
    }

    @Test
    public void walkingHeadDownForLookdownSecondsRemindsAtMostOnceIn20s() {
        idle(3);
        assertEquals(0, ShadowToast.shownToastCount());
        // No toast after 3 s, one after 4 s.
        idle(1);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("看路！走路时请留意四周", ShadowToast.getTextOfLatestToast());
        // 18 s after the first toast there is still one, and by 20 s there are two, so reminders
        // are at least 20 s apart.
        idle(18);
        assertEquals(1, ShadowToast.shownToastCount());
        idle(2);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aSecondWithTheScreenOffStartsTheCountAgain() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        idle(2);
        // The count reaches 2 s, then one second with the screen off resets it. After the screen
        // is back on, 3 s give nothing and the 4th gives the toast, as from a fresh start.
        shadowOf(pm).setIsInteractive(false);
        idle(1);
        shadowOf(pm).setIsInteractive(true);
        idle(3);
        assertEquals(0, ShadowToast.shownToastCount());
        idle(1);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
