package mibevan.webcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startShowsBothTabsAndTheFabMenu() throws Exception {
        TestSupport.file(TestSupport.CAPTURES, "a.png", 2048, 1000);
        MainActivity activity = TestSupport.start();
        assertEquals(2, MainActivity.tabLayout.getTabCount());
        assertEquals("Images", MainActivity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("PDF", MainActivity.tabLayout.getTabAt(1).getText().toString());
        assertNotNull(MainActivity.fabMenu);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        GridView grid = pager.getChildAt(0).findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
    }
}
