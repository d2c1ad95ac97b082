/*
 * Request body pairing a token with a user id for registerFcm.
 */
package signpass.androidsignpad.retrofit;

public class FcmRegObj {

    public FcmRegObj(String token, String user_id){
        this.token = token;
        this.user_id = user_id;
    }

    String token;

    String user_id;
}
