/*
 * Contract for switching between two views into or out of detail, signalling completion through a
 * callback.
 */
package io.sourcesync.android.activation.transitions;

import android.view.View;

/**
 * Interface for activation transitions.
 */
public interface ActivationTransition {
    void enterDetail(View sourceView, View targetView, Runnable onComplete);
    void exitDetail(View sourceView, View targetView, Runnable onComplete);
}
