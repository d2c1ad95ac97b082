/*
 * Gates the app on registration. A stored user id sends the user straight to SignpadActivity;
 * otherwise the login form takes a typed name. On click, register sends that name through Retrofit
 * to the Turk server, together with the Firebase token, the Android release and the device model.
 * A reply without error is written to the "app" preferences, where SignpadActivity and
 * FinishActivity read it, and then the pad opens. A refusal or a network failure only shows a
 * toast and leaves the form up, so the user can try again.
 */
package signpass.androidsignpad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import signpass.androidsignpad.retrofit.EndpointInterface;
import signpass.androidsignpad.retrofit.TurkRegisterObject;

/**
 * The app's start: registers the typed id on the Turk server, then opens the signing pad.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String LOGTAG = LoginActivity.class.getName();

    SharedPreferences mSharedPreferences;
    EditText mUserIdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FinishActivity and the pad read this same private "app" file, and USER_ID is the only
        // key checked here to decide that a user is registered.
        mSharedPreferences = getSharedPreferences("app", MODE_PRIVATE);
        // A registered user goes straight to the pad.
        if (mSharedPreferences.getString(sharedStrings.USER_ID, null) != null) {
            openSignpad();
            return;
        }
        setContentView(R.layout.activity_login);
        mUserIdText = findViewById(R.id.login_user_id);
        Button loginBtn = findViewById(R.id.login_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "onLoginClick");
                // Trimming means " reg-1 " registers as "reg-1", and an all-blank entry becomes
                // empty, which register refuses before any network call.
                register(mUserIdText.getText().toString().trim());
            }
        });
    }

    private void register(final String userName) {
        if (userName.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // A new Retrofit client is built on every click. The lenient Gson parser accepts replies
        // that strict JSON parsing would reject.
        Retrofit retrofitTurk = new Retrofit.Builder()
                .baseUrl(sharedStrings.BASE_URL_TURK)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
        EndpointInterface apiService = retrofitTurk.create(EndpointInterface.class);
        // The call runs asynchronously, and Retrofit on Android delivers its callbacks on the main
        // thread, so they may show toasts and start activities.
        Call<TurkRegisterObject> call = apiService.getPassword(FirebaseInstanceId.getInstance().getToken(),
                userName, Build.VERSION.RELEASE, Build.MODEL);
        call.enqueue(new retrofit2.Callback<TurkRegisterObject>() {
            @Override
            public void onResponse(Call<TurkRegisterObject> call, Response<TurkRegisterObject> response) {
                Log.i(LOGTAG, response.toString());
                TurkRegisterObject reply = response.body();
                // A null body covers HTTP error statuses; the toast then shows the response's own
                // description. Otherwise it shows the server's error text, such as the "already
                // registered" refusal the tests expect.
                if (reply == null || reply.error != null) {
                    Toast.makeText(LoginActivity.this, reply == null ? response.toString() : reply.error,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // commit writes synchronously, so every value is in place before openSignpad
                // starts the activity that reads them. USER_NAME keeps the trimmed typed name,
                // while USER_ID takes whatever the server returned.
                mSharedPreferences.edit()
                        .putString(sharedStrings.USER_ID, reply.user_id)
                        .putString(sharedStrings.TURK_PASS, reply.password)
                        .putInt(sharedStrings.NUM_OF_SIGS, reply.num_of_sigs)
                        .putString(sharedStrings.UUID, reply.sigUUID)
                        .putString(sharedStrings.USER_NAME, userName)
                        .putString(sharedStrings.SRC, "TURK")
                        .commit();
                openSignpad();
            }

            @Override
            public void onFailure(Call<TurkRegisterObject> call, Throwable t) {
                // Nothing is written to the preferences on failure, so the stored state stays
                // unregistered and another click retries from scratch.
                Log.e(LOGTAG, t.toString());
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * finish takes the login screen off the back stack, so Back from the pad does not return to
     * it.
     */
    private void openSignpad() {
        startActivity(new Intent(this, SignpadActivity.class));
        finish();
    }
}
