/*
 * Draws a fixed list of signature samples and takes no input. onDraw makes two passes: the first
 * finds the bounding box of every x and y across all samples. The second joins consecutive points
 * of the same stroke with lines, shifted so the box's corner sits at the view's origin and scaled
 * by one factor. The list takes effect at the next draw after set_currentSample.
 */
package signpass.androidsignpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Read-only view that draws the accepted samples on top of each other, scaled so that all of
 * them fit the view.
 */
public class StaticSignPadView extends View {

    /**
     * Replaced by set_currentSample, not copied, and empty at the start, so a draw before any set
     * shows nothing.
     */
    private ArrayList<SigData> _samples = new ArrayList<>();
    private final Paint _sigPaint = new Paint();

    public StaticSignPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _sigPaint.setColor(getResources().getColor(R.color.default_signpad_pointer_color));
        _sigPaint.setStyle(Paint.Style.STROKE);
        _sigPaint.setStrokeWidth(4);
    }

    public void set_currentSample(ArrayList<SigData> samples) {
        this._samples = samples;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starting min at MAX_VALUE and max at -MAX_VALUE lets the first point set both bounds;
        // with no rows at all, the bounds stay crossed.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (SigData sample : _samples) {
            for (int idx = 0; idx < sample.size(); ++idx) {
                float x = ((Double) sample.get(idx, 8)).floatValue();
                float y = ((Double) sample.get(idx, 9)).floatValue();
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // Crossed bounds mean there are no samples or only empty ones, so nothing is drawn.
        if (minX > maxX) {
            return;
        }
        // One scale for both axes keeps the signatures' shape.
        float scale = Math.min(getWidth() / Math.max(maxX - minX, 1f), getHeight() / Math.max(maxY - minY, 1f));
        for (SigData sample : _samples) {
            // As in SignPadView, only consecutive rows of one stroke index are joined.
            for (int idx = 1; idx < sample.size(); ++idx) {
                // get returns boxed values, so stroke_idx is compared with equals. A change of
                // stroke index leaves a gap instead of joining one stroke's end to the next
                // stroke's start.
                if (sample.get(idx - 1, 7).equals(sample.get(idx, 7))) {
                    canvas.drawLine(
                            (((Double) sample.get(idx - 1, 8)).floatValue() - minX) * scale,
                            (((Double) sample.get(idx - 1, 9)).floatValue() - minY) * scale,
                            (((Double) sample.get(idx, 8)).floatValue() - minX) * scale,
                            (((Double) sample.get(idx, 9)).floatValue() - minY) * scale,
                            _sigPaint);
                }
            }
        }
    }
}
