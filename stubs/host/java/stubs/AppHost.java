/*
 * The app's host here: Robolectric stands in for an Android device. Run as a JUnit class, it
 * starts MainActivity as the launcher does, over the external storage folder given as -Dstorage,
 * with UpdateKeys.updateUrl pointed at -Dupdate.url, and prints what each tab lists and the text
 * of a dialog that opened. See the README for the command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mibevan.webcapture.MainActivity;
import mibevan.webcapture.R;
import mibevan.webcapture.h.UpdateKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        if (System.getProperty("storage") != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        }
        if (System.getProperty("update.url") != null) {
            UpdateKeys.updateUrl = System.getProperty("update.url");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() == null) {
                continue;
            }
            GridView grid = fragment.getView().findViewById(R.id.grid);
            System.out.println("== " + fragment.getClass().getSimpleName() + ": " + grid.getCount() + " file(s)");
            for (int i = 0; i < grid.getCount(); i++) {
                System.out.println("  " + texts(grid.getAdapter().getView(i, null, grid)).trim());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + texts(dialog.getWindow().getDecorView()).trim());
        }
    }

    /** The texts a view shows, in order, each followed by a space. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
