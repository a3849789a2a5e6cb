/*
 * Created by Platform in demo mode; the constructor keeps none of its arguments.
 */
package common;

public final class UrlRequest {

    public UrlRequest(String url, String[] prefixes, int index) {
    }
}
