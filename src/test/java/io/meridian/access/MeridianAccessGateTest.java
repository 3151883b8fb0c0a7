/* The rules of MeridianAccessGate's cover, on ExampleActivity under Robolectric. */
package io.meridian.access;

import static io.meridian.access.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeridianAccessGateTest {
    @Test
    public void statusAndUnlockFollowTheState() {
        // A saved true value makes the host start locked (see j6), so the cover is already up at
        // start.
        preferences().edit().putBoolean("protection_enabled", true).commit();
        secure(true);
        ActivityController<ExampleActivity> controller = start();
        ExampleActivity activity = controller.get();
        assertEquals("", status(activity));
        assertTrue(unlock(activity).isEnabled());
        // While paused the Unlock button is disabled; it is enabled again after resume.
        controller.pause();
        assertFalse(unlock(activity).isEnabled());
        controller.resume();
        // The tap starts a credential screen, so the status shows the prompt and the button stays
        // disabled until the answer arrives.
        tapUnlock(activity);
        assertEquals("Confirm your device credential.", status(activity));
        assertFalse(unlock(activity).isEnabled());
        answer(activity, Activity.RESULT_CANCELED);
        // After the cancel, the screen lock is removed, so the next tap shows the unavailable
        // message instead of starting a screen.
        secure(false);
        tapUnlock(activity);
        assertEquals("Authentication unavailable. Check your device screen lock.", status(activity));
    }

    @Test
    public void backIsSwallowedWhilePendingAndLeftToTheHostWhenUncovered() {
        ExampleActivity activity = enabled();
        // Uncovered, the gate returns false, and the host's own Back runs.
        assertFalse(activity.gate.onBackPressed());
        activity.gate.lockNow();
        tapUnlock(activity);
        // While a confirmation is pending, Back is swallowed without moving the task to back,
        // unlike a covered but idle gate in j2.
        assertTrue(activity.gate.onBackPressed());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void theContentsOwnVisibilityAndAccessibilityComeBack() {
        secure(true);
        ActivityController<ExampleActivity> controller = start();
        ExampleActivity activity = controller.get();
        // The host's own GONE and IMPORTANT_FOR_ACCESSIBILITY_NO are set before locking; the cover
        // forces INVISIBLE, and unlocking must restore these values rather than VISIBLE.
        content(activity).setVisibility(View.GONE);
        content(activity).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        activity.gate.requestEnable();
        answer(activity, Activity.RESULT_OK);
        // Pause locks, and resume keeps the cover up.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, content(activity).getVisibility());
        tapUnlock(activity);
        answer(activity, Activity.RESULT_OK);
        assertEquals(View.GONE, content(activity).getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, content(activity).getImportantForAccessibility());
    }
}
