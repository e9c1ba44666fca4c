/*
 * Asks a remote endpoint for the latest version of this package and shows a dialog when it is
 * newer than the installed one. checkForUpdate posts the package name through HttpRequest. The
 * response handler parses the JSON and, when "error" is "false", passes the data fields to
 * checkVersion. checkVersion compares version codes and calls showUpdateDialog, whose buttons
 * either open a store listing or finish the Activity. Parse and number errors raised inside the
 * handler are caught there and only logged.
 */
package mibevan.webcapture.h;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import mibevan.webcapture.d.HttpRequest;
import mibevan.webcapture.d.RequestParams;
import mibevan.webcapture.d.ResponseHandler;
import mibevan.webcapture.d.ResultListener;

import org.json.JSONObject;

public class UpdateChecker {

    private Context context;

    public UpdateChecker(Context context){
        this.context=context;
    }

    /**
     * A missing field arrives as "", so parseInt throws; because the call is made inside the
     * handler's try block, that exception ends as the "Error Parsing Data" log.
     */
    private void checkVersion(String onlineVersionCode, String updateType, String extraInfo){

        int onlineCode = Integer.parseInt(onlineVersionCode.trim());
        int updateRequired = Integer.parseInt(updateType.trim());

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Only a strictly greater code shows the dialog; for example, 12 online against 11
            // installed does, and 12 against 12 does not.
            if (onlineCode > info.versionCode){
                showUpdateDialog(updateRequired,extraInfo);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openPlayStore(String pkgName){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
        context.startActivity(intent);
    }

    /**
     * The second argument receives extraInfo from the server and is used only as the package id of
     * the other listing when type is 2.
     */
    private void showUpdateDialog(int type, final String pkgName){

        final boolean forced;
        final boolean openStore;
        String message;

        // type 1 forces the update, type 2 sends the user to another store listing
        if (type == 1) {
            message = "Outdated version please update to latest version!...";
            openStore = false;
            forced = true;
        } else if (type == 2) {
            message = "App has been removed from play store, download from new Link";
            openStore = true;
            forced = false;
        } else {
            message = "New Update is available!";
            openStore = false;
            forced = false;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Type 2 opens the listing named by the server; the other types open this
                        // app's own listing.
                        if (openStore) {
                            openPlayStore(pkgName);
                        } else {
                            openOwnStorePage();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // For types 1 and 2, Cancel closes the activity, which requires the
                        // context to be an Activity; for other types it only dismisses the dialog.
                        if (forced || openStore) {
                            ((Activity) context).finish();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back and outside taps cannot dismiss the dialog, so the user has to press one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setTitle("Update");
        builder.setMessage(message);
        builder.setPositiveButton("Update", dialogClickListener);
        builder.setNegativeButton("Cancel", dialogClickListener);
        builder.show();
    }

    private void openOwnStorePage(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    public void checkForUpdate(){
        HttpRequest request=new HttpRequest(context, UpdateKeys.updateUrl, HttpRequest.Method.POST, new ResponseHandler() {
            @Override
            public RequestParams handleResponse(int responseCode, String response) {
                String error;
                String pkgName;
                String versionCode;
                String extraInfo;
                String updateRequired;

                Log.e("RESPONSE", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    error = jsonObject.optString("error");
                    // optString turns a JSON boolean false into "false", so both forms match; a
                    // missing key gives "" and the response is ignored.
                    if (error.equals("false")) {
                        // A missing "data" object makes the next line throw NullPointerException,
                        // which the catch below logs.
                        jsonObject = jsonObject.optJSONObject("data");
                        pkgName = jsonObject.optString(UpdateKeys.pkgNameKey);
                        versionCode = jsonObject.optString(UpdateKeys.versionCodeKey);
                        updateRequired=jsonObject.optString(UpdateKeys.updateRequiredKey);
                        extraInfo=jsonObject.optString(UpdateKeys.extraInfoKey);
                        checkVersion(versionCode, updateRequired, extraInfo);
                    }
                } catch (Exception e) {
                    Log.e("RESPONSE", "Error Parsing Data");
                }
                return null;
            }


        }, new ResultListener() {
                @Override
                public void onResult(RequestParams parms) {

                }
        });

        // The package name is sent under the same key that the response uses for it.
        request.addParam(UpdateKeys.pkgNameKey, context.getPackageName());
        request.execute();

    }

}
