package mibevan.webcapture;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import mibevan.webcapture.adapters.ImagePagerAdapter;
import mibevan.webcapture.f.CaptureLoader;

/**
 * Pages through the captures full size. The optional int extra "position" picks the first page.
 */
public class ViewpagerActivity extends AppCompatActivity {

    /**
     * The controls over the pager; a tap on an image toggles them.
     */
    public static View hideLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);
        hideLayout = findViewById(R.id.hide_layout);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(this, new CaptureLoader(this).loadInBackground()));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
