package mibevan.webcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;

import mibevan.webcapture.e.PurchaseManager;
import mibevan.webcapture.h.UpdateKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

    /** Waits up to 5 s for the answer of the update server. */
    private static AlertDialog updateDialog() {
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() == null; i++) {
            TestSupport.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void forcedUpdateCancelFinishes() throws Exception {
        TestSupport.updateServerLists("mibevan.webcapture,2,1,");
        MainActivity activity = TestSupport.start();
        AlertDialog dialog = updateDialog();
        assertEquals("Outdated version please update to latest version!...", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void movedAppUpdateOpensTheNewStorePage() throws Exception {
        TestSupport.updateServerLists("mibevan.webcapture,5,2,com.example.moved");
        MainActivity activity = TestSupport.start();
        AlertDialog dialog = updateDialog();
        assertEquals("App has been removed from play store, download from new Link", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.moved", intent.getDataString());
    }

    @Test
    public void optionalUpdateOpensTheOwnStorePageAndCancelStays() throws Exception {
        TestSupport.updateServerLists("mibevan.webcapture,2,0,");
        MainActivity activity = TestSupport.start();
        AlertDialog dialog = updateDialog();
        assertEquals("New Update is available!", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("https://play.google.com/store/apps/details?id=mibevan.webcapture",
                shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noUpdateDialogForAnUnknownPackageASameVersionOrNoServer() throws Exception {
        TestSupport.updateServerLists("com.example.other,9,1,");
        TestSupport.start();
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.updateServerLists("mibevan.webcapture,1,1,");
        TestSupport.start();
        assertNull(ShadowDialog.getLatestDialog());

        UpdateKeys.updateUrl = "http://127.0.0.1:1/";
        TestSupport.start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void purchaseMenuItemShowsTheDialogAndBuysNothingWithoutTheStore() throws Exception {
        // No store on this device: its billing service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MainActivity activity = TestSupport.start();
        shadowOf(activity).clickMenuItem(R.id.purchase);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ads will be removed by purchasing app.", message(dialog));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        assertEquals("", purchased().getString("Value", ""));
    }

    @Test
    public void aProductReportedPurchasedIsSavedAndBroadcast() throws Exception {
        MainActivity activity = TestSupport.start();
        PurchaseManager purchaseManager = ReflectionHelpers.getField(activity, "purchaseManager");
        BillingProcessor.IBillingHandler handler = ReflectionHelpers.getField(purchaseManager.getBillingClient(), "eventHandler");
        handler.onProductPurchased("mibevan.webcapture.purchased", null);
        assertEquals("Purchased", purchased().getString("Value", ""));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "mibevan.webcapture_action_menu.purchasing_check_fragments".equals(i.getAction())));
    }

    @Test
    public void bannerShownUnlessPurchased() throws Exception {
        RelativeLayout container = TestSupport.start().findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof AdView);

        purchased().edit().putString("Value", "Purchased").commit();
        container = TestSupport.start().findViewById(R.id.ad_container);
        assertEquals(0, container.getChildCount());
    }

    private static SharedPreferences purchased() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
    }
}
