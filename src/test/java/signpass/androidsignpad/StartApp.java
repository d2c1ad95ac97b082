/*
 * Finds the launcher activity from the manifest instead of naming a class, so it starts whatever
 * the manifest declares. print then walks the started window's view tree.
 */
package signpass.androidsignpad;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import endpoints.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app (README's start command, not a test): starts the stub
 * server, creates and resumes the manifest's launcher activity under Robolectric and prints the
 * text on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // getLaunchIntentForPackage resolves the activity the manifest declares as the launcher,
        // with its component set.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException at once if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launcher intent gives the activity the same intent a real start from the
        // launcher would.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("Started " + cls.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Depth first over the tree. A TextView, including an EditText, prints its text, or
            // its hint in brackets when the text is empty; other leaf views print nothing.
            System.out.println("  " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
