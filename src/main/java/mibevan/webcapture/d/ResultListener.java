/*
 * Callback invoked with the request options once a request completes.
 */
package mibevan.webcapture.d;

public interface ResultListener {
    public void onResult(RequestParams parms);
}
