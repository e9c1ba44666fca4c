/*
 * Background loader that returns every entry of the web capture directory as a FileItem, newest
 * first, using FileUtils.listSortedFiles for listing and ordering.
 */
package mibevan.webcapture.f;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CaptureLoader extends AsyncTaskLoader<List<FileItem>> {

    public CaptureLoader(Context context){
        super(context);
    }

    private static List<FileItem> loadCaptures(Context mContext){
        List<FileItem> mData=new ArrayList<>();

        List<File> listFile = FileUtils.listSortedFiles(StoragePaths.webCaptureDir);
        // Null means the directory was missing, unreadable or could not be sorted; the result is
        // then an empty list.
        if (listFile != null) {
            // An exception stops the loop, and the items added so far are still returned.
            try {
                for (int j = 0; j < listFile.size(); j++) {
                    mData.add(new FileItem(listFile.get(j).getAbsolutePath()));
                }
            } catch (Exception e) {
            }
        }

        return(mData);
    }

    @Override
    public List<FileItem> loadInBackground() {
        return(loadCaptures(getContext()));
    }
}
