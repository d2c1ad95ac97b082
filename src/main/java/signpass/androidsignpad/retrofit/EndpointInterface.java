/*
 * Declares the Retrofit HTTP calls the app makes. Token registration and update send a JSON-style
 * body object, user deletion and sample upload send form fields, and user registration sends query
 * parameters and maps the reply onto TurkRegisterObject.
 */
package signpass.androidsignpad.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EndpointInterface {


    @POST("/register_fcm")
    Call<String>  registerFcm(@Body FcmRegObj regObj);

    @POST("/update_FCM_token")
    Call<String>  turkUpd(@Body TurkUpdObj regObj);

    @FormUrlEncoded
    @POST("/delete_user")
    Call<String> deleteUser(@Field("user_id") String user_id);

    @GET("/register_user")
    Call<TurkRegisterObject>  getPassword(@Query("token") String tokenID,
                                          @Query("user_id") String user_id,
                                          @Query("os_version") String os_version, @Query("device_type") String device_type);

    /**
     * All samples travel in one form field as a single string.
     */
    @FormUrlEncoded
    @POST("/process_samples")
    Call<String>  saveSigs(@Field("payload") String payload);



}
