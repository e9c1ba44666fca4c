/*
 * Shows image files as a two-column grid of cards, each with a Glide-loaded picture, the file
 * name, a size split into number and unit, and share and delete buttons. The list passed in is
 * read directly by getCount, getItem and getView rather than through ArrayAdapter's own storage. A
 * selection of positions is kept in a SparseBooleanArray that toggleSelection, selectAll and
 * clearSelection change, and each of them refreshes the grid through notifyDataSetChanged.
 * Deleting from a row removes the file from disk and from the list, tells the media scanner, and
 * calls ImagesFragment.reloadImages.
 */
package mibevan.webcapture.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import mibevan.webcapture.R;
import mibevan.webcapture.ScreenUtils;
import mibevan.webcapture.f.FileItem;
import mibevan.webcapture.webview.ImagesFragment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The superclass is given no items, so its internal list stays empty; getCount, getItem and remove
 * are overridden to work on files instead.
 */
public class ImageGridAdapter extends ArrayAdapter<FileItem> {

    private int layoutResId;
    private List<FileItem> files = new ArrayList<>();
    /**
     * Holds only selected positions: setItemSelected deletes a key instead of storing false, so
     * size() is the number of selected items.
     */
    private SparseBooleanArray selectedItems;
    private Context context;

    public ImageGridAdapter(Context context, int layoutResId, List<FileItem> objects) {
        super(context, layoutResId);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.layoutResId = layoutResId;
        // The list is kept by reference, not copied, so removals made here also change the
        // caller's list and the other way round.
        this.files = objects;
    }

