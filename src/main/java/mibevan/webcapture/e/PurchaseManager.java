/*
 * Wraps the anjlab BillingProcessor to sell one in-app product that the purchase dialog says
 * removes ads. The constructor creates the processor at once. Its purchase, initialization and
 * history-restore callbacks all lead to savePurchased, which writes a "Purchased" marker to
 * private SharedPreferences and sends a menu broadcast, followed by a second broadcast for
 * fragments. showPurchaseDialog starts a purchase only after billingReady has been set, and only
 * the initialization callback sets it. The context must be an Activity for the purchase call,
 * which casts it.
 */
package mibevan.webcapture.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import mibevan.webcapture.R;

import java.util.List;

public class PurchaseManager {

    private final static String licenseKey = String.valueOf(R.string.license_key);
    private final static String publicKey = null;

    private BillingProcessor billingClient;
    private Context context;
    /**
     * Set only in onBillingInitialized; until then the Purchase button shows a toast and does
     * nothing else.
     */
    private boolean billingReady=false;

    public PurchaseManager(Context context){
        this.context = context;
        initBilling();
    }

    private void initBilling(){
        // Shows a notice only; the method does not return, so the processor is still created
        // below.
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        billingClient = new BillingProcessor(context, licenseKey, publicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // savePurchased sends its own broadcast after writing the flag, so both receivers
                // run after the in-memory preference is updated.
                savePurchased();
                sendFragmentsCheck();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                // Set before listing products so the dialog can purchase even if the loop below
                // throws.
                billingReady = true;
                List<String> purchases = billingClient.listOwnedProducts();
                // Each owned entry equal to the product id writes the flag and sends both
                // broadcasts; nothing here clears the flag when the product is absent.
                for (String i : purchases)
                {
                    if (i.equals("mibevan.webcapture.purchased")){
                        savePurchased();
                        sendFragmentsCheck();
                    }
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Same check as on initialization, repeated after a history restore.
                List<String> purchases = billingClient.listOwnedProducts();
                for (String i : purchases)
                {
                    if (i.equals("mibevan.webcapture.purchased")){
                        savePurchased();
                        sendFragmentsCheck();
                    }
                }
            }
        });
    }

    private void sendPurchasingCheck() {
        String action = "mibevan.webcapture_action_menu.purchasing_check";
        Log.e("BC_",  "SENT");
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Second broadcast with a separate action, sent after every save so fragment receivers can
     * recheck.
     */
    private void sendFragmentsCheck() {
        String action = "mibevan.webcapture_action_menu.purchasing_check_fragments";
        Log.e("BC_",  "SENT");
        context.sendBroadcast(new Intent(action));
    }

    private void savePurchased(){
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously,
        // so readers right after the broadcast see "Purchased".
        SharedPreferences.Editor editor = context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE).edit();
        editor.putString("Value", "Purchased");
        editor.apply();
        sendPurchasingCheck();
    }

    private void showToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the processor assigned in the constructor.
     */
    public BillingProcessor getBillingClient(){
        return(billingClient);
    }

    public void showPurchaseDialog(){

        AlertDialog.Builder build;

        // API 21 and above get the Material light alert theme; older versions use the default
        // dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            build = new AlertDialog.Builder(context,android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            build =  new AlertDialog.Builder(context);
        }
        build.setTitle(Html.fromHtml("<font color='#332348'>Purchase App</font>"))
                .setMessage("Ads will be removed by purchasing app.")
                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both checks must pass; if billingReady is true but the processor reports
                        // it is not initialized, the click does nothing and shows no message.
                        if (!billingReady){
                            showToast("Billing not initialized.");
                            return;
                        }

                        if (billingClient.isInitialized()) {
                            // The cast throws ClassCastException unless the context given to the
                            // constructor is an Activity.
                            billingClient.purchase((Activity) context, "mibevan.webcapture.purchased");
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        final AlertDialog dialog = build.create();
        dialog.show();

        // getButton returns the buttons only after the dialog is shown, so the coloring has to
        // follow show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
    }
}
