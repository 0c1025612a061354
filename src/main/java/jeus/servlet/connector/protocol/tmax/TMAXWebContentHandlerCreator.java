/*
 * Builds the stream reader for TMAX connections. Each reader gets a fresh NIOContentBuffer,
 * wrapped by contentBufferWrapper when one is set, plus the dispatcher config given at
 * construction. No timeout action is supplied, the unique sequence is always 0, and destroy()
 * drops the config reference after the parent cleanup.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.IOException;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.protocol.message.NIOContentBuffer;
import jeus.servlet.connector.WebContentHandlerCreator;
import jeus.servlet.tcp.TCPDispatcherConfig;

public class TMAXWebContentHandlerCreator extends WebContentHandlerCreator {
  private TCPDispatcherConfig dispatcherConfig;

  public TMAXWebContentHandlerCreator(ClassLoader classloader, TCPDispatcherConfig dispatcherConfig) {
    super(classloader);
    this.dispatcherConfig = dispatcherConfig;
  }

  public StreamContentReader createContentReader(StreamHandlerImpl handler, int selectorType) throws IOException {
    TMAXWebStreamContentReader reader = null;
    StreamContentBuffer contentBuffer = new NIOContentBuffer(handler, classloader);

    // With a wrapper, the selector type chooses how the wrapper builds the buffer around the NIO
    // one.
    if (contentBufferWrapper == null) {
      reader = new TMAXWebStreamContentReader(handler, contentBuffer, dispatcherConfig);
    } else {
      reader = new TMAXWebStreamContentReader(
          handler,
          contentBufferWrapper.createStreamContentBuffer(selectorType, contentBuffer, handler),
          dispatcherConfig);
    }

    return reader;
  }

  @Override
  public TimeoutAction createTimeoutAction() {
    // Returns null, so no timeout action is registered for these handlers.
    return null;
  }

  @Override
  public int getUniqueSequence() {
    return 0;
  }

  @Override
  public void destroy() {
    super.destroy();
    dispatcherConfig = null;
  }
}
