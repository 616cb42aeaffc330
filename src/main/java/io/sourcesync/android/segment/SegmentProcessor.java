/*
 * Contract that turns one segment's JSON into a view and names the segment type it handles.
 */
package io.sourcesync.android.segment;

import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public interface SegmentProcessor {
    String getSegmentType();
    View processSegment(Context context, JSONObject segmentData) throws JSONException;
}
