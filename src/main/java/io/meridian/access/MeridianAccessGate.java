/*
 * Draws a full-screen lock cover over an Activity's decor view and hides its content view whenever
 * protection is enabled and either locked or not resumed; all access decisions go to
 * MeridianAccessBridge. Each public action or forwarded lifecycle callback calls the bridge first
 * and then render. render either conceals the content and shows or updates the cover, or restores
 * the content and removes the cover. Because resumed starts false, an enabled gate covers the
 * screen until onResume is forwarded.
 */
package io.meridian.access;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MeridianAccessGate {
    private final Activity activity;
    private final FrameLayout decor;
    private final MeridianAccessBridge bridge;
    /**
     * These three are set together by createCover and nulled together in render, so a null cover
     * means no cover is attached.
     */
    private TextView status;
    private Button unlock;
    private LinearLayout cover;
    /**
     * Holds the content view that was hidden, plus its original visibility and accessibility, so
     * restoreContent can return exactly those values.
     */
    private View concealedContent;
    private int previousVisibility;
    private int previousAccessibility;
    private boolean resumed = false;

    public MeridianAccessGate(Activity activity) {
        this.activity = activity;
        View root = activity.getWindow().getDecorView();
        if (!(root instanceof FrameLayout)) {
            throw new IllegalStateException("Unsupported Android window root.");
        }
        decor = (FrameLayout) root;
        bridge = new MeridianAccessBridge(activity);
        render();
    }

    /**
     * Converts dp to pixels, for example dp(24) at density 2.625 is round(63.0), giving 63.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int sizeSp, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(38, 54, 57));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, dp(8));
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void createCover() {
        cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.rgb(248, 247, 244));
        cover.setPadding(dp(24), dp(24), dp(24), dp(24));
        cover.setFitsSystemWindows(true);
        // Being clickable and focusable lets the cover take touches and focus rather than leaving
        // them to the hidden views beneath.
        cover.setClickable(true);
        cover.setFocusable(true);
        cover.setFocusableInTouchMode(true);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        cover.addView(label("Meridian Personal", 16, false));
        cover.addView(label("Meridian is locked", 26, true));
        cover.addView(label("Unlock to access your plans and memories.", 16, false));
        unlock = new Button(activity);
        unlock.setText("Unlock Meridian");
        unlock.setAllCaps(false);
        unlock.setMinHeight(dp(52));
        // render runs before the failure message is written because render resets the status text;
        // the reverse order would erase it.
        unlock.setOnClickListener(ignored -> {
            boolean started = bridge.requestUnlock();
            render();
            if (!started && status != null) {
                status.setText("Authentication unavailable. Check your device screen lock.");
            }
        });
        cover.addView(unlock, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = label("", 13, false);
        cover.addView(status);
        cover.addView(label("Your memories remain yours.", 13, false));
        decor.addView(cover, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pulls focus onto the cover, away from any input in the hidden content.
        cover.requestFocus();
    }

    private void concealContent() {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Originals are saved only for a new content view. Repeated renders on the same view
        // therefore keep the first saved values instead of capturing INVISIBLE.
        if (concealedContent != content) {
            restoreContent();
            concealedContent = content;
            previousVisibility = content.getVisibility();
            previousAccessibility = content.getImportantForAccessibility();
        }
        // INVISIBLE keeps the content's layout while hiding it; NO_HIDE_DESCENDANTS keeps
        // accessibility services from reading it.
        content.setVisibility(View.INVISIBLE);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void restoreContent() {
        if (concealedContent == null) return;
        concealedContent.setVisibility(previousVisibility);
        concealedContent.setImportantForAccessibility(previousAccessibility);
        concealedContent = null;
    }

    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called only when the cover is first created, so the keyboard is not left open over the
        // lock screen.
        if (input != null) input.hideSoftInputFromWindow(decor.getWindowToken(), 0);
    }

    private boolean requiresCover() {
        // For example, an enabled and unlocked gate that is paused still needs the cover, even
        // before the bridge relocks.
        return bridge.isEnabled() && (bridge.isLocked() || !resumed);
    }

    public void render() {
        if (requiresCover()) {
            concealContent();
            if (cover == null) {
                hideKeyboard();
                createCover();
            }
            // Runs on every cover render so views added to the decor later do not end up above the
            // cover.
            cover.bringToFront();
            boolean secure = bridge.isDeviceSecure();
            boolean pending = bridge.isAuthenticationPending();
            // Unlock is usable only on a secure device, with no confirmation already running,
            // while resumed.
            unlock.setEnabled(secure && !pending && resumed);
            // Status messages take precedence in this order: no secure lock, then a pending
            // confirmation, then an empty message.
            if (!secure) {
                status.setText("Set a secure screen lock in your device settings before unlocking.");
            } else if (pending) {
                status.setText("Confirm your device credential.");
            } else {
                status.setText("");
            }
        } else {
            restoreContent();
            if (cover != null) {
                // References are dropped so the next covered render builds a fresh cover.
                decor.removeView(cover);
                cover = null;
                status = null;
                unlock = null;
            }
        }
    }

    public boolean isEnabled() {
        return bridge.isEnabled();
    }

    public boolean isLocked() {
        return bridge.isLocked();
    }

    public boolean isDeviceSecure() {
        return bridge.isDeviceSecure();
    }

    /**
     * Returns whether the credential screen was started, not whether protection is now enabled;
     * that is decided in onActivityResult.
     */
    public boolean requestEnable() {
        boolean started = bridge.requestEnable();
        render();
        return started;
    }

    public boolean requestDisable() {
        boolean started = bridge.requestDisable();
        render();
        return started;
    }

    public void lockNow() {
        bridge.lock();
        render();
    }

    public void onPause() {
        // resumed is cleared before render so the cover goes up while paused.
        resumed = false;
        bridge.onPause();
        render();
    }

    public void onResume() {
        resumed = true;
        bridge.onResume();
        render();
    }

    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // Only gaining focus re-checks security, which catches a screen lock removed while the
            // app was in the background.
            bridge.refreshSecurity();
            render();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode) {
        // Returns false for results this gate did not request, so the host can handle them itself.
        if (!bridge.handleActivityResult(requestCode, resultCode)) return false;
        render();
        return true;
    }

    public boolean onBackPressed() {
        // Returns true when back was consumed. While covered, back sends the task to the
        // background, or is simply swallowed while confirmation is pending.
        if (!requiresCover()) return false;
        if (!bridge.isAuthenticationPending()) activity.moveTaskToBack(true);
        return true;
    }
}
