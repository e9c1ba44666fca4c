/*
 * Builds one full-screen page per file for a ViewPager, loading the image with Glide and attaching
 * a pinch-to-zoom touch handler. The touch handler also tells a tap from a drag, and on a tap it
 * flips the visibility of ViewpagerActivity.hideLayout. The tap state and the hidden flag are
 * fields of the adapter, so every page shares them instead of keeping its own.
 */
package mibevan.webcapture.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;

import mibevan.webcapture.R;
import mibevan.webcapture.ViewpagerActivity;
import mibevan.webcapture.f.FileItem;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Set on every instantiateItem, so these hold the item of the page built last, which can be a
     * neighbour of the page on screen because ViewPager also builds adjacent pages.
     */
    private File currentFile;
    private FileItem currentItem;
    private List<FileItem> files;
    private LayoutInflater inflater;
    private boolean isTap = false;
    private float touchStartX;
    private float touchStartY;
    private boolean controlsHidden = false;

    public ImagePagerAdapter(Context context, List<FileItem> list) {
        this.context = context;
        this.files = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        // The cast needs the root of rowforpageradapter to be a RelativeLayout, since
        // instantiateItem returns that root as the page object.
        viewGroup.removeView((RelativeLayout) obj);
    }

    public int getCount() {
        return this.files.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        // Inflated without attaching so that it can be added explicitly below and returned as the
        // key that isViewFromObject compares by identity.
        View inflate = this.inflater.inflate(R.layout.rowforpageradapter, viewGroup, false);
        RelativeLayout hideThisLayout = inflate.findViewById(R.id.hidethis);
        ImageView imageView = inflate.findViewById(R.id.imageView);
        this.currentItem = this.files.get(i);
        this.currentFile = new File(this.currentItem.getPath());
        RequestBuilder<Drawable> requestBuilder = Glide.with(this.context).load(this.currentFile);
        // Asks Glide for a copy at a tenth of full size to show while the full image loads.
        requestBuilder.thumbnail(0.1f);
        requestBuilder.into(imageView);
        try {
            imageView.setOnTouchListener(new ImageMatrixTouchHandler(this.context) {
                // A touch that ends without moving away toggles the activity's controls
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (action != MotionEvent.ACTION_UP) {
                            // A move ends the tap once the finger leaves the open 10 px box around
                            // the start on either axis, e.g. after a down at (100, 200), a move to
                            // (109, 205) keeps the tap and a move to (110, 200) ends it.
                            if (action == MotionEvent.ACTION_MOVE
                                    && ((!(motionEvent.getX() < ImagePagerAdapter.this.touchStartX + 10.0f) || !(motionEvent.getX() > ImagePagerAdapter.this.touchStartX - 10.0f))
                                    || (!(motionEvent.getY() < ImagePagerAdapter.this.touchStartY + 10.0f) || !(motionEvent.getY() > ImagePagerAdapter.this.touchStartY - 10.0f)))) {
                                ImagePagerAdapter.this.isTap = false;
                            }
                        } else if (ImagePagerAdapter.this.isTap) {
                            // The flag records the last state this adapter set, so the first tap
                            // always hides the controls.
                            if (!ImagePagerAdapter.this.controlsHidden) {
                                ViewpagerActivity.hideLayout.setVisibility(View.INVISIBLE);
                                ImagePagerAdapter.this.controlsHidden = true;
                            } else {
                                ViewpagerActivity.hideLayout.setVisibility(View.VISIBLE);
                                ImagePagerAdapter.this.controlsHidden = false;
                            }
                        }
                    } else {
                        ImagePagerAdapter.this.touchStartX = motionEvent.getX();
                        ImagePagerAdapter.this.touchStartY = motionEvent.getY();
                        ImagePagerAdapter.this.isTap = true;
                    }
                    // Every event is passed on, so pinch and pan keep working whether or not it
                    // was a tap.
                    return super.onTouch(view, motionEvent);
                }
            });
        } catch (Exception unused) {
        }
        viewGroup.addView(inflate);
        return inflate;
    }

    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
}
