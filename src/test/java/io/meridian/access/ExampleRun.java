/*
 * A walkthrough of ExampleActivity as a user goes through it, under Robolectric on a device with a
 * secure screen lock; each credential screen is answered by handing its result to the started
 * intent. It prints one line a step and asserts nothing. Run: mvn -q test -Dtest=ExampleRun
 */
package io.meridian.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ExampleActivity activity;

    @Test
    public void walkthrough() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        print("start");
        tap("Turn protection on");
        answer(Activity.RESULT_OK);
        print("protection on, answered OK");
        tap("Lock now");
        print("lock now");
        tap("Unlock Meridian");
        print("tap Unlock Meridian, pending");
        answer(Activity.RESULT_CANCELED);
        print("answered CANCELED");
        tap("Unlock Meridian");
        answer(Activity.RESULT_OK);
        print("tap Unlock Meridian, answered OK");
        // Asks the gate as the host's onBackPressed does; the host's own Back would end the Activity.
        print("back while unlocked, consumed by the gate: " + activity.gate.onBackPressed());
        tap("Turn protection off");
        print("protection off, pending");
        answer(Activity.RESULT_OK);
        print("answered OK");
    }

    private View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private void tap(String text) {
        find(text).performClick();
    }

    private void answer(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
    }

    private void print(String step) {
        View unlock = find("Unlock Meridian");
        String status = "-";
        if (unlock != null) {
            ViewGroup cover = (ViewGroup) unlock.getParent();
            status = "\"" + ((TextView) cover.getChildAt(cover.indexOfChild(unlock) + 1)).getText() + "\"";
        }
        int visibility = activity.findViewById(android.R.id.content).getVisibility();
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        boolean saved = activity.getSharedPreferences("meridian_access_protection_v1", Context.MODE_PRIVATE)
            .getBoolean("protection_enabled", false);
        System.out.println(step + " | cover: " + (unlock != null) + " | status: " + status
            + " | unlock enabled: " + (unlock != null && unlock.isEnabled())
            + " | content: " + (visibility == View.VISIBLE ? "VISIBLE" : "INVISIBLE")
            + " | FLAG_SECURE: " + secure + " | protection_enabled: " + saved);
    }
}
