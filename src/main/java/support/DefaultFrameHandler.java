/*
 * Implements the FrameHandler callbacks as a sink. Data payloads are skipped from the source,
 * header and reset callbacks do nothing, and every boolean callback returns true.
 */
package support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;
import stream.control.FrameHandler;

/**
 * Accepts every frame and discards the data it carries.
 */
public final class DefaultFrameHandler implements FrameHandler {

    @Override
    public boolean onData(int streamId, BufferedSource source, int length, boolean inFinished) {
        try {
            // Skipping consumes exactly the payload length, so whatever follows stays unread in
            // the source. A read failure is rethrown unchecked because this method declares no
            // checked exception.
            source.skip(length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public boolean onHeaders(int streamId, List<Header> requestHeaders) {
        return true;
    }

    @Override
    public boolean onHeadersFinished(int streamId, List<Header> responseHeaders, boolean inFinished) {
        return true;
    }

    @Override
    public void onRstStream(int streamId, ErrorCode errorCode) {
    }
}
