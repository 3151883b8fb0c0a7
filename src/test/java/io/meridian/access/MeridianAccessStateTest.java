/* The plain rules of MeridianAccessState. */
package io.meridian.access;

import static io.meridian.access.MeridianAccessState.Purpose.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * No Android here: the state is driven directly through begin and finish.
 */
public class MeridianAccessStateTest {
    @Test
    public void beginRefusesWhatTheStateDoesNotAllow() {
        // A disabled state refuses a null purpose, a false second argument, UNLOCK and DISABLE; it
        // takes ENABLE only with true, and a second ENABLE fails while the first is pending.
        MeridianAccessState disabled = new MeridianAccessState(false);
        assertFalse(disabled.begin(null, true));
        assertFalse(disabled.begin(ENABLE, false));
        assertFalse(disabled.begin(UNLOCK, true));
        assertFalse(disabled.begin(DISABLE, true));
        assertTrue(disabled.begin(ENABLE, true));
        assertFalse(disabled.begin(ENABLE, true));

        // Built with true, the state is enabled and locked, so ENABLE and DISABLE are refused
        // until UNLOCK finishes; after that UNLOCK is refused and nothing is pending.
        MeridianAccessState locked = new MeridianAccessState(true);
        assertFalse(locked.begin(ENABLE, true));
        assertFalse(locked.begin(DISABLE, true));
        assertTrue(locked.begin(UNLOCK, true));
        locked.finish(true, true, null);
        assertFalse(locked.begin(UNLOCK, true));
        assertFalse(locked.isPending());
    }

    @Test
    public void failingWriterLeavesEnabledAsItWas() {
        MeridianAccessState state = new MeridianAccessState(false);
        state.begin(ENABLE, true);
        // When the writer returns false, finish returns false and enabled stays false.
        assertFalse(state.finish(true, true, enabled -> false));
        assertFalse(state.isEnabled());

        state = new MeridianAccessState(true);
        state.begin(UNLOCK, true);
        // UNLOCK is finished with a null writer; only DISABLE below is given one that fails.
        state.finish(true, true, null);
        state.begin(DISABLE, true);
        // A failing writer on DISABLE keeps the state both enabled and locked.
        assertFalse(state.finish(true, true, enabled -> false));
        assertTrue(state.isEnabled());
        assertTrue(state.isLocked());
    }

    @Test
    public void lostDeviceSecurityDropsThePendingPurpose() {
        MeridianAccessState state = new MeridianAccessState(true);
        state.begin(UNLOCK, true);
        // Losing device security clears the pending UNLOCK, so a later finish returns false and
        // the state stays locked.
        state.checkDeviceSecurity(false);
        assertFalse(state.isPending());
        assertFalse(state.finish(true, true, null));
        assertTrue(state.isLocked());
    }
}
