/*
 * A walkthrough of ExampleActivity as a user goes through it, under Robolectric on a device with a
 * secure screen lock; each credential screen is answered by handing its result to the started
 * intent. It prints one line a step and asserts nothing. Run: mvn -q test -Dtest=ExampleRun
 */
package io.meridian.access;

import static io.meridian.access.TestHost.*;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ExampleActivity activity;

    @Test
    public void walkthrough() {
        secure(true);
        activity = start().get();
        print("start");
        tap("Turn protection on");
        answer(activity, Activity.RESULT_OK);
        print("protection on, answered OK");
        tap("Lock now");
        print("lock now");
        tap("Unlock Meridian");
        print("tap Unlock Meridian, pending");
        answer(activity, Activity.RESULT_CANCELED);
        print("answered CANCELED");
        tap("Unlock Meridian");
        answer(activity, Activity.RESULT_OK);
        print("tap Unlock Meridian, answered OK");
        // Asks the gate as the host's onBackPressed does; the host's own Back would end the Activity.
        print("back while unlocked, consumed by the gate: " + activity.gate.onBackPressed());
        tap("Turn protection off");
        print("protection off, pending");
        answer(activity, Activity.RESULT_OK);
        print("answered OK");
    }

    private void tap(String text) {
        find(activity, text).performClick();
    }

    private void print(String step) {
        View unlock = unlock(activity);
        System.out.println(step + " | cover: " + (unlock != null)
            + " | status: " + (unlock != null ? "\"" + status(activity) + "\"" : "-")
            + " | unlock enabled: " + (unlock != null && unlock.isEnabled())
            + " | content: " + (content(activity).getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE")
            + " | FLAG_SECURE: " + flagSecure(activity)
            + " | protection_enabled: " + preferences().getBoolean("protection_enabled", false));
    }
}
