/*
 * Tracks whether protection is enabled, whether it is locked, and at most one pending Purpose.
 * begin checks a purpose against the current state and device security and marks it pending.
 * finish takes that purpose and applies it only if authentication succeeded, the device is still
 * secure and, for enable or disable, the writer succeeds. Failures and cancellation relock.
 */
package io.meridian.access;

public final class MeridianAccessState {
    public enum Purpose { ENABLE, UNLOCK, DISABLE }

    public interface PreferenceWriter {
        /**
         * Returns whether persistence succeeded; finish changes enabled only after it returns
         * true.
         */
        boolean write(boolean enabled);
    }

    private boolean enabled;
    private boolean locked;
    private Purpose pending;

    public MeridianAccessState(boolean enabled) {
        this.enabled = enabled;
        this.locked = enabled;
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Locked always reads false while disabled, even though the field may still be true.
     */
    public boolean isLocked() { return enabled && locked; }
    public boolean isPending() { return pending != null; }

    public void lock() {
        if (enabled) locked = true;
    }

    public void checkDeviceSecurity(boolean secure) {
        if (enabled && !secure) {
            locked = true;
            pending = null;
        }
    }

    public boolean begin(Purpose purpose, boolean secure) {
        if (purpose == null || pending != null || !secure) return false;
        switch (purpose) {
            case ENABLE:
                if (enabled) return false;
                break;
            case DISABLE:
                // Disable requires an unlocked state and relocks immediately. A failed or
                // cancelled disable therefore leaves the app locked.
                if (!enabled || locked) return false;
                locked = true;
                break;
            case UNLOCK:
                if (!enabled || !locked) return false;
                break;
            default:
                return false;
        }
        pending = purpose;
        return true;
    }

    public boolean finish(boolean authenticated, boolean secure, PreferenceWriter writer) {
        Purpose completed = pending;
        // pending is cleared before any check, so every path out of finish leaves nothing pending.
        pending = null;
        if (completed == null) return false;
        if (!authenticated || !secure) {
            lock();
            return false;
        }
        switch (completed) {
            case ENABLE:
                // A failed enable write returns with the state unchanged and still disabled.
                if (writer == null || !writer.write(true)) return false;
                enabled = true;
                locked = false;
                return true;
            case DISABLE:
                if (writer == null || !writer.write(false)) {
                    lock();
                    return false;
                }
                enabled = false;
                locked = false;
                return true;
            case UNLOCK:
                // An unlock finishing after protection was turned off changes nothing.
                if (!enabled) return false;
                locked = false;
                return true;
            default:
                lock();
                return false;
        }
    }

    public void cancel() {
        pending = null;
        lock();
    }
}
