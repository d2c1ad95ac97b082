/*
 * Request body pairing a token with a user id for turkUpd.
 */
package signpass.androidsignpad.retrofit;

public class TurkUpdObj {

    public TurkUpdObj(String token, String user_id){
        this.token = token;
        this.user_id = user_id;
    }

    String token;

    String user_id;
}
