package io.sourcesync.android.segment;

import android.content.Context;

public final class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * Converts density-independent pixels to pixels by the display's density.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
