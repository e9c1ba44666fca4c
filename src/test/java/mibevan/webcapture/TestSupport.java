package mibevan.webcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import mibevan.webcapture.h.UpdateKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.MediaStoreProvider;
import stubs.UpdateServer;

/** External storage, the update server and the app's start, shared by the tests. */
final class TestSupport {

    /** One folder for every test: StoragePaths keeps the first external storage it sees. */
    static final Path STORAGE = Path.of(System.getProperty("java.io.tmpdir"), "webcapture-test-storage");
    static final File CAPTURES = new File(STORAGE.toFile(), "Webview Data/Webview Capture");
    static final File PDFS = new File(STORAGE.toFile(), "Webview Data/Webview Capture PDF");
    static final File DOWNLOADS = new File(STORAGE.toFile(), "Download");
    static Path updateData;
    private static HttpServer updateServer;

    /** Empty folders, and the update server answering from an empty data file. */
    static void reset() throws IOException {
        if (Files.exists(STORAGE)) {
            try (Stream<Path> paths = Files.walk(STORAGE)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        CAPTURES.mkdirs();
        PDFS.mkdirs();
        DOWNLOADS.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (updateServer == null) {
            updateData = Files.createTempFile("apps", ".csv");
            updateServer = UpdateServer.start(0, updateData);
        }
        Files.writeString(updateData, "");
        UpdateKeys.updateUrl = "http://127.0.0.1:" + updateServer.getAddress().getPort() + "/";
    }

    static void updateServerLists(String line) throws IOException {
        Files.writeString(updateData, line + "\n", StandardCharsets.UTF_8);
    }

    static File file(File dir, String name, int size, long modified) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    /** Starts the app as a user who has granted the storage permissions. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static Fragment fragment(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A tap on a row of a list; the row's click animation runs to its end. */
    static void tap(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        Animation animation = row.getAnimation();
        animation.initialize(row.getWidth(), row.getHeight(), list.getWidth(), list.getHeight());
        for (long time = 0; !animation.hasEnded(); time += 100) {
            animation.getTransformation(time, new Transformation());
        }
        settle();
    }

    /** Delete from the selection mode's menu, confirmed in its dialog. */
    static void deleteSelected(ActionMode mode) {
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Lets background loads, requests and tasks finish and runs what they post to the main thread,
     * 2.5 s of the clock in all: past the 1.5 s empty-view check, short of a long snackbar's 2.75 s.
     */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
