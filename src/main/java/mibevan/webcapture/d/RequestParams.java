/*
 * Request options object returned by response handlers and passed to result listeners.
 */
package mibevan.webcapture.d;

public class RequestParams {
    public void setCacheable(boolean value) {

    }

    public void setBody(String body) {

    }
}
