/*
 * Opens ViewpagerActivity through Robolectric over two captures at position 1, and checks that the
 * pager lists both and starts on the second. It then feeds hand-made touch events to the image in
 * the pager's first child and watches the static hideLayout: a tap without movement toggles it,
 * and a sideways drag leaves it as it was.
 */
package mibevan.webcapture;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewpagerActivityTest {

    @Before
    public void setUp() throws Exception {
        // Empties the capture folder, so the pager counts only the two files made below.
        TestSupport.reset();
    }

    /**
     * Down time and event time are both the current uptime, with one pointer and no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void pagesThroughTheCapturesAndATapTogglesTheControls() throws Exception {
        TestSupport.file(TestSupport.CAPTURES, "a.png", 100, 1_000_000);
        TestSupport.file(TestSupport.CAPTURES, "b.png", 100, 2_000_000);
        ViewpagerActivity activity = Robolectric.buildActivity(ViewpagerActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("position", 1)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View image = pager.getChildAt(0).findViewById(R.id.imageView);
        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        touch(image, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.INVISIBLE, ViewpagerActivity.hideLayout.getVisibility());

        // A sideways drag is no tap.
        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        // The finger moves 70 px along x before it lifts.
        touch(image, MotionEvent.ACTION_MOVE, 120, 50);
        touch(image, MotionEvent.ACTION_UP, 120, 50);
        assertEquals(View.INVISIBLE, ViewpagerActivity.hideLayout.getVisibility());

        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        touch(image, MotionEvent.ACTION_UP, 50, 50);
        // Had the drag toggled the controls, this tap would give INVISIBLE, so VISIBLE here shows
        // that the drag did not.
        assertEquals(View.VISIBLE, ViewpagerActivity.hideLayout.getVisibility());
    }
}
