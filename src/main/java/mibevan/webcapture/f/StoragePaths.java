/*
 * Fixed directories on primary external storage: two capture folders under "Webview Data" and the
 * shared Download folder, resolved once when the class loads.
 */
package mibevan.webcapture.f;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static final File webCaptureDir = new File(Environment.getExternalStorageDirectory() + "/Webview Data/Webview Capture");
    public static final File webCapturePdfDir = new File(Environment.getExternalStorageDirectory() + "/Webview Data/Webview Capture PDF");

    /**
     * Scanned by PdfLoader for PDF files alongside the app's own captures.
     */
    public static final File downloadDir = new File(Environment.getExternalStorageDirectory() + "/Download");

}
