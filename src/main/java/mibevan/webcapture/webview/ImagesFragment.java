/*
 * Shows captured image files in a grid that supports pull-to-refresh, tap-to-open and a
 * multi-select action mode for delete, select-all and share. A CaptureLoader registered with the
 * LoaderManager fills the shared images list in onLoadFinished. The static imageLoader lets
 * reloadImages force a reload from any caller. onResume and a broadcast receiver call
 * refreshImages, which counts the files directly and forces a reload only when that count differs
 * from the list size. Deletion runs in an AsyncTask that removes files in the background, edits
 * the list on the UI thread and then reloads. The empty-state view is re-evaluated 1.5 seconds
 * after each change.
 */
package mibevan.webcapture.webview;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mibevan.webcapture.MainActivity;
import mibevan.webcapture.R;
import mibevan.webcapture.adapters.ImageGridAdapter;
import mibevan.webcapture.f.CaptureLoader;
import mibevan.webcapture.f.FileItem;
import mibevan.webcapture.f.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ImagesFragment extends Fragment {

    /**
     * Backing list for imageAdapter: onLoadFinished clears and refills it, and deletion trims it.
     * Any change must be followed by notifyDataSetChanged.
     */
    private ArrayList<FileItem> images = new ArrayList<>();
    ImageGridAdapter imageAdapter;
    GridView gridView;
    RelativeLayout noFilesView;
    /**
     * Static, so reloadImages works without an instance. It stays null until setupViews runs with
     * an attached activity, and it then holds the loader of the most recent view.
     */
    public static Loader imageLoader;
    /**
     * Set true on every checked-state change in the action mode.
     */
    public static boolean refreshPending = true;
    SwipeRefreshLayout swipeRefresh;
    Parcelable gridState;


    /**
     * File count from the last refreshImages call, compared against images.size() to decide
     * whether a reload is needed.
     */
    int imageCount = 0;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode. Being static, it lets
     * setMenuVisibility and the delete task end the selection.
     */
    public static ActionMode actionMode;

    /**
     * Created in setupViews and only shown while files are being deleted.
     */
    private ProgressDialog progressDialog=null;

    private BroadcastReceiver reloadReceiver;


    /**
     * Asks the loader to run again, and its result arrives in onLoadFinished. Before setupViews
     * has created the loader, this does nothing.
     */
    public static void reloadImages() {
        if (imageLoader != null) {
            imageLoader.forceLoad();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Ends any running selection once this fragment's menu is hidden, so the contextual bar
        // does not outlive the visible page.
        if (!menuVisible && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The adapter count is read 1.5 s after the call, so the check reflects whatever load finished
     * by then. A load that finishes later is only reflected by the next call.
     */
    public void updateEmptyView() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                noFilesView.setVisibility(imageAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, 1500);

    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the count check happens on every return to the fragment.
        refreshImages();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered with this view is dropped with it.
        if (reloadReceiver != null) {
            // Uses the same context the receiver was registered on in setupViews; clearing the
            // field prevents a second unregister.
            requireContext().unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Runs the loader's loadInBackground synchronously on the calling thread and keeps only the
     * count. For example, 5 files on disk against 4 list entries forces a reload. Equal counts
     * skip the reload even if the files differ. Does nothing when the view is not created.
     */
    public void refreshImages() {
        if (getView() != null) {
            CaptureLoader imageLoader = new CaptureLoader(getContext());
            List<FileItem> imageList = imageLoader.loadInBackground();
            try {
                // If loadInBackground returns null, the exception is swallowed and imageCount keeps its
                // previous value.
                imageCount = imageList.size();
            } catch (Exception ignore) {
            }

            if (images.size() != imageCount) {
                reloadImages();
            }

            updateEmptyView();
        }
    }


    private void setupViews(View view) {
        // The receiver is registered only when a context exists, and the adapter and loader are
        // set up only when an activity is attached.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        noFilesView = view.findViewById(R.id.hide_nofile);

        progressDialog=new ProgressDialog(getContext());

        gridView = view.findViewById(R.id.grid);
        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        if (getContext() != null) {
            reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshImages();
                }
            };
            // Any broadcast with this action re-runs refreshImages. The matching unregister is in
            // onDestroyView.
            getContext().registerReceiver(reloadReceiver, new IntentFilter("mibevan.webcapture.USER_ACTION_Reload_Images"));

        }


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is enabled only when the first visible position is 0 and its
                // row's top is at 0. After scrolling even one pixel it is disabled, so a downward
                // drag scrolls the grid instead.
                if (gridView.getChildAt(0) != null) {
                    // Check if GridView is at top-most position.
                    boolean topRowVerticalPosition = gridView.getChildAt(0).getTop() == 0;

                    swipeRefresh.setEnabled(gridView.getFirstVisiblePosition() == 0 && topRowVerticalPosition);
                }


            }
        });

        swipeRefresh.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Waits 1000 ms, then forces a reload and stops the spinner.
                                // onLoadFinished also stops the spinner when the load ends.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadImages();


                                        if (swipeRefresh.isRefreshing()) {

                                            swipeRefresh.setRefreshing(false);
                                        }

                                    }
                                }, 1000);


                            }
                        }
        );


        if (getActivity() != null) {
            // The adapter wraps the images list itself, so later edits to that list show up in the
            // grid.
            imageAdapter = new ImageGridAdapter(getContext(), R.layout.rowforimagefragment, images);
            gridView.setAdapter(imageAdapter);
            // In modal multi-choice mode a long press starts the action mode handled by the
            // listener below, and checked positions are tracked by the grid.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // Opening the image waits for onAnimationEnd, so the viewer starts only after
                    // the shake finishes.
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.animate);
                    view.startAnimation(shake);
                    shake.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The position is captured at click time and looked up in images when
                            // the animation ends.
                            File file = new File(images.get(position).getPath());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            // The authority must match a FileProvider declared for the app; the
                            // content URI lets the viewer read the file without direct path
                            // access.
                            Uri photoURI = FileProvider.getUriForFile(Objects.requireNonNull(getContext()),"mibevan.webcapture.my.package.name.provider", file);
                            intent.setDataAndType(photoURI, "image/*");

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // setFlags replaces the flags added on the line above, so only the
                            // read grant remains on the intent.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                // If no app can view images, the exception is ignored and the tap
                                // has no further effect.
                                startActivity(intent);
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });
            gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle("Confirm");
                            dialog.setMessage("Do you want to delete selected Image files?");
                            dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @SuppressLint("StaticFieldLeak")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Saves the grid's scroll state so onPostExecute can restore
                                    // it after the adapter is reset.
                                    gridState = gridView.onSaveInstanceState();
                                    new AsyncTask<Void, Void, Void>() {
                                        // Incremented only inside the UI-thread runnable, so the
                                        // progress text always counts completed deletions in
                                        // order.
                                        int deleted = 0;

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            // Keys are adapter positions. Walking from the highest
                                            // key down means removing a later item never shifts an
                                            // earlier position that is still to be read.
                                            final SparseBooleanArray selected = imageAdapter.getSelectedItems();
                                            // Held as a float so deleted / total divides in
                                            // floating point. For example, 1 of 3 gives 33 after
                                            // the int cast.
                                            final float total = selected.size();
                                            for (int i = selected.size() - 1; i >= 0; i--) {
                                                if (selected.valueAt(i)) {
                                                    final FileItem selectedItem = imageAdapter.getItem(selected.keyAt(i));
                                                    FileUtils.deleteFile(selectedItem.getPath(), imageAdapter.getContext());

                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The grid reads this list, so it is changed
                                                                // only here on the UI thread.
                                                                images.remove(selectedItem);
                                                                // For example, the second of four deletions shows
                                                                // "Deleting... 2/4" and progress 50.
                                                                progressDialog.setMessage("Deleting... " + (++deleted) + "/" + selected.size());
                                                                progressDialog.setProgress((int) ((deleted / total) * 100));
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // Notifies the adapter and sets it again, dismisses
                                            // the dialog and ends both action-mode references. It
                                            // then restores scrolling and forces a reload from
                                            // disk so the list matches the files.
                                            imageAdapter.notifyDataSetChanged();
                                            gridView.setAdapter(imageAdapter);
                                            if (progressDialog!=null && progressDialog.isShowing()){
                                                progressDialog.dismiss();
                                            }
                                            mode.finish();


                                            if (gridState != null)
                                                gridView.onRestoreInstanceState(gridState);
                                            if (actionMode != null)
                                                actionMode.finish();

                                            reloadImages();
                                            updateEmptyView();


                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();

                                            // The dialog is shown only while the activity is alive
                                            // and is made non-cancelable, so the user waits for
                                            // deletion to finish.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setMessage("Deleting...");
                                                progressDialog.show();
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                            }
                                        }
                                    }.execute();

                                }
                            });
                            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling the dialog also ends the selection.
                                    mode.finish();
                                }
                            });
                            dialog.show();


                            break;
                        case R.id.select_all:
                            // Checking each position fires onItemCheckedStateChanged for every
                            // position whose state changes, before the adapter's own selectAll
                            // runs.
                            for (int i = 0; i < images.size(); i++) {
                                gridView.setItemChecked(i, true);
                            }
                            imageAdapter.selectAll();
                            break;
                        case R.id.share: {
                            // Collects the paths of selected items from the highest position down
                            // and hands them to FileUtils for sharing.
                            ArrayList<String> paths = new ArrayList<>();
                            final SparseBooleanArray selected = imageAdapter.getSelectedItems();

                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    final FileItem selectedItem = imageAdapter.getItem(selected.keyAt(i));
                                    paths.add(selectedItem.getPath());
                                }
                            }
                            FileUtils.shareFiles(paths, getActivity());
                            break;
                        }
                        default:
                            return false;
                    }
                    return true;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
                    // Stored statically so other code can finish the mode.
                    actionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Signals the loader that content changed; a started loader reloads, which
                    // refreshes the grid after the selection ends.
                    imageLoader.onContentChanged();
                    imageAdapter.clearSelection();
                    actionMode = null;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // From Lollipop on, the status bar is recolored for selection mode, and any
                    // failure there is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {

                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            if (getContext() != null) {
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.actionbarstatuscolor));
                            }
                        } catch (Exception ex) {

                        }

                    }

                    // The tab bar is animated only when its current color equals this exact int. A
                    // background that is not a ColorDrawable leaves colorFrom at 0, so no
                    // animation runs.
                    Drawable background = MainActivity.tabLayout.getBackground();
                    int colorFrom = 0;
                    if (background instanceof ColorDrawable)
                        colorFrom = ((ColorDrawable) background).getColor();

                    if (colorFrom == -12627531) {
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.actionbarcolor));
                        colorAnimation.setDuration(400); // milliseconds
                        // Over 400 ms each frame writes the interpolated color into one reused
                        // ColorDrawable and sets it as the tab bar background.
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbarcolor));

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                try {
                                    colorDrawable.setColor((Integer) animator.getAnimatedValue());
                                    MainActivity.tabLayout.setBackground(colorDrawable);
                                } catch (Exception ex) {

                                }

                            }
                        });
                        colorAnimation.start();
                    }

                    // The title shows the grid's checked count, for example "3".
                    mode.setTitle("" + gridView.getCheckedItemCount());
                    // The adapter keeps its own selection that mirrors the grid's; delete and
                    // share read that adapter copy.
                    imageAdapter.toggleSelection(position);
                    refreshPending = true;
                }
            });
            // initLoader with id 0 returns the existing loader if there is one, otherwise it
            // creates one via onCreateLoader. reloadImages then forces the first load.
            imageLoader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            reloadImages();
        }
    }

    /**
     * Connects the LoaderManager to the grid: a new loader starts the spinner, and each finished
     * load replaces the list and stops it.
     */
    LoaderManager.LoaderCallbacks<List<FileItem>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileItem>>() {
        @Override
        public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
            // The spinner starts as soon as a loader is created, before any data arrives.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return new CaptureLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
            try {
                // The list is replaced wholesale. Null data leaves it empty, so the empty view
                // appears after the delay, and any exception here is swallowed.
                images.clear();
                if (data != null) images.addAll(data);
                imageAdapter.notifyDataSetChanged();
            } catch (Exception ignore) {
            }

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            updateEmptyView();
        }

        // Nothing is released on reset, so images keeps its last data.
        @Override
        public void onLoaderReset(Loader<List<FileItem>> loader) {
        }
    };


}
