/* The rules of MeridianAccessBridge, on ExampleActivity under Robolectric. */
package io.meridian.access;

import static io.meridian.access.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.WindowManager;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test builds its own host, so no state carries over between tests except through the shared
 * KeyguardManager shadow and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class MeridianAccessBridgeTest {
    @Test
    public void aResultAfterTheScreenLockWasRemovedKeepsItLockedAndADuplicateIsIgnored() {
        ExampleActivity activity = enabled();
        MeridianAccessBridge bridge = new MeridianAccessBridge(activity);
        bridge.requestUnlock();
        // Robolectric's record of the started credential intent supplies the request code, so the
        // test can deliver the same result twice.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The screen lock is removed between the request and its result: the result is still
        // consumed (true), but it does not unlock.
        secure(false);
        assertTrue(bridge.handleActivityResult(code, Activity.RESULT_OK));
        assertTrue(bridge.isLocked());
        secure(true);
        // The second delivery of the same code is refused, because the first one ended the
        // request, even though the device is secure again.
        assertFalse(bridge.handleActivityResult(code, Activity.RESULT_OK));
        assertTrue(bridge.isLocked());
    }

    @Test
    public void aFinishingActivityIsRefused() {
        secure(true);
        ExampleActivity activity = start().get();
        // finish() runs before the request, so requestEnable returns false and starts no
        // credential screen.
        activity.finish();
        assertFalse(activity.gate.requestEnable());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theHostsOwnSecureFlagStaysAfterProtectionOff() {
        secure(true);
        ExampleActivity activity = start().get();
        // The host sets FLAG_SECURE itself before enabling; after an enable and disable round trip
        // the flag must still be set.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        activity.gate.requestEnable();
        answer(activity, Activity.RESULT_OK);
        activity.gate.requestDisable();
        answer(activity, Activity.RESULT_OK);
        assertFalse(activity.gate.isEnabled());
        assertTrue(flagSecure(activity));
    }

    @Test
    public void aCallOffTheMainThreadIsRefused() throws InterruptedException {
        MeridianAccessBridge bridge = new MeridianAccessBridge(enabled());
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // An exception on another thread would not fail the test, so it is caught into the
        // AtomicReference and checked after join().
        Thread thread = new Thread(() -> {
            try {
                bridge.requestUnlock();
            } catch (Throwable error) {
                thrown.set(error);
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown.get() instanceof IllegalStateException);
        // The refused call must not leave a request pending.
        assertFalse(bridge.isAuthenticationPending());
    }
}
