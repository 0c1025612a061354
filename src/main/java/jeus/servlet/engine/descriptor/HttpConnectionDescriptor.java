package jeus.servlet.engine.descriptor;

/**
 * Adds HTTP/2 data to a connection descriptor. The support flag and the settings object are set
 * separately, so the flag can be true while getHttp2Descriptor is still null.
 */
public class HttpConnectionDescriptor extends ConnectionDescriptor {

	private Http2Descriptor http2Descriptor;
	private boolean supportHttp2;

	public void setHttp2Descriptor(Http2Descriptor http2Descriptor) {
		this.http2Descriptor = http2Descriptor;
	}

	public Http2Descriptor getHttp2Descriptor() {
		return http2Descriptor;
	}

	public void setSupportHttp2(boolean supportHttp2) {
		this.supportHttp2 = supportHttp2;
	}

	public boolean isSupportHttp2() {
		return supportHttp2;
	}
}
