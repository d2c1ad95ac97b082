/*
 * Builds the body of a samples upload: each SigData is turned into its table form and serialized
 * by a KXIpc into one byte array in samples, and the user, signature and device fields are filled
 * alongside.
 */
package signpass.androidsignpad.retrofit;

import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

import signpass.androidsignpad.SigData;
import signpass.androidsignpad.util.KXIpc;

public class DataToPost {

    String device_name;

    String device_id;

    int mobile_os;

    long gps_long;

    long gps_lat;

    ArrayList<byte[]> samples;

    String sig_uuid;

    String user_id;

    String user_name;

    public DataToPost(ArrayList<SigData> sigs, String userId, String sigUUID, String userName){

        this.user_name  = userName;
        this.samples = new ArrayList<byte[]>();
        // An IOException stops the loop and is only printed, so samples keeps the arrays
        // serialized before the failure and the object is still built.
        try {
            KXIpc _ipc = new KXIpc(true);
            for (SigData sig :sigs
                 ) {

                byte[] serSig = _ipc.serialize(sig.toKxTable());
                samples.add(serSig);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.user_id =  userId;
        this.sig_uuid = sigUUID;
        this.device_name =  Build.MODEL;
        this.mobile_os =  Build.VERSION.SDK_INT;
        this.gps_lat = 0;
        this.device_id = "1234";
        this.gps_long = 0;
    }


}
