/*
 * Callback that turns an HTTP status and body into request options.
 */
package mibevan.webcapture.d;

public interface ResponseHandler {
    public RequestParams handleResponse(int responseCode, String response);
}
