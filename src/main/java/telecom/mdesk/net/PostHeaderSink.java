/*
 * Adapts an HttpPost to RequestHeaders.HeaderSink so the header code can write to the request.
 */
package telecom.mdesk.net;

import org.apache.http.client.methods.HttpPost;

import telecom.mdesk.net.RequestHeaders.HeaderSink;

public final class PostHeaderSink implements HeaderSink {

    private final HttpPost post;

    public PostHeaderSink(HttpPost request) {
        this.post = request;

    }

    /**
     * setHeader replaces any existing values for the name; addHeader below appends one more.
     */
    @Override
    public final void setHeader(String name, String value) {
        post.setHeader(name, value);
    }

    @Override
    public final void addHeader(String name, String value) {
        post.addHeader(name, value);
    }

}
