/*
 * Static file helpers used by the loaders. deleteFile removes the MediaStore row for a file and
 * then the file itself, trying several paths. listSortedFiles and listPdfFiles list directories
 * and return null when a listing fails. shareFiles hands a set of URIs to the system share
 * chooser.
 */
package mibevan.webcapture.f;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    public static void deleteFile(String fileToDelete, Context context) {
        File file = new File(fileToDelete);
        ContentResolver resolver = context.getContentResolver();

        String where = MediaStore.MediaColumns.DATA + "=?";
        String canonicalPath;
        try {
            // The canonical path resolves "." and ".." and symbolic links; if that fails, the
            // absolute path is used for the MediaStore match.
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        Uri filesUri = MediaStore.Files.getContentUri("external");
        int i = resolver.delete(filesUri, where, new String[]{canonicalPath});
        // delete returns the number of rows removed; a retry with the absolute path is made only
        // if nothing matched and the two paths differ.
        if (i == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath))
                resolver.delete(filesUri, where, new String[]{absolutePath});

        }
        // Each fallback runs only if the file is still present after the previous attempt.
        if (file.exists()) {
            file.delete();
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    // Context.deleteFile uses only the name and looks in the app's private files
                    // directory.
                    context.deleteFile(file.getName());
                }
            }
        }
    }


    public static List<File> listSortedFiles(File captureDirectory) {
        File[] files = captureDirectory.listFiles();

        if (files != null) {
            try {
                // LASTMODIFIED_REVERSE puts the most recently modified entry first; any sort
                // failure returns null.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                return Arrays.asList(files);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static List<File> listPdfFiles(File directory) {
        File[] files = directory.listFiles();
        List<File> filesList = new ArrayList<File>();

        if (files != null) {
            for (File f : files) {
                // The test is case-sensitive and looks anywhere in the path, so "a.pdf.txt" is
                // kept and "A.PDF" is skipped.
                if (!f.isHidden() && !f.isDirectory() && f.getAbsolutePath().contains(".pdf")) {
                    filesList.add(f);
                }
            }
        } else {
            // Null signals a failed listing, unlike an empty list, which means there are no
            // matching files.
            return null;
        }

        return filesList;
    }

    public static void shareFiles(List<String> paths,Context context) {
        ArrayList<Uri> Imageurilist = new ArrayList();

        for (String file : paths) {
            // Each string is parsed as given; no file scheme is added.
            Imageurilist.add(Uri.parse(file));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, Imageurilist);
        // The wildcard type lets mixed file types share one intent.
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
    }
}
