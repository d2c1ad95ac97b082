/*
 * Keeps the keys shared by every class that reads or writes the "app" preferences, plus the base
 * URLs of the Turk and KDB servers, which differ only in port.
 */
package signpass.androidsignpad;

/**
 * Keys of the "app" SharedPreferences and the base URLs of the servers the app talks to.
 * sp-endpoints is NotificationSettings' default SP_SERVER.
 */
public class sharedStrings {
    public static final String UUID = "uuid";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String NUM_OF_SIGS = "num_of_sigs";
    public static final String SRC = "src";
    public static final String FIRST_STEP_DONE = "first_step_done";
    public static final String TURK_PASS = "turk_pass";

    public static final String BASE_URL_TURK = "http://sp-endpoints:5000/";
    public static final String BASE_URL_KDB = "http://sp-endpoints:5001/";
}
