/*
 * Tests HTTP/2 flow-control windows. A stream's window starts from the client's
 * INITIAL_WINDOW_SIZE, while the connection window stays at 65535 whatever that setting is. When
 * the setting changes later, an open stream's remaining window moves by the difference. takeWindow
 * returns the amount granted, capped by what is left in the window.
 */
package jeus.servlet.connection.unified.http2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Flow-control windows of an HTTP/2 connection (RFC 7540 6.9): what the server may send before the peer's updates. */
public class Http2ContextTest {

    /**
     * Client settings are applied before stream 1 is created, so the stream starts from their
     * initial window.
     */
    private static Http2Stream openStream(Http2Context context, Http2Settings clientSettings) {
        context.setClientSettings(clientSettings);
        Http2Stream stream = new Http2Stream(1, null);
        context.putStream(1, stream);
        return stream;
    }

    @Test
    public void connectionWindowIs65535WhateverTheStreamsInitialWindow() {
        Http2Context context = new Http2Context(new Http2Settings());
        Http2Stream stream = openStream(context, new Http2Settings());
        // Asking for 1048576 bytes grants only the default window of 65535.
        assertEquals(65535, stream.takeWindow(1 << 20));
        assertEquals(65535, context.takeWindow(1 << 20));

        Http2Settings large = new Http2Settings();
        large.setSetting(Http2Settings.INITIAL_WINDOW_SIZE, 1 << 20);
        context = new Http2Context(new Http2Settings());
        stream = openStream(context, large);
        // The stream grants the full 1048576 from the larger setting, while the connection still
        // caps at 65535.
        assertEquals(1 << 20, stream.takeWindow(1 << 24));
        assertEquals(65535, context.takeWindow(1 << 24));
    }

    @Test
    public void newInitialWindowMovesOpenStreamsByTheDifference() {
        Http2Context context = new Http2Context(new Http2Settings());
        Http2Stream stream = openStream(context, new Http2Settings());
        assertEquals(1000, stream.takeWindow(1000));
        Http2Settings changed = new Http2Settings();
        changed.setSetting(Http2Settings.INITIAL_WINDOW_SIZE, 100000);
        context.setClientSettings(changed);
        // After 1000 is taken, 64535 remains; raising the initial window from 65535 to 100000 adds
        // 34465, which leaves 99000.
        assertEquals(100000 - 1000, stream.takeWindow(1 << 20));
    }
}
