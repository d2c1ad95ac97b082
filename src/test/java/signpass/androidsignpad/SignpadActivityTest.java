/*
 * Covers SignpadActivity and its pad under Robolectric: recording touch rows into a SigData,
 * clearing, submitting, the review pop-up every fifth sample, bot source tags, the overlay
 * permission request, colour reload on a preference change, and the finish screen. Its static
 * helpers are shared with ServerFlowsTest and UtilTest. startPad seeds the "app" preferences and
 * builds the activity; touch, sign and click feed it input; appPrefs and counter read the results
 * back.
 */
package signpass.androidsignpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignpadActivityTest {

    /**
     * Read from the Robolectric application, so values persist across the activities built in one
     * test.
     */
    static SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Seeds a full registered user before building, so SignpadActivity finds everything it reads
     * at create. numOfSigs 0 leaves NUM_OF_SIGS unset, which submitWithNoCountStoredIsIgnored
     * relies on.
     */
    static SignpadActivity startPad(int numOfSigs) {
        SharedPreferences.Editor e = appPrefs().edit()
                .putString(sharedStrings.UUID, "uuid-1").putString(sharedStrings.USER_ID, "user-1")
                .putString(sharedStrings.USER_NAME, "Ann").putString(sharedStrings.TURK_PASS, "pass-1");
        if (numOfSigs > 0) {
            e.putInt(sharedStrings.NUM_OF_SIGS, numOfSigs);
        }
        e.commit();
        return Robolectric.buildActivity(SignpadActivity.class).setup().get();
    }

    static void touch(View pad, int action, float x, float y) {
        // Uses down time, event time and meta state 0. Each call adds one recorded row, as the row
        // counts in the tests show.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** One stroke of three rows: down, move, up. */
    static void sign(SignpadActivity a) {
        // Each row gets different coordinates, so a test can tell which row a value came from; for
        // example, row 1 holds x 30 and y 40.
        touch(a.mSpv, MotionEvent.ACTION_DOWN, 10, 20);
        touch(a.mSpv, MotionEvent.ACTION_MOVE, 30, 40);
        touch(a.mSpv, MotionEvent.ACTION_UP, 50, 60);
    }

    static void click(SignpadActivity a, int id) {
        a.findViewById(id).performClick();
    }

    static String counter(SignpadActivity a) {
        return ((TextView) a.findViewById(R.id.signpad_text)).getText().toString();
    }

    @Test
    public void signRecordsStrokesAndHidesTheHand() {
        SignpadActivity a = startPad(15);
        // With NUM_OF_SIGS 15, the counter reads 5/5 before anything is drawn.
        assertEquals("5/5 " + a.getString(R.string.sig_left_num), counter(a));
        sign(a);
        // A second DOWN starts a new stroke: rows 0 to 2 carry stroke_idx 0 and row 3 carries 1.
        touch(a.mSpv, MotionEvent.ACTION_DOWN, 70, 80);
        SigData s = a.mSpv.get_currentSample();
        assertEquals(17, s.getCols().length);
        assertEquals(4, s.size());
        assertEquals(0L, s.get(2, 7));
        assertEquals(1L, s.get(3, 7));
        assertEquals(30.0, s.get(1, 8));
        assertEquals(40.0, s.get(1, 9));
        // sample_id is the UUID plus the sample's index, starting at 0. With no bot source set,
        // sample_type reads "null-ANDROID".
        assertEquals("uuid-1-0", s.get(0, 0));
        assertEquals("null-ANDROID", s.get(0, 1));
        // The hint hand hides once drawing starts; clear shows it again.
        assertEquals(View.GONE, a.findViewById(R.id.textHand).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imgHand).getVisibility());
    }

    @Test
    public void clearGivesAFreshSampleAndShowsTheHand() {
        SignpadActivity a = startPad(15);
        sign(a);
        click(a, R.id.button_signpad_clear);
        assertEquals(0, a.mSpv.get_currentSample().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textHand).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgHand).getVisibility());
    }

    @Test
    public void submitAcceptsOnlyADrawnSample() {
        SignpadActivity a = startPad(15);
        // Submitting an empty pad shows an alert and stores nothing.
        click(a, R.id.button_signpad_submit);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.signpad), shadowOf(alert).getTitle().toString());
        assertEquals(a.getString(R.string.signpad_empty), shadowOf(alert).getMessage().toString());
        assertTrue(a.mSamples.isEmpty());

        sign(a);
        click(a, R.id.button_signpad_submit);
        // An accepted sample moves to mSamples, the counter drops to 4/5 and the pad restarts
        // empty.
        assertEquals(1, a.mSamples.size());
        assertEquals("4/5 " + a.getString(R.string.sig_left_num), counter(a));
        assertEquals(0, a.mSpv.get_currentSample().size());
    }

    @Test
    public void submitWithNoCountStoredIsIgnored() {
        // With NUM_OF_SIGS unset, submit neither stores nor clears the sample and shows no alert.
        SignpadActivity a = startPad(0);
        sign(a);
        click(a, R.id.button_signpad_submit);
        assertTrue(a.mSamples.isEmpty());
        assertEquals(3, a.mSpv.get_currentSample().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyFifthSampleShowsTheReviewPopUp() {
        SignpadActivity a = startPad(15);
        for (int i = 0; i < 5; i++) {
            assertNull(ShadowDialog.getLatestDialog());
            sign(a);
            click(a, R.id.button_signpad_submit);
        }
        // idle runs the posted work, so the pop-up is showing before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertTrue(popUp.isShowing());
        assertEquals(a.getString(R.string.first_step),
                ((TextView) popUp.findViewById(R.id.txt_pop_up)).getText().toString());

        // The static pad draws the 5 samples (2 lines each) inside its bounds.
        StaticSignPadView pad = popUp.findViewById(R.id.pop_up_static_pad);
        // The layout gives onDraw a 200 by 100 size, and the Canvas subclass records drawLine
        // calls instead of drawing.
        pad.layout(0, 0, 200, 100);
        final List<float[]> lines = new ArrayList<>();
        pad.draw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[]{x0, y0, x1, y1});
            }
        });
        // Five one-stroke samples of three rows give two lines each, ten in all. Every sample
        // spans 10..50 by 20..60, so the scale is min(200/40, 100/40) = 2.5, and no endpoint
        // passes 100.
        assertEquals(10, lines.size());
        for (float[] l : lines) {
            for (int i = 0; i < 4; i++) {
                assertTrue(l[i] >= 0 && l[i] <= (i % 2 == 0 ? 200 : 100));
            }
        }

        View cont = popUp.findViewById(R.id.popup_continue);
        // Continue stays hidden, with a progress bar shown, until 2.5 s of looper time pass;
        // clicking it then dismisses the pop-up.
        assertEquals(View.GONE, cont.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, cont.getVisibility());
        assertEquals(View.GONE, popUp.findViewById(R.id.progress_bar).getVisibility());
        cont.performClick();
        assertFalse(popUp.isShowing());
    }

    @Test
    public void botSourceTagsLaterRows() {
        SignpadActivity a = startPad(15);
        // The asserts fix the tag per row after calls with 3, 2, 1 and 10: rows 0 and 3 read
        // BOT_TRIPLE, row 4 BOT_SINGLE and row 5 BOT_REGISTER.
        a.setBotSrc(3);
        sign(a);
        a.setBotSrc(2);
        touch(a.mSpv, MotionEvent.ACTION_DOWN, 1, 1);
        a.setBotSrc(1);
        touch(a.mSpv, MotionEvent.ACTION_MOVE, 2, 2);
        a.setBotSrc(10);
        touch(a.mSpv, MotionEvent.ACTION_UP, 3, 3);
        SigData s = a.mSpv.get_currentSample();
        assertEquals("BOT_TRIPLE", s.get(0, 1));
        assertEquals("BOT_TRIPLE", s.get(3, 1));
        assertEquals("BOT_SINGLE", s.get(4, 1));
        assertEquals("BOT_REGISTER", s.get(5, 1));
    }

    @Test
    public void overlayPermissionOpensTheSettingsScreenAndLogsItsResult() {
        SignpadActivity a = startPad(15);
        // The request must open the overlay settings with the app's package URI, and feeding back
        // RESULT_OK must log "permission granted." under the activity's class name.
        a.checkDrawOverlayPermission();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", started.getAction());
        assertEquals("package:signpass.androidsignpad", started.getDataString());
        shadowOf(a).receiveResult(started, android.app.Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag(SignpadActivity.class.getName()).stream()
                .anyMatch(l -> l.msg.equals("permission granted.")));
    }

    @Test
    public void aPreferenceChangeReloadsThePadColours() throws Exception {
        SignpadActivity a = startPad(15);
        // Reflection reaches the private background paint. It is turned red, then changing any
        // default preference must restore the default colour.
        Field f = SignPadView.class.getDeclaredField("_bgPaint");
        f.setAccessible(true);
        Paint bg = (Paint) f.get(a.mSpv);
        bg.setColor(Color.RED);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("sp_server", "x").commit();
        assertEquals(a.getResources().getColor(R.color.default_signpad_bg_color), bg.getColor());
    }

    @Test
    public void finishScreenShowsTheStoredPassword() {
        // Only TURK_PASS is needed, since it is the one value FinishActivity reads.
        appPrefs().edit().putString(sharedStrings.TURK_PASS, "pass-9").commit();
        FinishActivity f = Robolectric.buildActivity(FinishActivity.class).setup().get();
        assertEquals("pass-9", ((TextView) f.findViewById(R.id.finish_password)).getText().toString());
    }
}
