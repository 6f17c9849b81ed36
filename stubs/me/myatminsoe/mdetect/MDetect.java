// Stand-in for the MDetect library (not served here): tells whether the device renders Myanmar
// Unicode, measured with the device's own text paint.
package me.myatminsoe.mdetect;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

public final class MDetect {
    public static final MDetect INSTANCE = new MDetect();

    private boolean unicode = true; // until init() has measured

    private MDetect() {}

    /** A Unicode renderer stacks "\u1000\u1039\u1000" into one glyph as wide as "\u1000". */
    public void init(Context context) {
        Paint paint = new TextView(context).getPaint();
        float single = paint.measureText("\u1000");
        float stacked = paint.measureText("\u1000\u1039\u1000");
        unicode = stacked <= single + 0.5f;
    }

    public boolean isUnicode() {
        return unicode;
    }
}
