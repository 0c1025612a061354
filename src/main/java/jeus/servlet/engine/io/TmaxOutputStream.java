/*
 * Writes a servlet response back over a Tmax-framed connection by filling reserved space at the
 * front of the output buffer. getWebServerHeaderSize tells an output adaptor how much room to
 * leave: the Tmax header alone, or that header plus a 96-byte application-data block when the
 * request came through the HTTP gateway (isHttpGW). setWebServerHeader later fills that room just
 * before bytes go out. For gateway requests, getWebServerSpecificBody also supplies a metadata
 * body built from the response headers. webtobClenCount carries a running payload total across
 * calls until the last one writes it out and clears it.
 */
package jeus.servlet.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.tcp.TmaxServletRequestImpl;
import jeus.servlet.tcp.TmaxServletResponse;

public class TmaxOutputStream extends WebServerOutputStream {
	/**
	 * Size of the reserved block that follows the Tmax header for gateway requests. The three
	 * offsets below point into that block; the field at 92 ends exactly at byte 96.
	 */
	private static final int MAX_DT_APPDATA_RSVD_SIZE = 96;
	private static final int WEBTOB_CLEN_OFFSET = 84;
	private static final int WEBTOB_SVCIFLAGS_OFFSET = 88;
	private static final int WEBTOB_SVCICD_OFFSET = 92;

	private final TmaxOutputAdaptor tmaxAdaptor;
	private int webtobClenCount;
	private final TmaxHeader tmaxHeader;

	/**
	 * Set on every setWebServerHeader call and kept afterwards, so they hold the timing of the
	 * most recent header write.
	 */
	long startTime;
	long endTime;

	public TmaxOutputStream(TmaxHeader tmaxHeader, OutputStream os, int timeout) {
		super(os, 0, timeout, true, false);
		this.tmaxHeader = tmaxHeader;
		// The adaptor is built eagerly, but it is not used for output until
		// selectBlockingOutputAdaptor installs it.
		tmaxAdaptor = new TmaxOutputAdaptor(out, this, httpHeader, httpBody);
	}

	public boolean selectBlockingOutputAdaptor() {
		// Only the first selection takes effect; once any adaptor is set, this returns false and
		// leaves it unchanged.
		if (adaptor != null)
			return false;

		adaptor = tmaxAdaptor;
		// Rebinds the adaptor to whatever stream out holds at the moment of selection.
		adaptor.setOutputStream(out);

		return true;
	}

	/**
	 * Returns null for non-gateway requests, so no extra body is written ahead of the content in
	 * that case.
	 */
	byte[] getWebServerSpecificBody() {
		TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;
		if (tmaxreq != null && tmaxreq.isHttpGW) {
			byte[] metadata = makeMetaData();
			if (logger.isLoggable(JeusMessage_WebContainer4._4501_LEVEL))
				logger.log(JeusMessage_WebContainer4._4501_LEVEL, JeusMessage_WebContainer4._4501, String.valueOf(metadata.length));
			return metadata;
		}
		return null;
	}

