/*
 * Builds a full-width header bar holding one close button, centred vertically at its end edge;
 * tapping the button runs the caller's close callback.
 */
package io.sourcesync.android.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import io.sourcesync.android.segment.LayoutUtils;

public class ActivationHeader extends FrameLayout {
    public ActivationHeader(Context context, Runnable onClose) {
        super(context);
        initializeView(onClose);
    }

    private void initializeView(Runnable onClose) {
        setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        ImageButton closeButton = new ImageButton(getContext());
        // Framework close icon
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // A transparent background removes the button's default one.
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // The lambda captures onClose as given, so a null callback is not caught here and only
        // fails with a NullPointerException when the button is tapped.
        closeButton.setOnClickListener(v -> onClose.run());

        // Position at the end, vertically centered
        int padding = LayoutUtils.dpToPx(getContext(), 16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL | Gravity.END
        );
        // The 16dp margin is applied on all four sides, and the header wraps its content, so its
        // height is the button's height plus 32dp.
        params.setMargins(padding, padding, padding, padding);

        addView(closeButton, params);
    }
}