    /**
     * Picks the largest power of 1024 not above size and divides by it, e.g. 1536 / 1024 = 1.5
     * gives "1.5 KB", while 5 gives "5 B". Negative sizes fall into the first branch and come out
     * in bytes.
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return formatNumber(size) + " B";
        }
        if (size >= 1024 && size < 1048576) {
            double value = (double) size;
            double unit = (double) 1024;
            return formatNumber(value / unit) + " KB";
        } else if (size >= 1048576 && size < 1073741824L) {
            double value = (double) size;
            double unit = (double) 1048576L;
            return formatNumber(value / unit) + " MB";
        } else if (size >= 1073741824L && size < 1099511627776L) {
            double value = (double) size;
            double unit = (double) 1073741824L;
            return formatNumber(value / unit) + " GB";
        } else if (size >= 1099511627776L && size < 1125899906842624L) {
            double value = (double) size;
            double unit = (double) 1099511627776L;
            return formatNumber(value / unit) + " TB";
        } else if (size >= 1125899906842624L && size < 1152921504606846976L) {
            double value = (double) size;
            double unit = (double) 1125899906842624L;
            return formatNumber(value / unit) + " PB";
        } else if (size < 1152921504606846976L) {
            return "???";
        } else {
            double value = (double) size;
            double unit = (double) 1152921504606846976L;
            return formatNumber(value / unit) + " EB";
        }
    }

    /**
     * Keeps at most two fraction digits and drops trailing zeros, e.g. 976.5625 becomes "976.56"
     * and 2.0 becomes "2"; the decimal separator follows the default locale.
     */
    private String formatNumber(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Splits the screen into two columns with one padding at each outer edge and one between them:
     * a 1080 px screen with 20 px padding gives (1080 - 60) / 2 = 510.
     */
    private int columnWidth() {
        return (ScreenUtils.getScreenWidth(this.context) - (this.context.getResources().getDimensionPixelSize(R.dimen.gridview_padding) * 3)) / 2;
    }

    /**
     * Every change triggers notifyDataSetChanged so that visible rows can redraw with the new
     * selection.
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

    /**
     * The position serves as the id, so an item's id changes when an earlier item is removed.
     */
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ClickableViewAccessibility")
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ImageViewHolder viewHolder;
        // Child views are looked up only for a newly inflated row; a recycled row reuses the
        // holder stored in its tag and keeps the layout params set when it was inflated.
        if (view == null) {
            view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResId, null);
            viewHolder = new ImageViewHolder();
            viewHolder.image = view.findViewById(R.id.img_full);
            viewHolder.nameText = view.findViewById(R.id.txt_img_name);
            viewHolder.sizeText = view.findViewById(R.id.txt_img_size);
            viewHolder.sizeTypeText = view.findViewById(R.id.txt_img_size_type);
            viewHolder.shareButton = view.findViewById(R.id.img_share);
            viewHolder.deleteButton = view.findViewById(R.id.img_delete);
            view.setTag(viewHolder);
            // Each card is one column wide and 150 px shorter than that, e.g. 510 x 360 with the
            // numbers above.
            view.setLayoutParams(new AbsListView.LayoutParams(columnWidth(), columnWidth() - 150));
        } else {
            viewHolder = (ImageViewHolder) view.getTag();
        }
        FileItem fileItem = this.files.get(position);
        final File file = new File(fileItem.getPath());
        viewHolder.nameText.setText(file.getName());
        showFileSize(file, viewHolder.sizeText, viewHolder.sizeTypeText);
        view.setTag(viewHolder);
        try {
            // If starting the load throws, a toast is shown; the name and size are already bound
            // by then.
            @SuppressLint("CheckResult") RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(Uri.fromFile(file));
            // Both callbacks return false, which lets Glide go on with its default handling of
            // putting the drawable, or the failure, into the target view.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            });
            requestBuilder.into(viewHolder.image);
        } catch (Exception e) {
            Toast.makeText(this.context, "Something Went Wrong", Toast.LENGTH_SHORT).show();
        }
        // The listener is set again on every bind, so a recycled row always acts on the position
        // it currently shows.
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The file is looked up at click time from the list, using the position
                        // captured when the row was bound.
                        File file = new File(files.get(position).getPath());
                        // FileProvider.getUriForFile needs a provider registered with this
                        // authority, the package name plus the suffix, whose paths cover the file;
                        // otherwise it throws.
                        Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                        // The read grant lets the receiving app read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            context.startActivity(Intent.createChooser(intent, "Share File"));
                            return null;
                        } catch (Exception unused) {
                            return null;
                        }
                    }
                }.execute();
            }
        });
        // A confirmation dialog comes first; the No button only closes it.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(context);
                builder.setMessage("You want to delete this file?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                File file = new File(files.get(position).getPath());
                                // If the file is already gone or cannot be deleted, the list is
                                // left as it is and no toast is shown.
                                if (file.exists() && file.delete()) {
                                    // Removing by index moves every later item down one position.
                                    files.remove(position);
                                    // On KitKat and later a scan of the deleted path updates the
                                    // media store; older versions get a media-mounted broadcast
                                    // for the whole external storage directory.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(file));
                                        context.sendBroadcast(intent);
                                    } else {
                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                    }

                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                    // This handler does not call notifyDataSetChanged itself; it
                                    // calls ImagesFragment.reloadImages instead.
                                    ImagesFragment.reloadImages();
                                    Toast.makeText(context, "File Deleted Successfully.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        });
        return view;
    }

    /**
     * The app's own FileUtils is written out in full because the simple name refers to the
     * imported Apache Commons class; the item is then dropped from the list without
     * notifyDataSetChanged.
     */
    public void remove(FileItem object) {
        mibevan.webcapture.f.FileUtils.deleteFile(object.getPath(), this.context);
        this.files.remove(object);
    }

    /**
     * A new array replaces the old one rather than clearing it, so a reference returned earlier by
     * getSelectedItems keeps its old contents.
     */
    public void clearSelection() {
        this.selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Marks each position from 0 to files.size() - 1 and refreshes once at the end.
     */
    public void selectAll() {
        for (int i = 0; i < this.files.size(); i++) {
            this.selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Splits the label into number and unit. For example, "1.5 KB" shows "1.5 " and "KB", and
     * "512 B" shows "512 " and "B".
     */
    public void showFileSize(File file, TextView sizeText, TextView sizeTypeText) {
        // Apache Commons FileUtils.sizeOf gives the file length, or for a directory the summed
        // size of its contents.
        String size = formatSize(FileUtils.sizeOf(file));
        if (size.contains("K")) {
            sizeText.setText(size.substring(0, size.indexOf("K")));
            sizeTypeText.setText("KB");
        } else if (size.contains("M")) {
            sizeText.setText(size.substring(0, size.indexOf("M")));
            sizeTypeText.setText("MB");
        } else if (!size.contains("G")) {
            sizeText.setText(size.substring(0, size.indexOf(" ") + 1));
            sizeTypeText.setText(size.substring(size.indexOf(" ") + 1));
        } else {
            sizeText.setText(size.substring(0, size.indexOf("G")));
            sizeTypeText.setText("GB");
        }
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an unselected position becomes
     * selected and a selected one is deleted from the map.
     */
    public void toggleSelection(int i) {
        setItemSelected(i, !this.selectedItems.get(i));
    }

    /**
     * Caches a row's child views in the row's tag so that getView does not search for them again
     * when the row is reused.
     */
    public class ImageViewHolder {
        ImageView image;
        ImageView deleteButton;
        TextView nameText;
        TextView sizeText;
        TextView sizeTypeText;
        ImageView shareButton;

        public ImageViewHolder() {
        }
    }
}
