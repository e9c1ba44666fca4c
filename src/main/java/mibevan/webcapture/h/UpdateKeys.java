/*
 * Endpoint URL and field names shared by the update request and the response parsing.
 */
package mibevan.webcapture.h;

public class UpdateKeys {

    public static String updateUrl = "http://api.example/web_api/live_apps/getfromserver.php";

    /**
     * Used both as the POST parameter name and as a response field.
     */
    public static String pkgNameKey = "pkg_name";
    public static String versionCodeKey = "version_code";
    public static String updateRequiredKey = "update_required";
    public static String extraInfoKey = "extra_info";

}
