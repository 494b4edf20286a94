/*
 * Hands an activity result to the callback registered for its request code. The host activity
 * forwards each result it gets: onActivityResult(requestCode, resultCode, data) calls
 * NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data). A callback
 * answers one result; registering another under the same code replaces it.
 */
package kr.co.callalin.mdev.android.activity;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class NPActivityResultManager {
    private static final NPActivityResultManager instance = new NPActivityResultManager();

    private final Map<Integer, ActivityResultCallback> callbacks = new HashMap<>();

    private NPActivityResultManager() {
    }

    public static NPActivityResultManager getInstance() {
        return instance;
    }

    public synchronized void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /** Returns whether a callback took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback;
        synchronized (this) {
            callback = callbacks.remove(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
