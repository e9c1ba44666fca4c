package mibevan.webcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mibevan.webcapture.webview.ImagesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTabTest {

    private MainActivity activity;
    private Fragment fragment;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void start() {
        activity = TestSupport.start();
        fragment = TestSupport.fragment(activity, ImagesFragment.class);
        grid = fragment.getView().findViewById(R.id.grid);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsCapturesNewestFirstWithNameAndSize() throws Exception {
        TestSupport.file(TestSupport.CAPTURES, "old.png", 2048, 1_000_000);
        TestSupport.file(TestSupport.CAPTURES, "new.png", 1572864, 2_000_000);
        start();
        assertEquals(2, grid.getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("new.png", text(first, R.id.txt_img_name));
        assertEquals("1.5 ", text(first, R.id.txt_img_size));
        assertEquals("MB", text(first, R.id.txt_img_size_type));
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("old.png", text(second, R.id.txt_img_name));
        assertEquals("2 ", text(second, R.id.txt_img_size));
        assertEquals("KB", text(second, R.id.txt_img_size_type));
    }

    @Test
    public void emptyViewUntilTheReloadBroadcastFindsANewCapture() throws Exception {
        start();
        View empty = fragment.getView().findViewById(R.id.hide_nofile);
        assertEquals(View.VISIBLE, empty.getVisibility());

        TestSupport.file(TestSupport.CAPTURES, "late.png", 100, 1_000_000);
        activity.sendBroadcast(new Intent("mibevan.webcapture.USER_ACTION_Reload_Images"));
        TestSupport.settle();
        assertEquals(1, grid.getCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void tapOpensTheCaptureThroughTheFileProvider() throws Exception {
        TestSupport.file(TestSupport.CAPTURES, "a.png", 100, 1_000_000);
        start();
        TestSupport.tap(grid, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("mibevan.webcapture.my.package.name.provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/a.png"));
    }

    @Test
    public void rowShareSendsTheCaptureAndRowDeleteRemovesIt() throws Exception {
        File kept = TestSupport.file(TestSupport.CAPTURES, "kept.png", 100, 1_000_000);
        File gone = TestSupport.file(TestSupport.CAPTURES, "gone.png", 100, 2_000_000);
        start();
        View row = grid.getAdapter().getView(0, null, grid);

        row.findViewById(R.id.img_share).performClick();
        TestSupport.settle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://mibevan.webcapture.my.package.name.provider/"));

        row.findViewById(R.id.img_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertEquals(1, grid.getCount());
        assertEquals("File Deleted Successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllAfterLongPressOnTheLastSharesEveryCapture() throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            paths.add(TestSupport.file(TestSupport.CAPTURES, i + ".png", 100, 1_000_000 * (i + 1)).getPath());
        }
        start();
        grid.setItemChecked(2, true);
        TestSupport.settle();
        assertEquals(ContextCompat.getColor(activity, R.color.actionbarcolor), ((ColorDrawable) MainActivity.tabLayout.getBackground()).getColor());
        ImagesFragment.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("3", ImagesFragment.actionMode.getTitle().toString());
        ImagesFragment.actionMode.getMenu().performIdentifierAction(R.id.share, 0);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(uri.toString());
        }
        assertTrue(shared.containsAll(paths) && shared.size() == 3);
    }

    @Test
    public void selectAllThenDeleteRemovesEveryCapture() throws Exception {
        File a = TestSupport.file(TestSupport.CAPTURES, "a.png", 100, 1_000_000);
        File b = TestSupport.file(TestSupport.CAPTURES, "b.png", 100, 2_000_000);
        start();
        grid.setItemChecked(1, true);
        ImagesFragment.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        TestSupport.deleteSelected(ImagesFragment.actionMode);
        assertFalse(a.exists() || b.exists());
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.hide_nofile).getVisibility());
    }

    @Test
    public void deleteTakesTheRowsSelectedThoughACaptureArrivesBeforeTheDialog() throws Exception {
        File selected = TestSupport.file(TestSupport.CAPTURES, "selected.png", 100, 2_000_000);
        File other = TestSupport.file(TestSupport.CAPTURES, "other.png", 100, 1_000_000);
        start();
        grid.setItemChecked(0, true);
        File late = TestSupport.file(TestSupport.CAPTURES, "late.png", 100, 3_000_000);
        TestSupport.deleteSelected(ImagesFragment.actionMode);
        assertFalse(selected.exists());
        assertTrue(late.exists() && other.exists());
        assertEquals(2, grid.getCount());
    }

    @Test
    public void aRebuiltViewLeavesOneReloadReceiver() {
        start();
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        long receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("mibevan.webcapture.USER_ACTION_Reload_Images")).count();
        assertEquals(1, receivers);
    }
}
