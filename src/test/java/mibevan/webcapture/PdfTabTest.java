package mibevan.webcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mibevan.webcapture.webview.QuickPdfFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterOutputStream;

import javax.imageio.ImageIO;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PdfTabTest {

    private MainActivity activity;
    private Fragment fragment;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void start() {
        activity = TestSupport.start();
        fragment = TestSupport.fragment(activity, QuickPdfFragment.class);
        grid = fragment.getView().findViewById(R.id.grid);
    }

    private boolean shows(String text) {
        return AppHost.texts(activity.getWindow().getDecorView()).contains(text + " ");
    }

    @Test
    public void listsBothFoldersAndMarksDownloadedPdfsAsInBuilt() throws Exception {
        TestSupport.file(TestSupport.DOWNLOADS, "manual.pdf", 100, 1_000_000);
        TestSupport.file(TestSupport.DOWNLOADS, "notes.txt", 100, 1_000_000);
        TestSupport.file(TestSupport.PDFS, "PDF01012026_010101.pdf", 3072, 2_000_000);
        start();
        assertEquals(2, grid.getCount());
        View own = grid.getAdapter().getView(0, null, grid);
        assertEquals("PDF01012026_010101.pdf", ((TextView) own.findViewById(R.id.txt_pdf_name)).getText().toString());
        assertEquals("3 ", ((TextView) own.findViewById(R.id.txt_pdf_size)).getText().toString());
        assertEquals(View.GONE, own.findViewById(R.id.img_inbuilt_info).getVisibility());
        View downloaded = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, downloaded.findViewById(R.id.img_inbuilt_info).getVisibility());

        downloaded.findViewById(R.id.img_inbuilt_info).performClick();
        TestSupport.settle();
        assertTrue(shows("This is InBuilt Pdf File."));
    }

    @Test
    public void tapOpensThePdfAndShareWithoutAViewerSaysSo() throws Exception {
        TestSupport.file(TestSupport.DOWNLOADS, "manual.pdf", 100, 1_000_000);
        start();
        TestSupport.tap(grid, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content://mibevan.webcapture.my.package.name.provider/external/Download/manual.pdf", intent.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_share).performClick();
        TestSupport.settle();
        assertEquals("Something went Wrong..!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowDeleteRemovesThePdf() throws Exception {
        File pdf = TestSupport.file(TestSupport.DOWNLOADS, "manual.pdf", 100, 1_000_000);
        start();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(pdf.exists());
        assertEquals(0, grid.getCount());
    }

    @Test
    public void selectAllThenDeleteRemovesEveryPdf() throws Exception {
        File a = TestSupport.file(TestSupport.DOWNLOADS, "a.pdf", 100, 1_000_000);
        File b = TestSupport.file(TestSupport.PDFS, "b.pdf", 100, 2_000_000);
        start();
        grid.setItemChecked(1, true);
        QuickPdfFragment.actionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        TestSupport.deleteSelected(QuickPdfFragment.actionMode);
        assertFalse(a.exists() || b.exists());
        assertEquals(0, grid.getCount());
    }

    @Test
    public void deleteTakesTheRowsSelectedThoughAPdfArrivesBeforeTheDialog() throws Exception {
        File selected = TestSupport.file(TestSupport.DOWNLOADS, "selected.pdf", 100, 2_000_000);
        start();
        grid.setItemChecked(0, true);
        File late = TestSupport.file(TestSupport.PDFS, "late.pdf", 100, 3_000_000);
        TestSupport.deleteSelected(QuickPdfFragment.actionMode);
        assertFalse(selected.exists());
        assertTrue(late.exists());
        assertEquals(1, grid.getCount());
    }

    /** The one PDF in the app's folder: one page of the given size, showing the given colour. */
    private void assertSavedPdf(int width, int height, int color) throws Exception {
        File[] saved = TestSupport.PDFS.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("PDF\\d{8}_\\d{6}\\.pdf"));
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 1 ") && pdf.contains("/MediaBox [0 0 " + width + " " + height + "]"));
        Matcher image = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(pdf);
        image.find();
        image.find();
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        try (InflaterOutputStream inflater = new InflaterOutputStream(rgb)) {
            inflater.write(bytes, image.end(), Integer.parseInt(image.group(1)));
        }
        byte[] pixels = rgb.toByteArray();
        assertEquals(width * height * 3, pixels.length);
        assertEquals(color, Color.rgb(pixels[0] & 0xff, pixels[1] & 0xff, pixels[2] & 0xff));
        assertTrue(shows("Pdf File Saved Successfully."));
    }

    @Test
    public void cameraPhotoIsSavedAsAOnePagePdf() throws Exception {
        start();
        activity.findViewById(R.id.fab_camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        TestSupport.settle();
        assertSavedPdf(40, 30, Color.RED);
    }

    @Test
    public void galleryImageIsSavedAsAOnePagePdf() throws Exception {
        start();
        activity.findViewById(R.id.fab_gallery).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        BufferedImage image = new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, 0x0000FF);
            }
        }
        File picked = new File(TestSupport.STORAGE.toFile(), "picked.png");
        ImageIO.write(image, "png", picked);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.settle();
        assertSavedPdf(50, 20, Color.BLUE);
    }

    @Test
    public void aPdfThatCannotBeWrittenIsReportedNotSaved() throws Exception {
        start();
        Files.delete(TestSupport.PDFS.toPath());
        Files.write(TestSupport.PDFS.toPath(), new byte[0]);
        activity.findViewById(R.id.fab_camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something wrong: "));
        assertFalse(shows("Pdf File Saved Successfully."));
    }
}
