/*
 * Fixes the seventeen columns of one signature sample, one row per touch point. StaticSignPadView
 * reads stroke_idx, x and y by position (7, 8, 9), so this order must not change.
 */
package signpass.androidsignpad;

import signpass.androidsignpad.util.KdbTable;

/**
 * One signature sample: a row per touch point, in the column order SignPadView adds them.
 */
public class SigData extends KdbTable {

    public SigData() {
        super(new String[]{"sample_id", "sample_type", "create_time", "device_id", "user_id",
                "auth_token", "event_time", "stroke_idx", "x", "y", "pressure", "size",
                "orientation", "tool_major", "tool_minor", "touch_major", "touch_minor"});
    }
}
