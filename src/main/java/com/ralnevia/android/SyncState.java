package com.ralnevia.android;

/**
 * Process-wide state of the contacts sync that ContactsObserver runs: whether another pass has been
 * asked for, and whether a pass is running now (the settings screen shows an "updating" badge then).
 */
public class SyncState {
    /**
     * Made eagerly, one per process.
     */
    private static final SyncState instance = new SyncState();

    /**
     * volatile so a flag set on the sync thread is seen by the UI thread; setting and reading are
     * separate steps, not atomic.
     */
    private volatile boolean syncRequested;
    private volatile boolean syncing;

    public static SyncState getInstance() {
        return instance;
    }

    public void setSyncRequested(boolean syncRequested) {
        this.syncRequested = syncRequested;
    }

    public boolean isSyncRequested() {
        return syncRequested;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isSyncing() {
        return syncing;
    }
}
