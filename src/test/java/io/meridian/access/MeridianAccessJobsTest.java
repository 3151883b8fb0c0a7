/* One test a job (J1-J7 in ../shared/JOBS.md), through the library as ExampleActivity joins it. */
package io.meridian.access;

import static io.meridian.access.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MeridianAccessJobsTest {
    /**
     * Covered means the cover's title and Unlock button are shown, and the content is INVISIBLE
     * and hidden, with its descendants, from accessibility.
     */
    private static void assertCovered(Activity activity) {
        assertNotNull(find(activity, "Meridian is locked"));
        assertNotNull(unlock(activity));
        assertEquals(View.INVISIBLE, content(activity).getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS,
            content(activity).getImportantForAccessibility());
    }

    /**
     * Uncovered means the Unlock button is gone from the window and the content is VISIBLE.
     */
    private static void assertUncovered(Activity activity) {
        assertNull(unlock(activity));
        assertEquals(View.VISIBLE, content(activity).getVisibility());
    }

    @Test
    public void j1TurnProtectionOn() {
        secure(true);
        ExampleActivity activity = start().get();
        // requestEnable returns true once the credential screen is started; a cancel leaves
        // protection off and writes no preference key at all.
        assertTrue(activity.gate.requestEnable());
        answer(activity, Activity.RESULT_CANCELED);
        assertFalse(activity.gate.isEnabled());
        assertFalse(preferences().contains("protection_enabled"));

        assertTrue(activity.gate.requestEnable());
        // An OK answer turns protection on without locking, and sets FLAG_SECURE and the saved
        // flag.
        answer(activity, Activity.RESULT_OK);
        assertTrue(activity.gate.isEnabled());
        assertFalse(activity.gate.isLocked());
        assertUncovered(activity);
        assertTrue(flagSecure(activity));
        assertTrue(preferences().getBoolean("protection_enabled", false));
    }

    @Test
    public void j2LockOnPauseAndByLockNow() {
        secure(true);
        ActivityController<ExampleActivity> controller = start();
        ExampleActivity activity = controller.get();
        activity.gate.requestEnable();
        answer(activity, Activity.RESULT_OK);
        // Pausing alone locks and covers the host.
        controller.pause();
        assertCovered(activity);
        controller.resume();
        tapUnlock(activity);
        answer(activity, Activity.RESULT_OK);

        // The soft keyboard is shown on the content first, so the test can check that Lock now
        // hides it.
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(content(activity), 0);
        find(activity, "Lock now").performClick();
        assertCovered(activity);
        assertFalse(shadowOf(input).isSoftInputVisible());
        // Back on the idle cover sends the task to back instead of finishing the Activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void j3UnlockByTheCoverButton() {
        ExampleActivity activity = enabled();
        activity.gate.lockNow();
        tapUnlock(activity);
        // A cancelled unlock leaves the host locked and covered.
        answer(activity, Activity.RESULT_CANCELED);
        assertTrue(activity.gate.isLocked());
        assertCovered(activity);

        tapUnlock(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A result under another request code is not consumed and changes nothing; only the real
        // started intent's result unlocks.
        assertFalse(activity.gate.onActivityResult(started.requestCode + 1, Activity.RESULT_OK));
        assertTrue(activity.gate.isLocked());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(activity.gate.isLocked());
        assertUncovered(activity);
    }

    @Test
    public void j4TurnProtectionOff() {
        ExampleActivity activity = enabled();
        // requestDisable first covers the host and asks for the credential; a cancel leaves
        // protection on and the host locked.
        assertTrue(activity.gate.requestDisable());
        assertCovered(activity);
        assertEquals("Confirm your device credential.", status(activity));
        answer(activity, Activity.RESULT_CANCELED);
        assertTrue(activity.gate.isEnabled());
        assertTrue(activity.gate.isLocked());
        // While locked, disabling is refused; the user must unlock first.
        assertFalse(activity.gate.requestDisable());

        tapUnlock(activity);
        answer(activity, Activity.RESULT_OK);
        assertTrue(activity.gate.requestDisable());
        answer(activity, Activity.RESULT_OK);
        assertFalse(activity.gate.isEnabled());
        assertUncovered(activity);
        // Default true here: the assertion passes only if false was actually stored, not just
        // absent.
        assertFalse(preferences().getBoolean("protection_enabled", true));
        assertFalse(flagSecure(activity));
    }

    @Test
    public void j5NoSecureScreenLock() {
        secure(false);
        // Without a secure screen lock, enabling is refused outright.
        assertFalse(start().get().gate.requestEnable());

        ExampleActivity activity = enabled();
        // The screen lock is removed after enabling; only a focus change follows, with no pause,
        // and that alone locks the host.
        secure(false);
        activity.onWindowFocusChanged(true);
        assertTrue(activity.gate.isLocked());
        assertCovered(activity);
        assertEquals("Set a secure screen lock in your device settings before unlocking.", status(activity));
        // The Unlock button is disabled and disabling is refused until a secure lock exists.
        assertFalse(unlock(activity).isEnabled());
        assertFalse(activity.gate.requestDisable());
    }

    @Test
    public void j6RestartWithProtectionSaved() {
        // The saved flag is written before the Activity exists, so a fresh start comes up locked
        // and covered.
        preferences().edit().putBoolean("protection_enabled", true).commit();
        secure(true);
        ExampleActivity activity = start().get();
        assertTrue(activity.gate.isLocked());
        assertCovered(activity);
        tapUnlock(activity);
        answer(activity, Activity.RESULT_OK);
        assertUncovered(activity);
    }

    @Test
    public void j7CancelAPendingConfirmation() {
        ExampleActivity activity = enabled();
        // A second bridge on the same host starts locked, as requestUnlock succeeding shows, even
        // though the gate is unlocked.
        MeridianAccessBridge bridge = new MeridianAccessBridge(activity);
        assertTrue(bridge.requestUnlock());
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // After the cancel nothing is pending, and the late result with the old code is ignored,
        // so the bridge stays locked.
        bridge.cancelAuthentication();
        assertFalse(bridge.isAuthenticationPending());
        assertTrue(bridge.isLocked());
        assertFalse(bridge.handleActivityResult(code, Activity.RESULT_OK));
        assertTrue(bridge.isLocked());
    }
}
