/*
 * Connects an Activity's device-credential confirmation to MeridianAccessState, keeps the enabled
 * flag in private shared preferences, and adds or clears FLAG_SECURE on the window to match. Every
 * public method and the constructor must run on the main thread. A request first re-checks device
 * security, then validates the purpose with the state, launches the system credential screen under
 * a fresh request code and records that code. handleActivityResult accepts only that code and
 * passes the outcome to the state, with writePreference as its writer. Each state change is
 * followed by a window flag update.
 */
package io.meridian.access;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;

public final class MeridianAccessBridge {
    private static final String PREFERENCES = "meridian_access_protection_v1";
    private static final String ENABLED = "protection_enabled";
    /**
     * Request codes run from 0x6000 to 0x6fff, which is 4096 codes; once nextRequest passes the
     * upper bound, request returns false.
     */
    private static final int FIRST_REQUEST = 0x6000;
    private static final int LAST_REQUEST = 0x6fff;

    private final Activity activity;
    private final SharedPreferences preferences;
    private final KeyguardManager keyguard;
    private final MeridianAccessState state;
    /**
     * Static, so the counter is shared by every bridge in the process and is never reset.
     */
    private static int nextRequest = FIRST_REQUEST;
    /**
     * A value of -1 means no launched request is outstanding; handleActivityResult matches
     * incoming codes against this field.
     */
    private int pendingRequest = -1;
    /**
     * True only when this bridge added FLAG_SECURE itself, so it never clears a flag that was
     * already set on the window.
     */
    private boolean ownsSecureFlag = false;

    public MeridianAccessBridge(Activity activity) {
        requireMainThread();
        if (activity == null) {
            throw new IllegalArgumentException("Android activity unavailable.");
        }
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A saved enabled flag makes the state start locked.
        state = new MeridianAccessState(preferences.getBoolean(ENABLED, false));
        refreshSecurity();
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Access operations require the UI thread.");
        }
    }

    public boolean isDeviceSecure() {
        requireMainThread();
        // A missing KeyguardManager counts as an insecure device.
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public boolean isEnabled() {
        requireMainThread();
        return state.isEnabled();
    }

    public boolean isLocked() {
        requireMainThread();
        return state.isLocked();
    }

    public boolean isAuthenticationPending() {
        requireMainThread();
        return state.isPending();
    }

    /**
     * commit writes synchronously. On failure it tries to write back the state's current value,
     * which finish has not yet changed, and returns false so finish leaves enabled as it was.
     */
    private boolean writePreference(boolean enabled) {
        boolean current = state.isEnabled();
        if (preferences.edit().putBoolean(ENABLED, enabled).commit()) {
            return true;
        }
        preferences.edit().putBoolean(ENABLED, current).commit();
        return false;
    }

    private void updateWindowSecurity() {
        if (state.isEnabled()) {
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                ownsSecureFlag = true;
            }
        } else if (ownsSecureFlag) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            ownsSecureFlag = false;
        }
    }

    public void refreshSecurity() {
        requireMainThread();
        state.checkDeviceSecurity(isDeviceSecure());
        // checkDeviceSecurity drops a pending purpose when the device lock is gone; clearing the
        // code as well means a late result for it is ignored.
        if (!state.isPending()) pendingRequest = -1;
        updateWindowSecurity();
    }

    public void lock() {
        requireMainThread();
        state.lock();
        updateWindowSecurity();
    }

    public boolean requestEnable() {
        return request(MeridianAccessState.Purpose.ENABLE);
    }

    public boolean requestUnlock() {
        return request(MeridianAccessState.Purpose.UNLOCK);
    }

    public boolean requestDisable() {
        return request(MeridianAccessState.Purpose.DISABLE);
    }

    private boolean request(MeridianAccessState.Purpose purpose) {
        requireMainThread();
        // Refreshing first lets begin see current security. For DISABLE, begin also relocks before
        // the credential screen opens.
        refreshSecurity();
        if (activity.isFinishing() || activity.isDestroyed() || nextRequest > LAST_REQUEST
            || !state.begin(purpose, isDeviceSecure())) return false;
        try {
            // keyguard is non-null here because begin succeeded only if isDeviceSecure returned
            // true.
            Intent authentication = keyguard.createConfirmDeviceCredentialIntent(
                "Meridian", "Confirm your device credential.");
            if (authentication == null) {
                state.cancel();
                return false;
            }
            // A code is consumed only after the intent exists, so a null intent wastes no code.
            int request = nextRequest++;
            pendingRequest = request;
            activity.startActivityForResult(authentication, request);
            return true;
        } catch (RuntimeException ignored) {
            pendingRequest = -1;
            state.cancel();
            return false;
        } finally {
            // Runs on every exit path, including the null-intent return.
            updateWindowSecurity();
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode) {
        requireMainThread();
        // Rejects foreign codes, a result arriving when nothing is recorded, and results whose
        // purpose was already dropped. It returns true once consumed, even if authentication
        // failed.
        if (requestCode != pendingRequest || pendingRequest < 0 || !state.isPending()) return false;
        pendingRequest = -1;
        // Device security is checked again at result time, so removing the screen lock during
        // confirmation fails the request and relocks.
        state.finish(resultCode == Activity.RESULT_OK, isDeviceSecure(), this::writePreference);
        updateWindowSecurity();
        return true;
    }

    public void onPause() {
        requireMainThread();
        // Locking on pause forces a fresh unlock when the user returns.
        state.lock();
        updateWindowSecurity();
    }

    public void onResume() {
        requireMainThread();
        refreshSecurity();
    }

    public void cancelAuthentication() {
        requireMainThread();
        pendingRequest = -1;
        state.cancel();
        updateWindowSecurity();
    }
}
