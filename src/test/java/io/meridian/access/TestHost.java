/* Helpers for the tests: drives ExampleActivity under Robolectric as a user and the system would. */
package io.meridian.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class TestHost {
    private TestHost() {}

    /**
     * Sets what KeyguardManager reports as device secure for the application; tests flip it
     * mid-run to add or remove the screen lock.
     */
    static void secure(boolean secure) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
    }

    static ActivityController<ExampleActivity> start() {
        // setup() takes the Activity through create, start and resume, so callers get a resumed
        // host with its gate built.
        return Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /** A resumed host with protection turned on and unlocked. */
    static ExampleActivity enabled() {
        // Must come first, because requestEnable is refused without a secure lock (j5).
        secure(true);
        ExampleActivity activity = start().get();
        activity.gate.requestEnable();
        answer(activity, Activity.RESULT_OK);
        return activity;
    }

    static SharedPreferences preferences() {
        // Must match the file the library writes protection_enabled to; otherwise every read here
        // sees only getBoolean's default.
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("meridian_access_protection_v1", Context.MODE_PRIVATE);
    }

    /** Hands the credential screen's answer to the last intent started for result. */
    static void answer(Activity activity, int resultCode) {
        // getNextStartedActivityForResult removes the record it returns, so each call answers one
        // started screen, and calling it with none started throws NullPointerException.
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, null);
    }

    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text case-insensitively as a substring; the first match in
        // traversal order wins, and null means not shown.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    static View unlock(Activity activity) {
        return find(activity, "Unlock Meridian");
    }

    static void tapUnlock(Activity activity) {
        // Throws NullPointerException when the cover is not shown.
        unlock(activity).performClick();
    }

    /** The cover's status line, which follows the Unlock button. */
    static String status(Activity activity) {
        View unlock = unlock(activity);
        // Relies on the status TextView being the sibling right after the Unlock button in the
        // same parent.
        ViewGroup cover = (ViewGroup) unlock.getParent();
        return ((TextView) cover.getChildAt(cover.indexOfChild(unlock) + 1)).getText().toString();
    }

    static View content(Activity activity) {
        // The content frame holding the host's views, which the cover hides and restores.
        return activity.findViewById(android.R.id.content);
    }

    static boolean flagSecure(Activity activity) {
        // Tests only the FLAG_SECURE bit of the window's current flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
