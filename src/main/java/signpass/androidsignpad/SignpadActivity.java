/*
 * Collects a target number of signatures one at a time from a SignPadView and uploads them
 * together. onCreate reads the user id, name, UUID, target count and source from the "app"
 * preferences, sets up the pad and a Retrofit client, and wires Clear and Submit. Each Submit
 * validates the pad's table, appends it to mSamples, shows a review dialog after the 5th, 10th and
 * 15th, and gives the pad a fresh table; at the target, submitSigs uploads all and opens
 * FinishActivity on success. Back offers a start-over that deletes the user on a second server and
 * returns to login.
 */
package signpass.androidsignpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import signpass.androidsignpad.retrofit.DataToPost;
import signpass.androidsignpad.retrofit.EndpointInterface;

public class SignpadActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 101;
    private static final String LOGTAG = SignpadActivity.class.getName();

    private Button mSubmitButton;
    TextView mSigCounter;
    /**
     * Accepted samples in order; submitSigs sends them as a whole and the review dialog draws
     * them.
     */
    ArrayList<SigData> mSamples;
    SignPadView mSpv;
    /**
     * Target count from preferences; it is 0 when unset, and then Submit stores nothing.
     */
    int mNumOfsigsToTake;
    /**
     * Number of accepted samples; it is also the suffix of each new sample id.
     */
    int mSamplesTook;
    String mUserId;
    String mUserName;
    Gson mGson;
    Activity mActivity;
    Retrofit mRetrofitKDB;
    Retrofit mRetrofitTurk;
    SharedPreferences mSharedPreferences;
    String mSigUUID;
    String mSrc;
    private TextView mTextHand;
    private ImageView mImgHand;
    /**
     * Most recent review dialog; nextSampleOrSubmit checks it so the upload is deferred while a
     * review is open.
     */
    private AlertDialog mPopUp;

    /**
     * Opens the system screen where the user lets this package draw over other apps; the outcome
     * comes back to onActivityResult under REQUEST_CODE.
     */
    public void checkDrawOverlayPermission() {
        // request permission to draw over other apps
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is matched; the result code and data are not examined.
        if (requestCode == REQUEST_CODE) {
            Log.i(LOGTAG, "permission granted.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = getSharedPreferences("app", MODE_PRIVATE);
        //Log the Firebase token for debugging.
        Log.i(LOGTAG, "" + FirebaseInstanceId.getInstance().getToken());

        // Missing keys give null strings and a target of 0; a null UUID produces sample ids such
        // as "null-0".
        mSigUUID = mSharedPreferences.getString(sharedStrings.UUID, null);
        mUserId = mSharedPreferences.getString(sharedStrings.USER_ID, null);
        mUserName = mSharedPreferences.getString(sharedStrings.USER_NAME, null);
        mNumOfsigsToTake = mSharedPreferences.getInt(sharedStrings.NUM_OF_SIGS, 0);
        mSrc = mSharedPreferences.getString(sharedStrings.SRC, null);

        // Keeps the screen on and lets the activity wake the device and show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_signpad);
        mSpv = findViewById(R.id.sign_pad_view);
        mTextHand = findViewById(R.id.textHand);
        mImgHand = findViewById(R.id.imgHand);
        // The user, device and token columns are fixed strings here; the sample type is the stored
        // source plus "-ANDROID", which setBotSrc can later replace.
        mSpv.init(this, "tester", "tester", "tester", mSrc + "-ANDROID", mTextHand, mImgHand);
        // Registered on the default preferences file, which is a different file from the "app"
        // preferences read above, so only default-preference edits make the pad reload.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mSpv);

        mSamples = new ArrayList<>();
        mSamplesTook = 0;

        mSigCounter = findViewById(R.id.signpad_text);

        mActivity = this;
        // Lenient Gson is shared by the request converter and by submitSigs, which serialises the
        // payload itself.
        mGson = new GsonBuilder().setLenient().create();
        //setup retrofit
        mRetrofitKDB = new Retrofit.Builder()
                .baseUrl(sharedStrings.BASE_URL_KDB)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();

        Button clearBtn = findViewById(R.id.button_signpad_clear);
        clearBtn.setSoundEffectsEnabled(false);
        clearBtn.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "onClearClick");
                // Discards the strokes by giving the pad an empty table under the same id, redraws
                // it and shows the hints again; mSamples and the counter are untouched.
                mSpv.set_currentSample(new SigData(), mSigUUID + "-" + mSamplesTook);
                mSpv.invalidate();
                mTextHand.setVisibility(View.VISIBLE);
                mImgHand.setVisibility(View.VISIBLE);
            }

        });

        mSubmitButton = findViewById(R.id.button_signpad_submit);

        mSubmitButton.setSoundEffectsEnabled(false);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "onSubmitClick");
                checkAddCurSample();
            }

        });
        // The counter starts at the block view of the whole target, and the pad gets a first empty
        // table whose id ends in "-0".
        setCounter(mNumOfsigsToTake);
        mSpv.set_currentSample(new SigData(), mSigUUID + "-" + mSamplesTook);
    }

    //UI
    private void setCounter(int sigsLeft) {
        // Shows progress in blocks of five, with a remainder of 0 counted as a full block. For a
        // target of 15 with 12 left: 12 % 5 = 2 and 15 % 5 = 0, which becomes 5, so the text
        // starts "2/5"; with 10 left it starts "5/5".
        int leftInBlock = sigsLeft % 5 > 0 ? sigsLeft % 5 : 5;
        int blockSize = mNumOfsigsToTake % 5 > 0 ? mNumOfsigsToTake % 5 : 5;
        mSigCounter.setText(leftInBlock + "/" + blockSize + " " + getResources().getString(R.string.sig_left_num));
    }

    //Server logic
    private void checkAddCurSample() {
        SigData sample = mSpv.get_currentSample();
        // A target of 0 means the preferences held no count; the sample is neither checked nor
        // stored.
        if (mNumOfsigsToTake == 0) {
            Log.i(LOGTAG, "didn't receive link data.");
        } else {
            if (validateSample(sample)) {
                // The pad's table is stored by reference; nextSampleOrSubmit then hands the pad a
                // new one, so later touches leave this one alone.
                mSamples.add(sample);
                // The review opens before nextSampleOrSubmit runs, so when the 15th sample is also
                // the last, the open dialog defers the upload to its Continue button.
                if (mSamples.size() == 5 || mSamples.size() == 10 || mSamples.size() == 15) {
                    showPopUp();
                }
                nextSampleOrSubmit();
            }
        }
    }


    //UI
    private void showPopUp() {
        //show pop-up
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot close it; only Continue does.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        mPopUp = dialog;
        //inflate custom alert window from xml
        View dialogLayout = getLayoutInflater().inflate(R.layout.pop_up, null);
        dialog.setView(dialogLayout);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //insert signatures to the view
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {
                //add signatures
                StaticSignPadView sSpView = dialog.findViewById(R.id.pop_up_static_pad);
                // Views inside the dialog are looked up in the show listener, once its content
                // exists. Every sample so far is drawn, not only the latest block.
                sSpView.set_currentSample(mSamples);
                sSpView.invalidate();
                TextView txtDialog = dialog.findViewById(R.id.txt_pop_up);
                if (mSamples.size() == 5) {
                    txtDialog.setText(getResources().getString(R.string.first_step));
                } else if (mSamples.size() == 10) {
                    txtDialog.setText(getResources().getString(R.string.scnd_step));
                } else if (mSamples.size() == 15) {
                    txtDialog.setText(getResources().getString(R.string.thrd_step));
                }
                final ProgressBar prbar = dialog.findViewById(R.id.progress_bar);
                final Button contBut = dialog.findViewById(R.id.popup_continue);
                contBut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setCounter(mNumOfsigsToTake);
                        // The last block's review was up when its last sample came in; send now.
                        if (mSamplesTook == mNumOfsigsToTake) {
                            submitSigs();
                        }
                    }

                });
                // Continue stays hidden for 2.5 seconds while the progress bar shows, then the
                // runnable swaps them; the Handler posts to the looper of the thread that created
                // it, here the main thread.
                contBut.setVisibility(View.GONE);
                //do a loading screen for 2.5 seconds
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        prbar.setVisibility(View.GONE);
                        contBut.setVisibility(View.VISIBLE);
                    }
                };
                handler.postDelayed(runnable, 2500);
            }

        });
        dialog.show();
    }

    private void nextSampleOrSubmit() {
        mSpv.invalidate();
        // Pre-increment: the count includes the sample just accepted. Submitting happens when it
        // reaches the target, or when a review shown for that sample is continued.
        if (++mSamplesTook == mNumOfsigsToTake && (mPopUp == null || !mPopUp.isShowing())) {
            submitSigs();
        }
        // The new table's id uses the updated count: after the first accepted sample it is the
        // UUID followed by "-1".
        mSpv.set_currentSample(new SigData(), mSigUUID + "-" + mSamplesTook);
        // Example: with a target of 15, after the 6th sample 9 are left, shown as "4/5".
        setCounter(mNumOfsigsToTake - mSamplesTook);
    }


    private void submitSigs() {
        // Hiding Submit stops more samples being added while the upload runs or is retried.
        mSubmitButton.setVisibility(View.GONE);
        //post them to the server
        EndpointInterface apiService = mRetrofitKDB.create(EndpointInterface.class);
        // All accepted samples go in one payload with the stored user id, UUID and name, turned
        // into a JSON string by mGson before the call.
        DataToPost data = new DataToPost(mSamples, mUserId, mSigUUID, mUserName);
        Call<String> call = apiService.saveSigs(mGson.toJson(data));
        call.enqueue(new retrofit2.Callback<String>() {
            // Retrofit on Android runs these callbacks on the main thread, so they can touch views
            // and start activities.
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(LOGTAG, response.toString());
                // Retrofit calls onResponse for any HTTP reply, error statuses included; those
                // are handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Records in the app preferences that the first step is done, then replaces this
                // activity with FinishActivity.
                mSharedPreferences.edit().putBoolean(sharedStrings.FIRST_STEP_DONE, true).apply();
                Intent intent = new Intent(SignpadActivity.this, FinishActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Each failure opens a new dialog; Retry resends the same mSamples, and the Submit
                // button stays hidden.
                Log.e(LOGTAG, t.toString());
                // The samples are kept, so the user can send them again.
                new AlertDialog.Builder(SignpadActivity.this)
                        .setMessage(getResources().getString(R.string.upload_failed))
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitSigs();
                            }
                        }).show();
            }
        });
    }

    /**
     * A sample is valid when the first list of its table is non-empty. For an empty one the dialog
     * is shown and false is returned at once, without waiting for Close; from a click on the UI
     * thread, runOnUiThread runs the dialog code immediately.
     */
    private boolean validateSample(SigData sample) {
        boolean res = false;

        if (sample.getTable().get(0).isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignpadActivity.this);
                    builder.setTitle(getResources().getString(R.string.signpad))
                            .setMessage(getResources().getString(R.string.signpad_empty))
                            .setCancelable(false)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            });
        } else {
            res = true;
        }
        Log.i(LOGTAG, "validateSample: " + res);
        return res;
    }

    /**
     * Codes 1, 3 and 10 set the pad's source; any other value leaves it unchanged. Only rows
     * recorded afterwards carry the new source.
     */
    public void setBotSrc(int botSrc) {
        switch (botSrc) {
            case 1: {
                mSpv.setSource("BOT_SINGLE");
                break;
            }
            case 3: {
                mSpv.setSource("BOT_TRIPLE");
                break;
            }
            case 10: {
                mSpv.setSource("BOT_REGISTER");
            }
        }
    }

    /**
     * super is not called, so Back never closes the activity by itself; leaving goes through this
     * confirmation and the server delete.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your progress will be erased and you will need to start from the beginning. Would you like to proceed?")
                .setNegativeButton("No, keep going", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Start over", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteUserFromAzureAndGoToLoginActivity();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteUserFromAzureAndGoToLoginActivity() {
        //setup retrofit
        mRetrofitTurk = new Retrofit.Builder()
                .baseUrl(sharedStrings.BASE_URL_TURK)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
        // A new client for the second base URL is built on each call and shares mGson with the
        // first.
        EndpointInterface apiService = mRetrofitTurk.create(EndpointInterface.class);
        Call<String> call = apiService.deleteUser(mUserId);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(LOGTAG, response.toString());
                // onResponse runs for any HTTP reply, so the stored identity is cleared and login
                // opened even on an error status. putString with null removes the key, and commit
                // writes synchronously before the next screen starts.
                SharedPreferences.Editor sharedPrefEditor = mSharedPreferences.edit();
                sharedPrefEditor.putString(sharedStrings.TURK_PASS, null);
                sharedPrefEditor.putInt(sharedStrings.NUM_OF_SIGS, 0);
                sharedPrefEditor.putString(sharedStrings.UUID, null);
                sharedPrefEditor.putString(sharedStrings.USER_ID, null);
                sharedPrefEditor.putString(sharedStrings.USER_NAME, null);
                sharedPrefEditor.commit();

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On a network failure the error is only logged; the user stays on this screen
                // with the collected samples intact.
                Log.e(LOGTAG, t.toString());
            }
        });
    }

}
