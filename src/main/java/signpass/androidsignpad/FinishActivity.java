/*
 * Shows the final screen. It reads the password that LoginActivity stored under TURK_PASS in the
 * private "app" preferences and puts it in finish_password, or shows empty text when no password
 * is stored.
 */
package signpass.androidsignpad;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Last screen: thanks the user and shows the password (the code the user hands in).
 */
public class FinishActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        TextView passwordText = findViewById(R.id.finish_password);
        passwordText.setText(getSharedPreferences("app", MODE_PRIVATE).getString(sharedStrings.TURK_PASS, ""));
    }
}
