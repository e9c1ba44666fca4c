/*
 * Background loader that merges every entry of the PDF capture directory with the .pdf files found
 * in Download and returns them newest first as FileItems. The capture entries come from
 * listSortedFiles and are not filtered by extension; the Download entries are filtered by
 * listPdfFiles.
 */
package mibevan.webcapture.f;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfLoader extends AsyncTaskLoader<List<FileItem>> {

    public PdfLoader(Context context){
        super(context);
    }

    private static List<FileItem> loadPdfs(Context mContext){
        List<FileItem> pdfFiles=new ArrayList<>();

        List<File> webCapturePdfFiles = FileUtils.listSortedFiles(StoragePaths.webCapturePdfDir);
        List<File> downloadFiles = FileUtils.listPdfFiles(StoragePaths.downloadDir);

        // If either listing returned null, the result is empty even when the other has files; with
        // Download missing and three captures present, nothing is returned.
        if (webCapturePdfFiles != null && downloadFiles != null) {

            // Sized to hold both lists; for example, 2 downloads and 3 captures fill indexes 0–1
            // and 2–4.
            File[] files = new File[webCapturePdfFiles.size() + downloadFiles.size()];

            // Downloaded PDFs first, then the app's own PDF captures
            for (int i = 0; i < files.length; i++){
                if (i < downloadFiles.size()){
                    files[i] = downloadFiles.get(i);
                }else{
                    files[i] = webCapturePdfFiles.get(i - downloadFiles.size());
                }
            }

            // The sort replaces the concatenation order, so a capture modified later than a
            // download comes first.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int i = 0; i < files.length;i++) {
                pdfFiles.add(new FileItem(files[i].getAbsolutePath()));
            }
        }

        return(pdfFiles);
    }

    @Override
    public List<FileItem> loadInBackground() {
        return(loadPdfs(getContext()));
    }
}