	/**
	 * With a Tmax header size of H, a gateway request reserves H + 96 bytes and any other request
	 * reserves H bytes; setWebServerHeader relies on the same split.
	 */
	public int getWebServerHeaderSize() {
		TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;
		if (tmaxreq != null && tmaxreq.isHttpGW) {
			if (logger.isLoggable(JeusMessage_WebContainer4._4503_LEVEL))
				logger.log(JeusMessage_WebContainer4._4503_LEVEL, JeusMessage_WebContainer4._4503, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE() + MAX_DT_APPDATA_RSVD_SIZE));
			return tmaxHeader.TMAX_HEADER_SIZE() + MAX_DT_APPDATA_RSVD_SIZE;
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer4._4502_LEVEL))
				logger.log(JeusMessage_WebContainer4._4502_LEVEL, JeusMessage_WebContainer4._4502, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE()));
			return tmaxHeader.TMAX_HEADER_SIZE();
		}
	}


	/**
	 * Stamps the processing time into the response's Tmax header bytes and copies them into buf at
	 * off. For gateway requests it also rewrites msgtype and svcilen and fills the 96-byte block
	 * after the header. totalCount is the full frame length, headers included.
	 */
	public void setWebServerHeader(boolean last, int totalCount, int off, byte[] buf) {
		TmaxServletRequestImpl tmaxreq = (TmaxServletRequestImpl) request;
		TmaxServletResponse tmaxres = (TmaxServletResponse) response;
		byte[] headerBytes = tmaxres.getTmaxHeader();

		startTime = tmaxres.getStartTime();
		endTime = System.currentTimeMillis();

		long processingTime = endTime - startTime;

		// For example, 2345 ms gives sec 2 and msec 345, each written big-endian as two bytes into
		// header bytes 4 to 7.
		short sec = (short) (processingTime / 1000L);
		short msec = (short) (processingTime % 1000L);

		// processing time (seconds, milliseconds)
		headerBytes[4] = (byte) (sec >> 8);
		headerBytes[5] = (byte) sec;
		headerBytes[6] = (byte) (msec >> 8);
		headerBytes[7] = (byte) msec;

		// A non-gateway frame has only the Tmax header in front of its data, so the copy is all
		// that is needed.
		if (!tmaxreq.isHttpGW) {
			System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);
			if (logger.isLoggable(JeusMessage_WebContainer4._4504_LEVEL))
				logger.log(JeusMessage_WebContainer4._4504_LEVEL, JeusMessage_WebContainer4._4504, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));
			return;
		} else {
			// svcilen covers everything after the Tmax header, meaning the reserved block plus the
			// payload.
			int size = totalCount - tmaxHeader.TMAX_HEADER_SIZE();

			int msgtype = TmaxUtil.readInt(headerBytes, tmaxHeader.MSGTYPE_OFFSET());
			TmaxUtil.writeInt(headerBytes, msgtype + 1000, tmaxHeader.MSGTYPE_OFFSET());

			TmaxUtil.writeInt(headerBytes, size, tmaxHeader.SVCILEN_OFFSET());

			System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);
			if (logger.isLoggable(JeusMessage_WebContainer4._4505_LEVEL))
				logger.log(JeusMessage_WebContainer4._4505_LEVEL, JeusMessage_WebContainer4._4505, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));
		}

		// From here on, off addresses the start of the reserved block.
		off += headerBytes.length;

		// Zero-fills the block first, so any field not written below reads as zero.
		for (int i = off; i < off + MAX_DT_APPDATA_RSVD_SIZE; i++)
			buf[i] = 0x00;

		// What is left is the payload alone. For example, H + 96 + 500 becomes 500.
		totalCount -= tmaxHeader.TMAX_HEADER_SIZE();
		totalCount -= MAX_DT_APPDATA_RSVD_SIZE;

		webtobClenCount += totalCount;

		// Metadata length
		buf[off + 0] = 0x0;
		buf[off + 1] = 0x0;
		buf[off + 2] = (byte) 0x27;
		buf[off + 3] = (byte) 0x0F;

		// WebToB Content-Length
		buf[off + WEBTOB_CLEN_OFFSET + 0] = (byte) (totalCount >> 24);
		buf[off + WEBTOB_CLEN_OFFSET + 1] = (byte) (totalCount >> 16);
		buf[off + WEBTOB_CLEN_OFFSET + 2] = (byte) (totalCount >> 8);
		buf[off + WEBTOB_CLEN_OFFSET + 3] = (byte) (totalCount);

		// The type is 1301 when unbuffered, 5301 for a buffered call that is not last, and 5302
		// for the buffered last call; it is stored at block offset 16.
		int type = 1301;
		if (bufferedMode) {
			if (last)
				type = 5302;
			else
				type = 5301;
		}
		buf[off + 16] = (byte) (type >> 24);
		buf[off + 16 + 1] = (byte) (type >> 16);
		buf[off + 16 + 2] = (byte) (type >> 8);
		buf[off + 16 + 3] = (byte) type;

		// WebToB sequence number
		int value = tmaxreq.getWebtobSequenceNumber();
		buf[off + 4] = (byte) (value >> 24);
		buf[off + 4 + 1] = (byte) (value >> 16);
		buf[off + 4 + 2] = (byte) (value >> 8);
		buf[off + 4 + 3] = (byte) value;

		//webtob status
		value = response.getStatus();
		buf[off + 20] = (byte) (value >> 24);
		buf[off + 20 + 1] = (byte) (value >> 16);
		buf[off + 20 + 2] = (byte) (value >> 8);
		buf[off + 20 + 3] = (byte) value;

		// clientid
		value = tmaxreq.getWebtobClientId();
		buf[off + 24] = (byte) (value >> 24);
		buf[off + 24 + 1] = (byte) (value >> 16);
		buf[off + 24 + 2] = (byte) (value >> 8);
		buf[off + 24 + 3] = (byte) (value);

		//webtob etc
		value = tmaxreq.getWebtobEtc();
		buf[off + 28] = (byte) (value >> 24);
		buf[off + 28 + 1] = (byte) (value >> 16);
		buf[off + 28 + 2] = (byte) (value >> 8);
		buf[off + 28 + 3] = (byte) value;

		// WebtoB SVCIFLAGS
		value = tmaxreq.getWebtobSvciFlags();
		buf[off + WEBTOB_SVCIFLAGS_OFFSET + 0] = (byte) (value >> 24);
		buf[off + WEBTOB_SVCIFLAGS_OFFSET + 1] = (byte) (value >> 16);
		buf[off + WEBTOB_SVCIFLAGS_OFFSET + 2] = (byte) (value >> 8);
		buf[off + WEBTOB_SVCIFLAGS_OFFSET + 3] = (byte) (value);

		// WebtoB SVCICD
		value = tmaxreq.getWebtobSvciCd();
		buf[off + WEBTOB_SVCICD_OFFSET + 0] = (byte) (value >> 24);
		buf[off + WEBTOB_SVCICD_OFFSET + 1] = (byte) (value >> 16);
		buf[off + WEBTOB_SVCICD_OFFSET + 2] = (byte) (value >> 8);
		buf[off + WEBTOB_SVCICD_OFFSET + 3] = (byte) (value);

		// The final length is the running sum minus the adaptor's HTTP header size. For example,
		// calls carrying 300 and 200 bytes with 50 header bytes give 450. Clearing the counter
		// keeps the next response from inheriting this one's total.
		if(last) {
			webtobClenCount -= adaptor.getHttpHeaderSize();

			buf[off + WEBTOB_CLEN_OFFSET] = (byte) (webtobClenCount >> 24);
			buf[off + WEBTOB_CLEN_OFFSET + 1] = (byte) (webtobClenCount >> 16);
			buf[off + WEBTOB_CLEN_OFFSET + 2] = (byte) (webtobClenCount >> 8);
			buf[off + WEBTOB_CLEN_OFFSET + 3] = (byte) (webtobClenCount);

			webtobClenCount = 0;
		}
	}

	protected final void webServerFinish() {

	}

	public void clearing() {

	}

	/**
	 * A reused socket keeps its stream open. Otherwise the stream is closed and dropped. If close
	 * throws, the exception is swallowed and out keeps its reference.
	 */
	public void clearing(boolean socketReused) {
		try {
			if (!socketReused && out != null) {
				out.close();
				out = null;
			}
		} catch (IOException ioe) {
			// ignore
		}
	}


	/**
	 * Each record is a four-digit ASCII decimal length, a one-byte tag ('X' for X- headers, 'H'
	 * for other headers, 'O' for the status), then the text. The length counts the text bytes but
	 * not the tag, so header A with value b gives "0003HA\tb". The records end with "0000".
	 */
	private byte[] makeMetaData() {
		TmaxServletResponse tmaxres = (TmaxServletResponse) response;
		Map headerMap = tmaxres.getHeaders();

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			byte[] b;
			Iterator iter = headerMap.keySet().iterator();
			String key, value;
			ArrayList list;
			Iterator it2;
			while (iter.hasNext()) {
				key = (String) iter.next();
				list = (ArrayList) headerMap.get(key);
				// Header names whose value list is null or empty produce no record.
				if (list != null && list.size() != 0) {
					// The response's own Content-Length is skipped here, so exactly one such
					// record is written, with the adaptor's buffer count.
					if (key.equals("Content-Length"))
						continue;
					it2 = list.iterator();
					while (it2.hasNext()) {
						value = (String) it2.next();
						if (key.startsWith("X-")) {
							bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
							bout.write('X');
							b = (key + "\t" + value).getBytes();
							bout.write(b);
						} else {
							bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
							bout.write('H');
							b = (key + "\t" + value).getBytes();
							bout.write(b);
						}
						if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL))
							logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[] {key, value});
					}
				}
			}

			key = "Content-Length";
			value = String.valueOf(adaptor.getBufferCount());
			bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1));
			bout.write('H');
			b = (key + "\t" + value).getBytes();
			bout.write(b);
			if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL))
				logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[] {key, value});

			//status
			String status = Integer.toString(tmaxres.getStatus());
			// A status of 200 becomes "0003O200".
			bout.write(convertLength(status.getBytes().length));
			bout.write('O');
			b = status.getBytes();
			bout.write(b);
			if (logger.isLoggable(JeusMessage_WebContainer4._4508_LEVEL))
				logger.log(JeusMessage_WebContainer4._4508_LEVEL, JeusMessage_WebContainer4._4508, status);

			bout.write("0000".getBytes());
			return bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0000".getBytes();
	}

	/**
	 * Left-pads the decimal digits of len with '0' up to four bytes, so 42 becomes "0042". The
	 * caller must pass a value of at most four digits.
	 */
	private byte[] convertLength(int len) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = '0';
		String s = String.valueOf(len);
		byte[] bb = s.getBytes();

		int off = 4 - bb.length;
		System.arraycopy(bb, 0, b, off, bb.length);
		return b;
	}
}
