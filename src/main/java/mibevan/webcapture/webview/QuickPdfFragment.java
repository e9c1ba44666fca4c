/*
 * Lists PDF files in a grid and turns a camera photo or a picked gallery image into a one-page PDF
 * saved to external storage. File data flows from a PdfLoader through loaderCallbacks into
 * pdfFiles, which PdfListAdapter reads; refreshLoader forces a new scan and refreshEmptyState
 * shows or hides the placeholder 1.5 s later. A long press starts a multi-choice action mode that
 * shares, selects all or deletes files, with deletion on a background task. captureImage and
 * pickImage start activities with request codes 1 and 2, and onActivityResult passes the returned
 * bitmap to saveBitmapAsPdf. The static pdfLoader, actionMode and shouldRefresh are shared across
 * instances, and refreshLoader does nothing until setupViews has created the loader.
 */
package mibevan.webcapture.webview;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import mibevan.webcapture.MainActivity;
import mibevan.webcapture.R;
import mibevan.webcapture.adapters.PdfListAdapter;
import mibevan.webcapture.f.FileItem;
import mibevan.webcapture.f.FileUtils;
import mibevan.webcapture.f.PdfLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class QuickPdfFragment extends Fragment {

    GridView gridView;
    /**
     * Grid scroll and selection state saved just before a delete and restored in onPostExecute, so
     * re-setting the adapter does not jump the grid back to the top.
     */
    Parcelable gridState;
    SwipeRefreshLayout swipeLayout;
    PdfListAdapter pdfAdapter;
    RelativeLayout emptyView;
    /**
     * Public and static; set to true whenever an item's checked state changes in the action mode.
     */
    public static boolean shouldRefresh = true;
    /**
     * The PDF most recently written by saveBitmapAsPdf; the snackbar's View action reads this
     * field when tapped, so a later save changes what an older snackbar opens.
     */
    File pdfFile;
    /**
     * Static handle to the loader created in setupViews; it stays null until then, and
     * refreshLoader checks for that.
     */
    public static Loader pdfLoader;
    /**
     * The active multi-choice action mode, or null once onDestroyActionMode has run;
     * setMenuVisibility and the delete task finish it through this field.
     */
    public static ActionMode actionMode;
    /**
     * The same list object is handed to PdfListAdapter, so it is only cleared, filled and trimmed
     * in place, never replaced, or the grid would stop seeing changes.
     */
    private ArrayList<FileItem> pdfFiles = new ArrayList<>();
    /**
     * Size of the latest direct scan in reloadPdfList, compared with pdfFiles.size() to decide
     * whether a full reload is needed.
     */
    int pdfCount = 0;
    /**
     * Created once in setupViews and reused by every delete task for its progress display.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Mirrors the last value passed to setMenuVisibility; starts true.
     */
    private boolean userVisible = true;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_quick_pdf, container, false);

        setupViews(view);

        return view;
    }

    /**
     * Returns a file in a fixed folder under external storage, or null when the folder neither
     * exists nor can be made. Two saves in the same second get the same name.
     */
    private File createOutputFile() {
        // mkdirs also creates any missing parent folders, and the null return is taken only when
        // the folder is missing and cannot be made.
        File directory = new File(Environment.getExternalStorageDirectory() + "/Webview Data/Webview Capture PDF");
        if (directory.exists() || directory.mkdirs()) {
            // The name is day, month, four-digit year, an underscore, then 24-hour hour, minute
            // and second, with no finer part.
            @SuppressLint("SimpleDateFormat") final String fileName = "PDF" + new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date()) + ".pdf";
            return new File(directory.getPath() + File.separator + fileName);
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(View view) {

        // Lets vector drawables referenced from resources load through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        emptyView = view.findViewById(R.id.hide_nofile);
        progressDialog = new ProgressDialog(getContext());
        gridView = view.findViewById(R.id.grid);
        swipeLayout = view.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first item is at the very top, so
                // pulling down mid-list scrolls the grid instead of refreshing; with no children
                // the previous setting is kept.
                if (gridView.getChildAt(0) != null) {
                    swipeLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }
            }
        });

        // The no-argument Handler posts to the main thread here; after 1000 ms the loader is
        // forced and the spinner is stopped if it is still showing.
        swipeLayout.setOnRefreshListener(() -> new Handler().postDelayed(() -> {
            refreshLoader();
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
        }, 1000));

        // Any touch on the grid closes an open FAB menu, and returning false leaves the touch to
        // the grid for scrolling and clicks.
        gridView.setOnTouchListener((v, event) -> {
            if (MainActivity.fabMenu.isOpened()) {
                MainActivity.fabMenu.close(true);
            }
            return false;
        });

        // The adapter, listeners and loader are set up only when getActivity() is non-null; otherwise the
        // grid has no adapter at all.
        if (getActivity() != null) {
            pdfAdapter = new PdfListAdapter(getContext(), R.layout.rowforscreenshotpdf, pdfFiles);

            gridView.setAdapter(pdfAdapter);
            // In this mode a long press starts the action mode handled by the listener below,
            // while a plain tap still reaches the click listener.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

            gridView.setOnItemClickListener((adapterView, v, i, l) -> {


                // The file is opened only in onAnimationEnd, so the tap animation always plays out
                // first.
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animate);
                v.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {

                        // Position i is read when the animation ends, so it relies on pdfFiles not
                        // having changed during the animation.
                        FileItem fileItem = pdfFiles.get(i);
                        File photoPath = new File(fileItem.getPath());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The content URI comes from the FileProvider authority given here, and
                        // the read-grant flag lets the viewer open it; without a PDF viewer the
                        // tap silently does nothing.
                        Uri photoURI = FileProvider.getUriForFile(Objects.requireNonNull(getContext()), "mibevan.webcapture.my.package.name.provider", photoPath);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(photoURI, "application/pdf");
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ignored) {
                        }
                    }
                });

            });

            gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {


                @Override
                public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                    // Inflates the share, select-all and delete actions, and keeps the mode in the
                    // static field for code outside this listener.
                    mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
                    actionMode = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                @SuppressLint("StaticFieldLeak")
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.share:
                            ArrayList<String> filePaths = new ArrayList<>();
                            // Walks the adapter's selection from the highest key down and keeps
                            // only entries still true; keys {1:true, 4:false, 6:true} give the
                            // paths of items 6 and then 1.
                            SparseBooleanArray selected = pdfAdapter.getSelectedItems();
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    FileItem selectedItem = pdfAdapter.getItem(selected.keyAt(i));
                                    filePaths.add(selectedItem.getPath());
                                }
                            }
                            FileUtils.shareFiles(filePaths, getActivity());
                            return true;

                        case R.id.select_all:
                            // Each setItemChecked call passes through onItemCheckedStateChanged,
                            // which updates the title; selectAll then sets the adapter's own
                            // selection.
                            for (int i = 0; i < pdfFiles.size(); i++) {
                                gridView.setItemChecked(i, true);
                            }
                            pdfAdapter.selectAll();
                            return true;

                        case R.id.delete:

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Confirm");
                            builder.setMessage("Do you want to delete selected Pdf files?");
                            builder.setPositiveButton("Delete", (dialog, which) -> {

                                gridState = gridView.onSaveInstanceState();

                                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                                    int progress = 0;

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The dialog needs a live window, so it is shown only
                                        // while the activity exists and is not finishing; the
                                        // deletion runs either way.
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setMessage("Deleting...");
                                            progressDialog.show();
                                            progressDialog.setCancelable(false);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                        }


                                    }


                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        // The files are deleted on the worker thread, while each
                                        // list removal and progress update is posted to the UI
                                        // thread.
                                        SparseBooleanArray selected = pdfAdapter.getSelectedItems();
                                        // total is a float so that progress / total is not integer
                                        // division; with ints, 1 / 4 would give 0.
                                        final float total = selected.size();
                                        for (int i = selected.size() - 1; i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                final FileItem selectedItem = pdfAdapter.getItem(selected.keyAt(i));
                                                FileUtils.deleteFile(selectedItem.getPath(), pdfAdapter.getContext());
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // The grid reads this list, so it is changed
                                                            // only here on the UI thread.
                                                            pdfFiles.remove(selectedItem);
                                                            progressDialog.setMessage("Deleting... " + (++progress) + "/" + (selected.size()));
                                                            // With four selection entries, the third posted
                                                            // update shows "Deleting... 3/4" and sets the bar to
                                                            // (3 / 4) * 100 = 75.
                                                            progressDialog.setProgress((int) ((progress / total) * 100));
                                                        }
                                                    });
                                                }

                                            }
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        // After removal the adapter is re-set, the dialog is
                                        // dismissed, the mode is finished, scroll is restored, and
                                        // the list and the empty view are checked again.
                                        pdfAdapter.notifyDataSetChanged();
                                        // Setting the adapter again redraws the grid from the
                                        // trimmed list and drops the grid's checked positions.
                                        gridView.setAdapter(pdfAdapter);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        mode.finish();
                                        if (gridState != null) {
                                            gridView.onRestoreInstanceState(gridState);
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        // A forced rescan then replaces pdfFiles with what is left
                                        // on disk, and the empty view is checked again.
                                        refreshLoader();
                                        refreshEmptyState();

                                    }
                                };

                                asyncTask.execute();
                            });
                            // Cancelling ends the mode, which clears the selection through
                            // onDestroyActionMode.
                            builder.setNegativeButton("Cancel", (dialog, which) -> mode.finish());
                            builder.show();
                            return true;

                        default:
                            return false;
                    }
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Leaving the mode marks the loader's content as changed, clears the adapter's
                    // selection and drops the static handle, so other code sees no active mode.
                    pdfLoader.onContentChanged();
                    pdfAdapter.clearSelection();
                    actionMode = null;
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Status bar colouring needs API 21 or later; any exception here, such as a
                    // null activity after detach, is ignored and the selection still updates.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            if (getContext() != null) {
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.actionbarstatuscolor));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    @SuppressLint("UseCompatLoadingForDrawables")
                    Drawable drawable = MainActivity.tabLayout.getBackground();
                    int backgroundColor = 0;
                    if (drawable instanceof ColorDrawable) {
                        ColorDrawable colorDrawable = (ColorDrawable) drawable;
                        backgroundColor = colorDrawable.getColor();
                    }
                    // The 400 ms fade from colorPrimary to actionbarcolor runs only when the
                    // background is a ColorDrawable of exactly this ARGB value. Any other drawable
                    // leaves backgroundColor at 0 and skips it.
                    if (backgroundColor == -12627531) {
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.actionbarcolor));
                        colorAnimation.setDuration(400);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            // This prevents creating a new object for every frame
                            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbarcolor));

                            @SuppressLint("NewApi")
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                try {
                                    // Each frame casts the interpolated ARGB int and sets it on
                                    // the one reused drawable before reapplying it to the tab
                                    // layout.
                                    int animatedValue = (int) animator.getAnimatedValue();
                                    colorDrawable.setColor(animatedValue);
                                    MainActivity.tabLayout.setBackground(colorDrawable);
                                } catch (Exception e) {
                                }
                            }
                        });
                        colorAnimation.start();
                    }


                    // The title shows how many items the grid has checked, e.g. "3"; the
                    // empty-string prefix turns the int into text.
                    mode.setTitle("" + gridView.getCheckedItemCount());
                    // The adapter keeps its own selection next to the grid's; share and delete
                    // read the adapter's copy.
                    pdfAdapter.toggleSelection(position);
                    shouldRefresh = true;
                }
            });


            // initLoader with id 0 reuses an existing loader for this fragment if one exists,
            // otherwise it creates one through loaderCallbacks; the forced load right after starts
            // the first scan.
            pdfLoader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            refreshLoader();
        }

    }


    /**
     * Static so other classes can trigger a rescan; forceLoad loads again even when results
     * already exist.
     */
    public static void refreshLoader() {
        if (pdfLoader != null) {
            pdfLoader.forceLoad();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void saveBitmapAsPdf(final Bitmap imageBitmap) {
        // Builds a single page exactly the bitmap's size in PDF points, e.g. a 1080 by 720 bitmap
        // gives a 1080 by 720 page, and writes it off the main thread.
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            // Set on the worker thread and read in onPostExecute, which the task runs only after
            // doInBackground has returned.
            IOException writeError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Bitmap bitmap = imageBitmap;
                WindowManager wm = (WindowManager) Objects.requireNonNull(getContext()).getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.getDefaultDisplay();
                }
                DisplayMetrics displaymetrics = new DisplayMetrics();
                Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // create a new document object
                PdfDocument document = new PdfDocument();

// create a page description
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();

                PdfDocument.Page page = document.startPage(pageInfo);


                Canvas canvas = page.getCanvas();

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                // The white fill first gives transparent pixels of the image a white background in
                // the PDF.
                canvas.drawPaint(paint);

                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

                paint.setColor(Color.BLUE);
                // Drawn at the origin with no paint, so the bitmap covers the page edge to edge.
                canvas.drawBitmap(bitmap, 0, 0, null);
                // The page must be finished before writeTo, which writes only finished pages.
                document.finishPage(page);


                pdfFile = new File(String.valueOf(createOutputFile()));


                try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                    document.writeTo(outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A toast may only be shown from the main thread, so onPostExecute shows it.
                    writeError = e;
                }

                // close the document
                document.close();


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On a write failure only the toast appears, and the success snackbar is skipped.
                if (writeError != null) {
                    Toast.makeText(getContext(), "Something wrong: " + writeError.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The snackbar is attached to the activity's root content view; its View action
                // opens pdfFile through the same FileProvider authority as a grid tap.
                Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), "Pdf File Saved Successfully.", Snackbar.LENGTH_LONG);
                snackbar.setAction("View", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri photoURI = FileProvider.getUriForFile(Objects.requireNonNull(getContext()), "mibevan.webcapture.my.package.name.provider", pdfFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(photoURI, "application/pdf");
                        try {
                            getActivity().startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ignored) {
                        }

                    }
                });
                snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                snackbar.show();
                super.onPostExecute(result);
            }
        };
        myTask.execute();
    }

    /**
     * Connects the loader to the grid: results replace the contents of pdfFiles in place and the
     * adapter is notified.
     */
    LoaderManager.LoaderCallbacks<List<FileItem>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileItem>>() {

        @Override
        public Loader<List<FileItem>> onCreateLoader(int i, Bundle bundle) {
            // Every loader this fragment asks for is a PdfLoader bound to the fragment's context.
            return new PdfLoader(getContext());
        }

        @Override
        public void onLoaderReset(Loader<List<FileItem>> loader) {
            // ignore
        }

        @Override
        public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
            // Any exception while filling the list is ignored, so the empty-state check below
            // still runs.
            try {
                pdfFiles.clear();
                if (data != null) {
                    pdfFiles.addAll(data);
                }

                pdfAdapter.notifyDataSetChanged();

            } catch (Exception ignored) {
            }
            refreshEmptyState();
        }
    };

    /**
     * Returns the flag kept by setMenuVisibility, true until the fragment is first hidden.
     */
    public boolean getUserVisible() {
        return userVisible;
    }

    /**
     * Runs only when getView() is non-null. loadInBackground() runs on the calling thread, and the loader restarts only
     * when its count differs from the shown list size.
     */
    public void reloadPdfList() {
        if (getView() != null) {
            PdfLoader pdfLoaderLimited = new PdfLoader(getContext());
            List<FileItem> scanOfPdfs = pdfLoaderLimited.loadInBackground();
            try {
                // If the scan returns null the size call throws, and pdfCount keeps its previous
                // value.
                pdfCount = scanOfPdfs.size();
            } catch (Exception ignored) {
            }
            // Only the counts are compared: if the grid shows 5 and the scan finds 6 the loader is
            // forced, but if one file was swapped for another at equal counts nothing reloads.
            if (pdfFiles.size() != pdfCount)
                refreshLoader();
            refreshEmptyState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 comes from captureImage; with no output URI the camera returns a small
        // bitmap under the "data" extra, and any failure, including missing extras, shows a toast.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bmp = (Bitmap) Objects.requireNonNull(data.getExtras()).get("data");
                saveBitmapAsPdf(bmp);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_LONG).show();
            }

        }
        // Request code 2 comes from pickImage; the content URI is opened through the content
        // resolver and decoded into a bitmap.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            // try-with-resources closes the stream after decoding; the bitmap is already in memory
            // before saveBitmapAsPdf starts its task.
            try (InputStream imageStream = Objects.requireNonNull(getContext()).getContentResolver().openInputStream(imageUri)) {
                File file = new File(imageUri.getPath());
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                saveBitmapAsPdf(selectedImage);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser) {
            reloadPdfList();
            userVisible = true;
        } else {
            userVisible = false;
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    public void refreshEmptyState() {
        // After 1500 ms on the main thread the placeholder is shown only for an existing adapter
        // with zero items; a null adapter hides it.
        new Handler().postDelayed(() -> {
            if (pdfAdapter != null && pdfAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    @Override
    public void onResume() {
        // Rechecks the file count on each resume, so files added or removed elsewhere show up.
        reloadPdfList();
        super.onResume();
    }

    public void captureImage() {
        if (MainActivity.fabMenu.isOpened()) {
            MainActivity.fabMenu.close(true);
        }
        // No output URI is set, so the result arrives as a bitmap in the intent handled under
        // request code 1.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 1);
    }

    public void pickImage() {
        if (MainActivity.fabMenu.isOpened()) {
            MainActivity.fabMenu.close(true);
        }
        // Offers images only, and the chosen item's URI comes back under request code 2.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, 2);
    }
}
