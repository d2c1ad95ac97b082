/*
 * Records a signature as rows of touch samples and draws it as line segments. init must run first:
 * it stores the identity strings stamped into every row, starts an empty SigData with a random id
 * and a whole-second GMT creation time, and loads the paints. onTouchEvent appends one 17-column
 * row per down, move (history included) and up event, then invalidates; onDraw joins neighbouring
 * rows that share a stroke index. The owning activity reads the recorded table with
 * get_currentSample and swaps in a fresh one with set_currentSample.
 */
package signpass.androidsignpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * View that records and draws a signature from touch events.
 */
public class SignPadView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static String __logtag = SignPadView.class.getName();

    /**
     * Column 1 of each new row; setSource replaces it, and only rows added afterwards get the new
     * value.
     */
    private String _sampleType;
    private String _deviceId;
    private String _userId;
    private String _authToken;

    /**
     * Column 0 of each new row; rows already recorded keep the id they were written with.
     */
    private String _sampleId;
    private Date _createTime;
    /**
     * Stays null in edit mode; onDraw reads it only after init has run and only outside edit mode.
     */
    private SigData _currentSample;
    //Clear button code not a part of this view.
    private SignpadActivity _activity = null;

    private Paint _bgPaint = null;
    private Paint _brdrPaint = null;
    private Paint _gridPaint = null;
    private Paint _sigPaint = null;

    private boolean _initialized = false;

    public SignPadView(Context context) {
        super(context);
    }

    public SignPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TextView mTextHand;
    private ImageView mImgHand;

    /**
     * The hard-coded colours below are what edit mode shows; outside edit mode prepareForDrawing
     * replaces them with colour resources. txt and img are hint views that are hidden on the first
     * touch.
     */
    public void init(Context context, String userId_, String deviceId_, String authToken_, String sampleType_, TextView txt, ImageView img) {
        this.mTextHand = txt;
        this.mImgHand = img;
        this._userId = userId_;
        this._deviceId = deviceId_;
        this._authToken = authToken_;
        this._sampleType = sampleType_;
        if (!this.isInEditMode()) {
            // Outside edit mode the context must be a SignpadActivity, or this cast throws
            // ClassCastException.
            this._activity = (SignpadActivity) context;
            this._currentSample = new SigData(); //Start with a new sample.
            this._sampleId = UUID.randomUUID().toString();
            SimpleDateFormat dateFormat_withtz = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            dateFormat_withtz.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date now = new Date();
            // Formatting drops milliseconds: 12:34:56.789 becomes text ending "12:34:56 GMT",
            // which parses back as 12:34:56.000. If parsing fails, the untruncated time is kept.
            String dateFromString = dateFormat_withtz.format(now);
            try {
                //Round-trip through the format so the time is truncated to whole seconds.
                now = dateFormat_withtz.parse(dateFromString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            _createTime = now;
        }
        _bgPaint = new Paint();
        _brdrPaint = new Paint();
        _gridPaint = new Paint();
        _sigPaint = new Paint();
        _bgPaint.setColor(Color.BLUE);
        _brdrPaint.setColor(Color.GREEN);
        _brdrPaint.setStyle(Paint.Style.STROKE);
        _brdrPaint.setStrokeWidth(2);
        _gridPaint.setColor(Color.WHITE);
        _gridPaint.setStyle(Paint.Style.STROKE);
        _sigPaint.setColor(Color.WHITE);
        _sigPaint.setStyle(Paint.Style.STROKE);

        prepareForDrawing();

        _initialized = true;
    }

    public void setSource(String src) {
        this._sampleType = src;
    }

    /**
     * Fallback grid size in pixels; outside edit mode it is read from dimension resources, and the
     * int cast truncates their float value.
     */
    private int _gridWidth = 8;
    private int _gridHeight = 4;

    /**
     * Called from init, on each ACTION_DOWN and on any preference change, so it also restores the
     * background after a multi-touch move has turned it red. Does nothing in edit mode.
     */
    private void prepareForDrawing() {
        if (!this.isInEditMode()) {

            // getColor(int, Theme) exists from API 23, and a null theme gives the plain colour;
            // older releases use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                _bgPaint.setColor(getResources().getColor(R.color.default_signpad_bg_color, null));
                _brdrPaint.setColor(getResources().getColor(R.color.default_signpad_border_color, null));
                _gridPaint.setColor(getResources().getColor(R.color.default_signpad_grid_color, null));
                _sigPaint.setColor(getResources().getColor(R.color.default_signpad_pointer_color, null));
            } else {
                _bgPaint.setColor(getResources().getColor(R.color.default_signpad_bg_color));
                _brdrPaint.setColor(getResources().getColor(R.color.default_signpad_border_color));
                _gridPaint.setColor(getResources().getColor(R.color.default_signpad_grid_color));
                _sigPaint.setColor(getResources().getColor(R.color.default_signpad_pointer_color));

            }
            _brdrPaint.setStyle(Paint.Style.STROKE);
            _brdrPaint.setStrokeWidth(2);
            _gridPaint.setStyle(Paint.Style.STROKE);
            _sigPaint.setStyle(Paint.Style.STROKE);

            Resources res = getResources();
            _gridWidth = (int) res.getDimension(R.dimen.default_signpad_grid_width);
            _gridHeight = (int) res.getDimension(R.dimen.default_signpad_grid_height);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_initialized && !this.isInEditMode()) {
            // Red after a multi-touch move, until the next touch-down reloads the colours.
            canvas.drawRect(0, 0, getWidth(), getHeight(), _bgPaint);
            //Draw current signature.
            if (!_currentSample.getTable().get(0).isEmpty()) {
                try {
                    // The size of the first list in getTable() is the row count. Column 7 is the
                    // stroke index; columns 8 and 9 are x and y as Double. A segment joins a row
                    // to the previous one only when both share a stroke index, so strokes stay
                    // apart: indices 0,0,0,1,1 give two segments in stroke 0, one in stroke 1, and
                    // none between them.
                    for (int idx = 0; idx < _currentSample.getTable().get(0).size(); ++idx) {
                        if ((idx > 0) && _currentSample.get(idx - 1, 7).equals(_currentSample.get(idx, 7))) {
                            this._sigPaint.setStrokeWidth(4);
                            canvas.drawLine(
                                    ((Double) _currentSample.get(idx - 1, 8)).floatValue(),
                                    ((Double) _currentSample.get(idx - 1, 9)).floatValue(),
                                    ((Double) _currentSample.get(idx, 8)).floatValue(),
                                    ((Double) _currentSample.get(idx, 9)).floatValue(),
                                    this._sigPaint);
                        }
                    }
                } catch (Exception e) {
                    // A failed cast or lookup ends line drawing for this frame after the
                    // background is painted; the next invalidate tries again.
                    Log.e(__logtag, "Exception while trhying to draw sig!", e);
                }
            }

        }
    }

    /**
     * Returns the live table. The activity stores it and then gives the view a new one, so later
     * touches don't change the stored sample.
     */
    public SigData get_currentSample() {
        return _currentSample;
    }


    public void set_currentSample(SigData _currentSample, String newSampleId) {
        this._sampleId = newSampleId;
        this._currentSample = _currentSample;
    }

    /**
     * Every event hides the hints and returns true, so the view keeps receiving the rest of the
     * gesture. getAction() is compared whole, so pointer-down and pointer-up events record nothing
     * but still redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //TODO: What if we're not initialized?
        mTextHand.setVisibility(View.GONE);
        mImgHand.setVisibility(View.GONE);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reloads the resource colours, so a red background clears when the next stroke
            // starts.
            this.prepareForDrawing();
            int sz = _currentSample.getTable().get(0).size();
            long sIdx = 0;
            if (sz > 0) {
                // A down opens a new stroke one past the last row's index, or 0 on an empty table:
                // a last row carrying 2 gives 3. The cast unboxes the stored Long.
                sIdx = (long) _currentSample.get(sz - 1, 7) + 1;
            }
            // Columns: 0 sample id, 1 type, 2 creation time, 3 device, 4 user, 5 token, 6 event
            // time in ms, 7 stroke index, 8 x, 9 y, 10 pressure, 11 size, 12 orientation, 13 and
            // 14 tool major and minor, 15 and 16 touch major and minor.
            _currentSample.addRow(
                    new Object[]{
                            this._sampleId, this._sampleType, this._createTime,
                            this._deviceId, this._userId, this._authToken, event.getEventTime(),
                            sIdx, (double) event.getX(), (double) event.getY(), (double) event.getPressure(), (double) event.getSize(),
                            (double) event.getOrientation(), (double) event.getToolMajor(), (double) event.getToolMinor(),
                            (double) event.getTouchMajor(), (double) event.getTouchMinor()
                    }
            );

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //One sample moved...
            if (event.getPointerCount() > 1) {
                // A multi-finger move records no row.
                this._bgPaint.setColor(Color.RED);
            } else {
                //Record historical points first, then the current one.
                if (event.getHistorySize() > 0) {
                    // History holds the points batched into this event since the previous one,
                    // oldest first, so appending them before the current point keeps rows in time
                    // order; each reuses the stroke index of the last row.
                    for (int idx = 0; idx < event.getHistorySize(); ++idx) {
                        int sz = _currentSample.getTable().get(0).size();
                        long sIdx = 0;
                        if (sz > 0) {
                            sIdx = (long) _currentSample.get(sz - 1, 7);
                        }
                        _currentSample.addRow(
                                new Object[]{
                                        this._sampleId, this._sampleType, this._createTime,
                                        this._deviceId, this._userId, this._authToken, event.getHistoricalEventTime(idx),
                                        sIdx, (double) event.getHistoricalX(idx), (double) event.getHistoricalY(idx), (double) event.getHistoricalPressure(idx), (double) event.getHistoricalSize(idx),
                                        (double) event.getHistoricalOrientation(idx), (double) event.getHistoricalToolMajor(idx), (double) event.getHistoricalToolMinor(idx),
                                        (double) event.getHistoricalTouchMajor(idx), (double) event.getHistoricalTouchMinor(idx)
                                }
                        );
                    }
                }
                int sz = _currentSample.getTable().get(0).size();
                long sIdx = 0;
                if (sz > 0) {
                    sIdx = (long) _currentSample.get(sz - 1, 7);
                }
                _currentSample.addRow(
                        new Object[]{
                                this._sampleId, this._sampleType, this._createTime,
                                this._deviceId, this._userId, this._authToken, event.getEventTime(),
                                sIdx, (double) event.getX(), (double) event.getY(), (double) event.getPressure(), (double) event.getSize(),
                                (double) event.getOrientation(), (double) event.getToolMajor(), (double) event.getToolMinor(),
                                (double) event.getTouchMajor(), (double) event.getTouchMinor()
                        }
                );
            }


        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up adds the last point under the current stroke index.
            int sz = _currentSample.getTable().get(0).size();
            long sIdx = 0;
            if (sz > 0) {
                sIdx = (long) _currentSample.get(sz - 1, 7);
            }
            _currentSample.addRow(
                    new Object[]{
                            this._sampleId, this._sampleType, this._createTime,
                            this._deviceId, this._userId, this._authToken, event.getEventTime(),
                            sIdx, (double) event.getX(), (double) event.getY(), (double) event.getPressure(), (double) event.getSize(),
                            (double) event.getOrientation(), (double) event.getToolMajor(), (double) event.getToolMinor(),
                            (double) event.getTouchMajor(), (double) event.getTouchMinor()
                    }
            );

        }
        this.invalidate();
        return true;
    }

    /**
     * Any key triggers a reload from resources; the preferences themselves are not read.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.prepareForDrawing();
    }
}
