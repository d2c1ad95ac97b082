/*
 * Drives the registration, upload, start-over and FCM flows end to end against StubServer. Each
 * test starts the stub, then seeds and reads its tokens and samples maps. Activities run under
 * Robolectric, and Retrofit callbacks are posted to the main looper, so every wait goes through
 * await, which idles that looper between polls. The pad helpers come from SignpadActivityTest and
 * seed user-1 and uuid-1, the key under which the stub files uploads.
 */
package signpass.androidsignpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static signpass.androidsignpad.SignpadActivityTest.appPrefs;
import static signpass.androidsignpad.SignpadActivityTest.click;
import static signpass.androidsignpad.SignpadActivityTest.sign;
import static signpass.androidsignpad.SignpadActivityTest.startPad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;
import com.kx.c;

import endpoints.StubServer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import signpass.androidsignpad.retrofit.EndpointInterface;
import signpass.androidsignpad.retrofit.FcmRegObj;
import signpass.androidsignpad.retrofit.TurkUpdObj;
import signpass.androidsignpad.util.KdbTable;

/** The flows that talk to the servers, against the stub server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowsTest {

    /**
     * Runs before each test, so every flow has a server to reach, including the FCM calls made
     * directly.
     */
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until cond holds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // 500 polls of at least 20 ms give a condition about ten seconds before the final assert
        // fails. A condition that already holds returns without sleeping.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * setup runs create, start and resume, so with no stored user the form is up. The click runs
     * register, and any server reply still has to be awaited.
     */
    static LoginActivity login(String typed) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_user_id)).setText(typed);
        a.findViewById(R.id.login_button).performClick();
        return a;
    }

    @Test
    public void registerStoresTheReplyAndOpensThePad() throws Exception {
        // The spaces around the name exercise the trim: both USER_ID and USER_NAME must come back
        // as exactly "reg-1".
        final LoginActivity a = login(" reg-1 ");
        await(a::isFinishing);
        assertEquals(SignpadActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("reg-1", appPrefs().getString(sharedStrings.USER_ID, null));
        assertEquals("reg-1", appPrefs().getString(sharedStrings.USER_NAME, null));
        // 15 is the num_of_sigs the stub replies with; the password and UUID are checked only for
        // presence.
        assertEquals(15, appPrefs().getInt(sharedStrings.NUM_OF_SIGS, 0));
        assertEquals("TURK", appPrefs().getString(sharedStrings.SRC, null));
        assertNotNull(appPrefs().getString(sharedStrings.TURK_PASS, null));
        assertNotNull(appPrefs().getString(sharedStrings.UUID, null));
        // The stub keeps the Firebase token sent with each registration, keyed by user name.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), StubServer.tokens.get("reg-1"));

        // Once registered, the app starts on the pad.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With USER_ID now stored, onCreate opens the pad and finishes before any layout is set.
        assertTrue(again.isFinishing());
        assertEquals(SignpadActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusalsShowAMessageAndStay() throws Exception {
        // Blank input is refused before any call, so the toast is there at once without await.
        LoginActivity a = login("   ");
        assertEquals(a.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

        // Seeding a token for reg-2 makes the stub refuse it; the reply's error becomes the toast,
        // and nothing reaches the preferences.
        StubServer.tokens.put("reg-2", "old-token");
        a = login("reg-2");
        await(() -> ShadowToast.getTextOfLatestToast().contains("already registered"));
        assertFalse(a.isFinishing());
        assertNull(appPrefs().getString(sharedStrings.USER_ID, null));
    }

    @Test
    public void theLastSampleUploadsThemAllAfterItsReview() throws Exception {
        // NUM_OF_SIGS 5 makes the fifth submit the last one.
        final SignpadActivity a = startPad(5);
        SigData last = null;
        for (int i = 0; i < 5; i++) {
            sign(a);
            // Read before submit, because an accepted submit leaves the pad with a fresh empty
            // sample.
            last = a.mSpv.get_currentSample();
            click(a, R.id.button_signpad_submit);
        }
        // The last review stays up until Continue; only then is the batch sent.
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertTrue(popUp.isShowing());
        assertFalse(a.isFinishing());
        // 2.5 s of looper time lets the pop-up reveal its Continue button, which starts hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        popUp.findViewById(R.id.popup_continue).performClick();
        await(a::isFinishing);
        assertEquals(FinishActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(appPrefs().getBoolean(sharedStrings.FIRST_STEP_DONE, false));

        // The stub stores each uploaded table under "user id/sig UUID", one table per sample.
        List<c.Flip> tables = StubServer.samples.get("user-1/uuid-1");
        assertEquals(5, tables.size());
        KdbTable got = KdbTable.fromKxTable(tables.get(4));
        // Column names, row count, a y value and create_time must all survive. create_time comes
        // back as a UTC LocalDateTime because KXIpc converts the Date on the way out.
        assertEquals(Arrays.asList(last.getCols()), Arrays.asList(got.getCols()));
        assertEquals(3, got.size());
        assertEquals(last.get(2, 9), got.get(2, 9));
        assertEquals(LocalDateTime.ofInstant(((Date) last.get(0, 2)).toInstant(), ZoneOffset.UTC), got.get(0, 2));
    }

    @Test
    public void aRefusedUploadStaysOnThePadUntilARetryIsSent() throws Exception {
        final SignpadActivity a = startPad(1);
        // The KDB server answers 400 to a batch without its sig_uuid.
        a.mSigUUID = null;
        sign(a);
        click(a, R.id.button_signpad_submit);
        // The failing answer arrives through the main looper, so the alert is awaited before
        // checking that nothing finished and FIRST_STEP_DONE stayed false.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(a.isFinishing());
        assertFalse(appPrefs().getBoolean(sharedStrings.FIRST_STEP_DONE, false));
        assertEquals(a.getString(R.string.upload_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Restoring the UUID before pressing retry makes the second batch valid. Exactly one
        // stored table shows that the refused batch left nothing on the stub.
        a.mSigUUID = "uuid-1";
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertTrue(appPrefs().getBoolean(sharedStrings.FIRST_STEP_DONE, false));
        assertEquals(1, StubServer.samples.get("user-1/uuid-1").size());
    }

    @Test
    public void startOverDeletesTheUserOnlyWhenConfirmed() throws Exception {
        // Seeded so the confirmed start-over has a user for the stub to delete.
        StubServer.tokens.put("user-1", "token");
        final SignpadActivity a = startPad(15);
        a.onBackPressed();
        // The negative button cancels, leaving the user stored and the pad open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());
        assertEquals("user-1", appPrefs().getString(sharedStrings.USER_ID, null));

        a.onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes the user on the stub, clears the stored strings, resets NUM_OF_SIGS
        // to 0 and returns to LoginActivity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertFalse(StubServer.tokens.containsKey("user-1"));
        for (String key : new String[]{sharedStrings.TURK_PASS, sharedStrings.UUID,
                sharedStrings.USER_ID, sharedStrings.USER_NAME}) {
            assertNull(appPrefs().getString(key, null));
        }
        assertEquals(0, appPrefs().getInt(sharedStrings.NUM_OF_SIGS, -1));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // With USER_ID gone, a new LoginActivity shows its form instead of jumping to the pad.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_user_id));
    }

    @Test
    public void fcmTokenIsRegisteredThenUpdated() throws Exception {
        // Built the same way as in LoginActivity, but called synchronously with execute, so no
        // await is needed.
        EndpointInterface api = new Retrofit.Builder()
                .baseUrl(sharedStrings.BASE_URL_TURK)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build().create(EndpointInterface.class);
        // registerFcm maps fcm-1 to token-1 in the stub, and turkUpd then replaces it with token-2
        // under the same key.
        assertTrue(api.registerFcm(new FcmRegObj("token-1", "fcm-1")).execute().isSuccessful());
        assertEquals("token-1", StubServer.tokens.get("fcm-1"));
        assertTrue(api.turkUpd(new TurkUpdObj("token-2", "fcm-1")).execute().isSuccessful());
        assertEquals("token-2", StubServer.tokens.get("fcm-1"));
    }
}
