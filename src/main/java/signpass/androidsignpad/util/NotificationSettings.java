/*
 * Holds notification and sync preferences and moves them to and from the app's default
 * SharedPreferences. Entry gives each preference key, Defaults gives the value used when a key is
 * absent, and VibrationType names vibration patterns. set writes every field of an instance under
 * its key, while get builds a fresh instance and fills each field from the stored value or its
 * default. The vibration type is stored by enum name and the ringtone as a URI string, so renaming
 * an enum constant makes get throw on values stored under the old name.
 */
package signpass.androidsignpad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class NotificationSettings {

    public static class Entry {
        /**
         * These strings are the persisted keys; changing one leaves values already stored under
         * the old key unread.
         */
        public static final String SYNC_FREQUENCY = "sync_fequency";
        public static final String NOTIFY_BYPASS = "notify_bypass";
        public static final String NOTIFY_ENABLED = "notify_enabled";
        public static final String NOTIFY_AUTO = "notify_auto";
        public static final String NOTIFY_LED = "notify_led";
        public static final String NOTIFY_PRIORITY = "notify_priority";
        public static final String NOTIFY_RINGTONE = "notify_ringtone";
        public static final String NOTIFY_VIBRATE = "notify_vibrate";
        public static final String SP_SERVER = "sp_server";
    }

    public static class Defaults{
        public static final int SYNC_FREQUENCY = 3600;
        public static final boolean NOTIFY_BYPASS = true;
        public static final boolean NOTIFY_ENABLED = true;
        public static final boolean NOTIFY_AUTO = true;
        public static final int NOTIFY_LED = 0;
        public static final int NOTIFY_PRIORITY = 0;
        public static final String SP_SERVER = "sp-endpoints";
        /**
         * Computed once when Defaults is loaded, from the system's default notification sound URI.
         */
        public static final String NOTIFY_RINGTONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        public static final VibrationType NOTIFY_VIBRATE = VibrationType.VIBRATE_NONE;
    }

    /**
     * Each pattern is an array of durations whose sum matches the name for the first two, e.g.
     * VIBRATE_3_SEC_LONG gives 500+1000+500+1000 = 3000 and VIBRATE_3_SEC_SHORT gives 0+6×500 =
     * 3000.
     */
    public static enum VibrationType{
        VIBRATE_3_SEC_LONG( new long[]{500, 1000, 500, 1000 }),
        VIBRATE_3_SEC_SHORT(new long[]{ 0, 500, 500, 500,500, 500, 500}),
        VIBRATE_5_SEC_LONG(new long[]{ 0, 1000, 500, 1000, 500, 1000, 500, 1000}),
        VIBRATE_5_SEC_SHORT(new long[]{ 0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500 }),
        VIBRATE_10_SEC_LONG(new long[]{ 0, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000 }),
        VIBRATE_10_SEC_SHORT (new long[]{ 0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500,500,500,500,500,500,500,500}),
        /**
         * Both durations are zero, so this pattern takes no time.
         */
        VIBRATE_NONE(new long[]{ 0, 0});

        private long[] _pattern;
        VibrationType(long[] pattern_){

            _pattern = pattern_;
        }

        /**
         * Returns the constant's own array, so a caller writing into it changes the pattern for
         * every later user of that constant.
         */
        public long[] pattern(){
            return  _pattern;
        }
    }


    /**
     * Only this field is set in the constructor; the others take their Defaults in their
     * initializers, so a new instance already matches the defaults.
     */
    private int _syncFrequency;
    private boolean _notifyBypass = Defaults.NOTIFY_BYPASS;
    private boolean _notifyEnabled = Defaults.NOTIFY_ENABLED;
    private boolean _notifyAuto = Defaults.NOTIFY_AUTO;
    private int _notifyLed = Defaults.NOTIFY_LED;
    private int _notifyPriority = Defaults.NOTIFY_PRIORITY;
    /**
     * Parsed from the default string each time an instance is created.
     */
    private Uri _notifyRingtone = Uri.parse(Defaults.NOTIFY_RINGTONE);
    private VibrationType _notifyVibration = Defaults.NOTIFY_VIBRATE;
    private String _spServer = Defaults.SP_SERVER;

    public NotificationSettings(){
        this._syncFrequency = Defaults.SYNC_FREQUENCY;

    }

    /**
     * Every field is written, so ns must have a non-null ringtone and vibration type or toString
     * and name throw. apply updates the in-memory preferences at once and saves to disk in the
     * background, so a get right after sees the new values.
     */
    public static void set(Context ctx_, NotificationSettings ns ){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx_).edit();
        if(editor != null){
            editor.putInt(Entry.SYNC_FREQUENCY, ns.get_syncFrequency());
            editor.putBoolean(Entry.NOTIFY_BYPASS, ns.is_notifyBypass());
            editor.putBoolean(Entry.NOTIFY_ENABLED, ns.is_notifyEnabled());
            editor.putBoolean(Entry.NOTIFY_AUTO, ns.is_notifyAuto());
            editor.putInt(Entry.NOTIFY_LED, ns.get_notifyLed());
            editor.putInt(Entry.NOTIFY_PRIORITY, ns.get_notifyPriority());
            editor.putString(Entry.NOTIFY_RINGTONE, ns.get_notifyRingtone().toString());
            editor.putString(Entry.NOTIFY_VIBRATE, ns.get_notifyVibration().name());
            editor.putString(Entry.SP_SERVER, ns.get_spServer());
            editor.apply();
        }
    }
    /**
     * Each field is read on its own from the default preferences, and a missing key falls back to
     * its Defaults value, e.g. on first use the result has sync frequency 3600 and VIBRATE_NONE.
     */
    public static NotificationSettings get(Context ctx_){

        NotificationSettings ns = new NotificationSettings();
        ns.set_syncFrequency(PreferenceManager.getDefaultSharedPreferences(ctx_).getInt(Entry.SYNC_FREQUENCY, Defaults.SYNC_FREQUENCY));
        ns.set_notifyBypass(PreferenceManager.getDefaultSharedPreferences(ctx_).getBoolean(Entry.NOTIFY_BYPASS, Defaults.NOTIFY_BYPASS));
        ns.set_notifyAuto(PreferenceManager.getDefaultSharedPreferences(ctx_).getBoolean(Entry.NOTIFY_AUTO, Defaults.NOTIFY_AUTO));
        ns.set_notifyEnabled(PreferenceManager.getDefaultSharedPreferences(ctx_).getBoolean(Entry.NOTIFY_ENABLED, Defaults.NOTIFY_ENABLED));
        ns.set_notifyPriority(PreferenceManager.getDefaultSharedPreferences(ctx_).getInt(Entry.NOTIFY_PRIORITY,Defaults.NOTIFY_PRIORITY));
        ns.set_notifyLed(PreferenceManager.getDefaultSharedPreferences(ctx_).getInt(Entry.NOTIFY_LED,Defaults.NOTIFY_LED));
        // The system default URI is used only when the stored string is empty; a missing key
        // yields Defaults.NOTIFY_RINGTONE through getString instead.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String s = PreferenceManager.getDefaultSharedPreferences(ctx_).getString(Entry.NOTIFY_RINGTONE,Defaults.NOTIFY_RINGTONE);
        if (!s.isEmpty()) {
            uri = Uri.parse(s);
        }
        ns.set_notifyRingtone(uri);
        // valueOf throws IllegalArgumentException when the stored name matches no VibrationType
        // constant.
        VibrationType vt = VibrationType.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx_).getString(Entry.NOTIFY_VIBRATE,Defaults.NOTIFY_VIBRATE.name()));
        ns.set_notifyVibration(vt);
        ns.set_spServer(PreferenceManager.getDefaultSharedPreferences(ctx_).getString(Entry.SP_SERVER,Defaults.SP_SERVER));
        return ns;
    }

    public boolean is_notifyAuto() {
        return _notifyAuto;
    }

    public void set_notifyAuto(boolean _notifyAuto) {
        this._notifyAuto = _notifyAuto;
    }

    public boolean is_notifyBypass() {
        return _notifyBypass;
    }

    public void set_notifyBypass(boolean _notifyBypass) {
        this._notifyBypass = _notifyBypass;
    }

    public boolean is_notifyEnabled() {
        return _notifyEnabled;
    }

    public void set_notifyEnabled(boolean _notifyEnabled) {
        this._notifyEnabled = _notifyEnabled;
    }

    public int get_notifyLed() {
        return _notifyLed;
    }

    public void set_notifyLed(int _notifyLed) {
        this._notifyLed = _notifyLed;
    }

    public int get_notifyPriority() {
        return _notifyPriority;
    }

    public void set_notifyPriority(int _notifyPriority) {
        this._notifyPriority = _notifyPriority;
    }

    public Uri get_notifyRingtone() {
        return _notifyRingtone;
    }

    /**
     * A null value here makes set throw when it converts the ringtone to a string.
     */
    public void set_notifyRingtone(Uri _notifyRingtone) {
        this._notifyRingtone = _notifyRingtone;
    }

    public VibrationType get_notifyVibration() {
        return _notifyVibration;
    }

    /**
     * A null value here makes set throw when it reads the constant's name.
     */
    public void set_notifyVibration(VibrationType _notifyVibration) {
        this._notifyVibration = _notifyVibration;
    }

    public int get_syncFrequency() {
        return _syncFrequency;
    }

    public void set_syncFrequency(int _syncFrequency) {
        this._syncFrequency = _syncFrequency;
    }

    public String get_spServer() {
        return _spServer;
    }

    /**
     * A null value makes set's putString remove the key, so a later get returns
     * Defaults.SP_SERVER.
     */
    public void set_spServer(String spServer_) {
        this._spServer = spServer_;
    }
}
