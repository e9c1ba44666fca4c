/*
 * Loads interstitial ads and places adaptive banner ads using a Context that must be an Activity,
 * because banner sizing casts it to one. The constructor reads the "Value" entry from the
 * "check_Purchased" preferences and starts an interstitial load only when that value is not
 * "Purchased". A missing entry reads as the empty string, so it still loads. Each closed
 * interstitial triggers a fresh load, so one stays requested. Nothing in this class shows an
 * interstitial.
 */
package mibevan.webcapture.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mibevan.webcapture.R;

public class AdsHelper {
    /**
     * Must be an Activity for showBanner to work, since getAdSize casts it.
     */
    private Context context;
    private InterstitialAd interstitialAd;


    public AdsHelper(Context context) {
        this.context=context;

        String purchased = getPurchasedValue();

        // No interstitials once the app has been purchased
        if (!purchased.equals("Purchased")){
            loadInterstitial();
        }

    }

    private AdRequest buildAdRequest(){
        return new AdRequest.Builder().build();
    }

    /**
     * Converts the screen width from pixels to dp, because the anchored adaptive size takes a dp
     * width. For example, 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize(){

        Display display=((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics=new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density=outMetrics.density;
        float widthPixel=outMetrics.widthPixels;
        int adWidth=(int)(widthPixel/density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private String getPurchasedValue() {
        SharedPreferences prefs=context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        return prefs.getString("Value", "");
    }

    /**
     * Each call replaces the field with a new InterstitialAd, so a closed ad is never reused.
     */
    public void loadInterstitial(){
        interstitialAd=new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstial_adds_keys));

        interstitialAd.loadAd(buildAdRequest());

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {

                loadInterstitial();

                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    public void showBanner(RelativeLayout container){

        AdView bannerAdView=new AdView(context);
        bannerAdView.setAdUnitId(context.getString(R.string.banner_adds_key));

        container.addView(bannerAdView);

        // The size is set before loadAd because an AdView needs a size before it can load.
        bannerAdView.setAdSize(getAdSize());

        bannerAdView.loadAd(buildAdRequest());
    }


}
