/*
 * Tests the util classes. LogDatabase stores log rows and hands back one user's rows as a KdbTable
 * while deleting them. NotificationSettings stores and reloads every field, with defaults when
 * nothing is saved. A real pad sample must survive KXIpc serialization and c's deserialization,
 * and that test also checks KdbTable's column lookup and that clone copies its columns.
 */
package signpass.androidsignpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;

import com.kx.c;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signpass.androidsignpad.util.KXIpc;
import signpass.androidsignpad.util.KdbTable;
import signpass.androidsignpad.util.LogDatabase;
import signpass.androidsignpad.util.NotificationSettings;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * The Robolectric application context, reset for each test, so the database and preferences
     * start empty.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void logEntriesAreFetchedAndClearedPerUser() {
        LogDatabase db = new LogDatabase(ctx);
        db.insertLogEntry("u1", "gcm", 11L, "id1", "type", "state", "data1");
        db.insertLogEntry("u2", "gcm", 22L, "id2", "type", "state", "data2");
        db.insertLogEntry("u1", "gcm", 33L, "id3", "type", "state", "data3");

        // u1's two rows come back in insertion order under seven columns; u2's row is not touched.
        KdbTable u1 = db.fetchAndClear("u1");
        assertArrayEquals(new String[]{"user_id", "device_gcm", "timestamp", "id", "type", "state", "data"},
                u1.getCols());
        assertEquals(2, u1.size());
        assertEquals(Arrays.asList("u1", "gcm", 33L, "id3", "type", "state", "data3"),
                Arrays.asList(u1.getRow(1)));
        // A second fetch finds nothing, which shows the rows were deleted, while u2's row survives
        // until its own fetch.
        assertEquals(0, db.fetchAndClear("u1").size());
        assertEquals("data2", db.fetchAndClear("u2").getCol("data").get(0));
    }

    @Test
    public void notificationSettingsRoundTripAndDefault() {
        // Nothing is saved yet, so every getter returns its Defaults value. The ringtone Uri is
        // compared as a string.
        NotificationSettings none = NotificationSettings.get(ctx);
        assertEquals(NotificationSettings.Defaults.SYNC_FREQUENCY, none.get_syncFrequency());
        assertEquals(NotificationSettings.Defaults.NOTIFY_RINGTONE, none.get_notifyRingtone().toString());
        assertEquals(NotificationSettings.Defaults.NOTIFY_VIBRATE, none.get_notifyVibration());
        assertEquals(NotificationSettings.Defaults.SP_SERVER, none.get_spServer());

        NotificationSettings ns = new NotificationSettings();
        ns.set_syncFrequency(60);
        ns.set_notifyBypass(false);
        ns.set_notifyEnabled(false);
        ns.set_notifyAuto(false);
        ns.set_notifyLed(2);
        ns.set_notifyPriority(1);
        ns.set_notifyRingtone(Uri.parse("content://ring/1"));
        ns.set_notifyVibration(NotificationSettings.VibrationType.VIBRATE_3_SEC_LONG);
        ns.set_spServer("other-host");
        // The getters below must return every field set above, including the enum and the Uri.
        NotificationSettings.set(ctx, ns);

        NotificationSettings got = NotificationSettings.get(ctx);
        assertEquals(60, got.get_syncFrequency());
        assertEquals(false, got.is_notifyBypass());
        assertEquals(false, got.is_notifyEnabled());
        assertEquals(false, got.is_notifyAuto());
        assertEquals(2, got.get_notifyLed());
        assertEquals(1, got.get_notifyPriority());
        assertEquals(Uri.parse("content://ring/1"), got.get_notifyRingtone());
        assertEquals(NotificationSettings.VibrationType.VIBRATE_3_SEC_LONG, got.get_notifyVibration());
        assertEquals("other-host", got.get_spServer());
    }

    /** A long signature, so the zipped message is compressed. */
    @Test
    public void aRecordedSampleRoundTripsThroughKdbIpc() throws Exception {
        SignpadActivity a = SignpadActivityTest.startPad(15);
        SignpadActivityTest.touch(a.mSpv, MotionEvent.ACTION_DOWN, 0, 0);
        // One down and 199 moves make 200 rows, enough for c to compress the message.
        for (int i = 1; i < 200; i++) {
            SignpadActivityTest.touch(a.mSpv, MotionEvent.ACTION_MOVE, i, i * 2);
        }
        SigData sig = a.mSpv.get_currentSample();

        byte[] msg = new KXIpc(true).serialize(sig.toKxTable());
        // Byte 2 of the kdb+ message header is the compression flag, so 1 shows that zip took
        // effect.
        assertEquals(1, msg[2]);
        KdbTable back = KdbTable.fromKxTable((c.Flip) new c().deserialize(msg));

        assertArrayEquals(sig.getCols(), back.getCols());
        assertEquals(200, back.size());
        // create_time is the one Date column. The expected row swaps it for its UTC LocalDateTime
        // before comparing, matching KXIpc's conversion.
        int created = sig.getColIndex("create_time");
        for (int row = 0; row < sig.size(); row++) {
            Object[] sent = sig.getRow(row);
            sent[created] = LocalDateTime.ofInstant(((Date) sent[created]).toInstant(), ZoneOffset.UTC);
            assertEquals(Arrays.asList(sent), Arrays.asList(back.getRow(row)));
        }
        // The original sample still holds a Date, so serializing did not change it.
        assertTrue(sig.get(0, created) instanceof Date);
        // An unknown column name yields -1 rather than throwing.
        assertEquals(-1, sig.getColIndex("no_such_column"));

        // A clone has its own columns: changing it leaves the original as it was.
        KdbTable copy = back.clone();
        // Adding a row and changing x in the copy must leave back with 200 rows and its first x
        // unchanged.
        copy.addRow(back.getRow(0));
        copy.set(0, 8, 99.0);
        assertEquals(200, back.size());
        assertEquals(sig.get(0, 8), back.get(0, 8));
    }
}
