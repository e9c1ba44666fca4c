/*
 * Shows PDF files as a two-column grid of cards with the file name, a size split into number and
 * unit, and info, open and delete buttons. The list passed in is read directly, with getCount,
 * getItem and remove overridden instead of using ArrayAdapter's own storage, and a selection of
 * positions is kept in a SparseBooleanArray changed by toggleSelection, selectAll and
 * clearSelection. The info button appears only for files outside the capture folder and shows a
 * snackbar calling the file built in. The share button opens the PDF in a viewer, and deleting
 * removes the file from disk and the list, tells the media scanner and calls
 * QuickPdfFragment.refreshLoader.
 */
package mibevan.webcapture.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import mibevan.webcapture.R;
import mibevan.webcapture.ScreenUtils;
import mibevan.webcapture.f.FileItem;
import mibevan.webcapture.webview.QuickPdfFragment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class PdfListAdapter extends ArrayAdapter<FileItem> {

    private int layoutResId;
    private List<FileItem> files;
    /**
     * Holds only selected positions; unselecting deletes the key, so size() counts the selection.
     */
    private SparseBooleanArray selectedItems;
    private Context context;
    /**
     * Reassigned on every getView call to the row being bound, so it only ever refers to the
     * current call's row.
     */
    private View rowview;

    public PdfListAdapter(Context context, int layoutResId, List<FileItem> objects) {
        super(context, layoutResId);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        // The list is kept by reference, so removals made here also change the caller's list.
        this.files = objects;
    }

    /**
     * Scales by powers of 1024 and labels the unit, e.g. 3355443 / 1048576 rounds to 3.2, giving
     * "3.2 MB"; values under 1024, negatives included, are shown in bytes.
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return this.formatNumber(size) + " B";
        }
        if (size >= 1024 && size < 1048576L) {
            double value = (double) size;
            double unit = (double) 1024L;
            return this.formatNumber(value / unit) + " KB";
        } else if (size >= 1048576L && size < 1073741824L) {
            double value = (double) size;
            double unit = (double) 1048576L;
            return this.formatNumber(value / unit) + " MB";
        } else if (size >= 1073741824L && size < 1099511627776L) {
            double value = (double) size;
            double unit = (double) 1073741824L;
            return this.formatNumber(value / unit) + " GB";
        } else if (size >= 1099511627776L && size < 1125899906842624L) {
            double value = (double) size;
            double unit = (double) 1099511627776L;
            return this.formatNumber(value / unit) + " TB";
        } else if (size >= 1125899906842624L && size < 1152921504606846976L) {
            double value = (double) size;
            double unit = (double) 1125899906842624L;
            return this.formatNumber(value / unit) + " PB";
        } else if (size < 1152921504606846976L) {
            return "???";
        } else {
            double value = (double) size;
            double unit = (double) 1152921504606846976L;
            return this.formatNumber(value / unit) + " EB";
        }
    }

    /**
     * Formats with up to two fraction digits and no trailing zeros, using the default locale's
     * decimal separator, e.g. 1.25 stays "1.25" and 3.0 becomes "3".
     */
    private String formatNumber(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Two columns with padding at both outer edges and between them: on a 720 px screen with 16 px
     * padding, (720 - 48) / 2 = 336.
     */
    private int columnWidth() {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        return (screenWidth - (context.getResources().getDimensionPixelSize(R.dimen.gridview_padding) * 3)) / 2;
    }

    /**
     * Storing only true values keeps selectedItems limited to selected positions; every change
     * refreshes the grid.
     */
    private void setItemSelected(int i, boolean selected) {
        if (selected) {
            this.selectedItems.put(i, selected);
        } else {
            this.selectedItems.delete(i);
        }
        notifyDataSetChanged();
    }

    public FileItem getItem(int i) {
        return this.files.get(i);
    }

    public SparseBooleanArray getSelectedItems() {
        return this.selectedItems;
    }

    public int getCount() {
        return this.files.size();
    }

    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return i;
    }

    @SuppressLint("ClickableViewAccessibility")
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final PdfViewHolder pdfViewHolder;

        // A new row gets its holder and size here; a recycled row keeps the layout params and
        // holder set when it was inflated.
        if (view == null) {
            rowview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);
            pdfViewHolder = new PdfViewHolder();
            pdfViewHolder.nameText = rowview.findViewById(R.id.txt_pdf_name);
            pdfViewHolder.sizeText = rowview.findViewById(R.id.txt_pdf_size);
            pdfViewHolder.sizeTypeText = rowview.findViewById(R.id.txt_pdf_size_type);
            pdfViewHolder.infoButton = rowview.findViewById(R.id.img_inbuilt_info);
            pdfViewHolder.shareButton = rowview.findViewById(R.id.img_share);
            pdfViewHolder.deleteButton = rowview.findViewById(R.id.img_delete);
            rowview.setTag(pdfViewHolder);
            // Each card is one column wide and 150 px shorter than that, e.g. 336 x 186 with the
            // numbers above.
            rowview.setLayoutParams(new AbsListView.LayoutParams(columnWidth(), columnWidth() - 150));
        } else {
            rowview = view;
            pdfViewHolder = (PdfViewHolder) view.getTag();
        }
        final FileItem fileItem = this.files.get(i);
        final File file = new File(fileItem.getPath());
        // Visibility is set on both branches because a recycled row may still carry the other
        // state from its last item.
        if (file.getParent().contains("/Webview Data/Webview Capture PDF")) {
            pdfViewHolder.infoButton.setVisibility(View.GONE);
        } else {
            pdfViewHolder.infoButton.setVisibility(View.VISIBLE);
        }

        pdfViewHolder.nameText.setText(file.getName());
        showFileSize(file, pdfViewHolder.sizeText, pdfViewHolder.sizeTypeText);
        pdfViewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The cast needs the adapter's context to be an Activity, whose content view
                // anchors the snackbar.
                Snackbar action = Snackbar.make(((Activity) context).findViewById(android.R.id.content), "This is InBuilt Pdf File.", Snackbar.LENGTH_LONG);
                action.setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                action.show();
            }
        });

        // Sends ACTION_VIEW with the PDF MIME type, so a tap opens the file in a viewer app rather
        // than a share sheet; it uses the file captured when this row was bound, not a fresh
        // lookup by position.
        pdfViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // getUriForFile needs a FileProvider registered with this authority whose
                        // paths include the file; otherwise it throws.
                        Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                        // The viewer needs the read grant to open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uriForFile, "application/pdf");
                        try {
                            context.startActivity(intent);
                            return null;
                        } catch (Exception e) {
                            // A toast may only be shown from the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }
                    }
                }.execute();
            }
        });

        // A confirmation dialog comes first; the No button only closes it.
        pdfViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(context);

                builder.setMessage("You want to delete this file?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Unlike the open button, this looks the file up in the list at
                                // confirm time, using the position captured when the row was
                                // bound.
                                File file1 = new File(files.get(i).getPath());
                                // If the file is already gone or cannot be deleted, nothing
                                // changes and no toast is shown.
                                if (file1.exists() && file1.delete()) {
                                    // Removing by index moves every later item down one position.
                                    files.remove(i);

                                    // On KitKat and later a scan of the deleted path updates the
                                    // media store; older versions get a media-mounted broadcast
                                    // for the whole external storage directory.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(file1));
                                        context.sendBroadcast(intent);

                                    } else {
                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                    }

                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file1)));
                                    // This handler does not call notifyDataSetChanged; it calls
                                    // QuickPdfFragment.refreshLoader instead.
                                    QuickPdfFragment.refreshLoader();
                                    Toast.makeText(context, "File Deleted Successfully.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        });
        rowview.setTag(pdfViewHolder);
        return rowview;
    }

    /**
     * The app's FileUtils is named in full because the simple name refers to the imported Apache
     * Commons class; the item then leaves the list without notifyDataSetChanged.
     */
    public void remove(FileItem object){
        mibevan.webcapture.f.FileUtils.deleteFile(object.getPath(), context);
        files.remove(object);
    }

    /**
     * Replaces the array rather than clearing it, so any reference taken earlier from
     * getSelectedItems keeps the old selection.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Marks each position from 0 up to files.size() - 1 and refreshes once at the end.
     */
    public void selectAll() {
        for (int i = 0; i < files.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * The number goes into the second argument and the unit into the third.
     */
    public void showFileSize(File file, TextView sizeText, TextView sizeType) {

        // Apache Commons sizeOf gives the file length, or for a directory the summed size of its
        // contents.
        String formatSize = formatSize(FileUtils.sizeOf(file));

        if (formatSize.contains("K")) {
            sizeText.setText(formatSize.substring(0, formatSize.indexOf("K")));
            sizeType.setText("KB");
        } else if (formatSize.contains("M")) {
            sizeText.setText(formatSize.substring(0, formatSize.indexOf("M")));
            sizeType.setText("MB");
        } else if (formatSize.contains("G")) {
            sizeText.setText(formatSize.substring(0, formatSize.indexOf("G")));
            sizeType.setText("GB");
        } else {
            // Reached for B, TB, PB and EB, which contain none of K, M or G; splitting at the
            // space turns "512 B" into "512 " and "B".
            sizeText.setText(formatSize.substring(0, formatSize.indexOf(" ") + 1));
            sizeType.setText(formatSize.substring(formatSize.indexOf(" ") + 1));
        }
    }

    /**
     * A missing key reads as false, so an unselected position becomes selected and a selected one
     * is deleted from the map.
     */
    public void toggleSelection(int i) {
        setItemSelected(i, !selectedItems.get(i));
    }

    /**
     * Caches a row's child views in the row's tag so that a recycled row skips the lookups.
     */
    public class PdfViewHolder {
        ImageView deleteButton;
        ImageView infoButton;
        TextView nameText;
        ImageView shareButton;
        TextView sizeText;
        TextView sizeTypeText;

        public PdfViewHolder() {
        }
    }
}
