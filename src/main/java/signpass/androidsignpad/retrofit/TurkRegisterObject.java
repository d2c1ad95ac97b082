/*
 * Reply to getPassword, with public fields for user id, password, signature count, signature UUID
 * and error so callers read them directly.
 */
package signpass.androidsignpad.retrofit;

public class TurkRegisterObject {



   public String user_id;
   public String password;
   public int num_of_sigs;
   public String sigUUID;
   public String error;


   public TurkRegisterObject(String user_id, String password, int num_of_sigs, String sigUUID, String error){

       this.user_id = user_id;
       this.password = password;
       this.sigUUID = sigUUID;
       this.num_of_sigs = num_of_sigs;
       this.error = error;
   }
}
