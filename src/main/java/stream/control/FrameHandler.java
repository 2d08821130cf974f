/*
 * Callbacks for HTTP/2 stream events: incoming data, request headers, finished response headers
 * and stream resets, each keyed by stream id. DEFAULT is a shared DefaultFrameHandler instance.
 */
package stream.control;

import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;
import support.DefaultFrameHandler;

public interface FrameHandler {
    public static final FrameHandler DEFAULT = new DefaultFrameHandler();

    boolean onData(int streamId, BufferedSource source, int length, boolean inFinished);

    boolean onHeaders(int streamId, List<Header> requestHeaders);

    boolean onHeadersFinished(int streamId, List<Header> responseHeaders, boolean inFinished);

    void onRstStream(int streamId, ErrorCode errorCode);
}
