/*
 * Writes servlet responses back over a TMAX connection, putting a Tmax version-4 header taken from
 * the response in front of each outgoing buffer. For plain requests that header is copied
 * unchanged. For HTTP gateway requests the header's length field is rewritten and a 96-byte block
 * of big-endian integers follows it, carrying sequence, status, client and flag values plus this
 * chunk's and the whole response's body lengths. Gateway requests also get a metadata body that
 * encodes the response headers and status as length-prefixed text records. The adaptor built in
 * initializeAdaptor becomes the active output adaptor only through selectOutputAdaptor, and only
 * once.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jeus.servlet.connector.NIOTmaxOutputAdaptor;
import jeus.servlet.connector.NIOWebServerOutputStream;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer4;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.tcp.TmaxServletResponse;

public class TMAXOutputStream extends NIOWebServerOutputStream {

	// for Ver-4
	private static final TmaxHeader tmaxHeader = new TmaxHeaderVer4();
	/**
	 * Running payload total across the chunks of one gateway response; it is written and reset to
	 * zero when the last chunk's header is filled.
	 */
	private int webtobClenCount = 0;
	long startTime;
	long endTime;

	private NIOTmaxOutputAdaptor tmaxOutputAdaptor;
	
    public TMAXOutputStream(int bufsize, int timeout) {
        super(bufsize, timeout);
    }

    @Override
	protected void initializeAdaptor() {
		// Built here but only made the active adaptor later, when selectOutputAdaptor runs.
		tmaxOutputAdaptor = new NIOTmaxOutputAdaptor(out, this, httpHeader, httpBody);
	}
    
	@Override
	public int getWebServerHeaderSize() {
		TMAXServletRequestImpl tmaxreq = (TMAXServletRequestImpl) request;

		// HTTP gateway messages carry an extra 96-byte block after the Tmax header
		if ((tmaxreq != null) && tmaxreq.isHttpGW) {

			if (logger.isLoggable(JeusMessage_WebContainer4._4503_LEVEL))
				logger.log(JeusMessage_WebContainer4._4503_LEVEL, JeusMessage_WebContainer4._4503, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE() + 96));
			// Reserves room for the Tmax header plus the 96-byte gateway block, which
			// setWebServerHeader fills at the same offset.
			return tmaxHeader.TMAX_HEADER_SIZE() + 96;
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer4._4502_LEVEL))
				logger.log(JeusMessage_WebContainer4._4502_LEVEL, JeusMessage_WebContainer4._4502, String.valueOf(tmaxHeader.TMAX_HEADER_SIZE()));
			return tmaxHeader.TMAX_HEADER_SIZE();
		}
	}

	/**
	 * Fills the reserved area at buf[off] for one outgoing chunk; totalCount is the chunk's full
	 * length including that area, and last marks the response's final chunk.
	 */
	@Override
	public void setWebServerHeader(boolean last, int totalCount, int off, byte[] buf) {
		TMAXServletRequestImpl tmaxreq = (TMAXServletRequestImpl) request;

		TmaxServletResponse tmaxres = (TmaxServletResponse) response;
		byte[] headerBytes = tmaxres.getTmaxHeader();
		startTime = tmaxres.getStartTime();
		endTime = System.currentTimeMillis();
		long processingTime = endTime - startTime;
		short sec = (short) (processingTime / 1000);
		short msec = (short) (processingTime % 1000);

		if (tmaxreq.isHttpGW == false) {
			// Plain requests get the response's header bytes copied as they are, with no gateway
			// block.
			System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);

			if (logger.isLoggable(JeusMessage_WebContainer4._4504_LEVEL))
				logger.log(JeusMessage_WebContainer4._4504_LEVEL, JeusMessage_WebContainer4._4504, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));
		}
		else {
			// The length field covers everything after the Tmax header, that is the 96-byte block
			// plus payload; e.g. totalCount = header size + 96 + 400 stores 496.
			int size = totalCount - tmaxHeader.TMAX_HEADER_SIZE();

			int msgtype = TmaxUtil.readInt(headerBytes, tmaxHeader.MSGTYPE_OFFSET());
			TmaxUtil.writeInt(headerBytes, msgtype, tmaxHeader.MSGTYPE_OFFSET());
			TmaxUtil.writeInt(headerBytes, size, tmaxHeader.SVCILEN_OFFSET());
			System.arraycopy(headerBytes, 0, buf, off, headerBytes.length);

			if (logger.isLoggable(JeusMessage_WebContainer4._4505_LEVEL))
				logger.log(JeusMessage_WebContainer4._4505_LEVEL, JeusMessage_WebContainer4._4505, String.valueOf(TmaxUtil.readInt(headerBytes, tmaxHeader.SVCILEN_OFFSET())));

			int value;

			// fill the 96-byte gateway block that follows the Tmax header (big-endian ints)
			off = off + headerBytes.length;
			// Zeroes the whole block so every byte not set below goes out as zero.
			for (int i = off; i < off + 96; i++) buf[i] = 0;

			// totalCount is left holding only this chunk's payload (400 in the example), which is
			// stored at offset 84 and added to the running total.
			totalCount -= tmaxHeader.TMAX_HEADER_SIZE();
			totalCount -= 96;
			webtobClenCount += totalCount;
			buf[off+0] = 0; buf[off+1] = 0; buf[off+2] = '\'';
			buf[off+3] = 0xF;

			buf[off+84] = (byte)(totalCount >> 24);
			buf[off+84+1] = (byte)(totalCount >> 16);
			buf[off+84+2] = (byte)(totalCount >> 8);
			buf[off+84+3] = (byte)totalCount;

			int type = 1301;
			// Type field at offset 16 is 1301 outside buffered mode; in buffered mode it is 5301
			// for intermediate chunks and 5302 for the last one.
			if (bufferedMode) {
				if (last) {
					type = 5302;
				} else {
					type = 5301;
				}
			}
			buf[off+16] = (byte)(type >> 24);
			buf[off+16+1] = (byte)(type >> 16);
			buf[off+16+2] = (byte)(type >> 8);
			buf[off+16+3] = (byte)type;

			// Each request or response value is written big-endian: sequence number at 4, status
			// at 20, client id at 24, the getWebtobEtc value at 28, svci flags at 88 and svci cd
			// at 92.
			value = tmaxreq.getWebtobSequenceNumber();
			buf[off+4] = (byte)(value >> 24);
			buf[off+4+1] = (byte)(value >> 16);
			buf[off+4+2] = (byte)(value >> 8);
			buf[off+4+3] = (byte)value;

			value = response.getStatus();
			buf[off+20] = (byte)(value >> 24);
			buf[off+20+1] = (byte)(value >> 16);
			buf[off+20+2] = (byte)(value >> 8);
			buf[off+20+3] = (byte)value;

			value = tmaxreq.getWebtobClientId();
			buf[off+24] = (byte)(value >> 24);
			buf[off+24+1] = (byte)(value >> 16);
			buf[off+24+2] = (byte)(value >> 8);
			buf[off+24+3] = (byte)value;

			value = tmaxreq.getWebtobEtc();
			buf[off+28] = (byte)(value >> 24);
			buf[off+28+1] = (byte)(value >> 16);
			buf[off+28+2] = (byte)(value >> 8);
			buf[off+28+3] = (byte)value;

			value = tmaxreq.getWebtobSvciFlags();
			buf[off+88] = (byte)(value >> 24);
			buf[off+88+1] = (byte)(value >> 16);
			buf[off+88+2] = (byte)(value >> 8);
			buf[off+88+3] = (byte)value;

			value = tmaxreq.getWebtobSvciCd();
			buf[off+92] = (byte)(value >> 24);
			buf[off+92+1] = (byte)(value >> 16);
			buf[off+92+2] = (byte)(value >> 8);
			buf[off+92+3] = (byte)value;


			// Only the last chunk carries the accumulated payload minus the adaptor's HTTP header
			// size at offset 32; e.g. chunks of 400 and 300 with a 120-byte HTTP header give 580.
			// Resetting afterwards makes the next response start counting from zero.
			if (last) {
				webtobClenCount -= adaptor.getHttpHeaderSize();
				buf[off+32] = (byte)(webtobClenCount >> 24);
				buf[off+32+1] = (byte)(webtobClenCount >> 16);
				buf[off+32+2] = (byte)(webtobClenCount >> 8);
				buf[off+32+3] = (byte)webtobClenCount;


				webtobClenCount = 0;
			}
		}
	}

    @Override
    protected void webServerFinish() {

    }

    /**
     * Metadata is produced only for gateway requests; plain requests, or no bound request, give
     * null.
     */
    public byte[] getWebServerSpecificBody() { // for metadata
        TMAXServletRequestImpl tmaxreq = (TMAXServletRequestImpl) request;
        byte[] metadata;
        if ((tmaxreq != null) && (tmaxreq.isHttpGW)) {
            metadata = makeMetaData();

            if (logger.isLoggable(JeusMessage_WebContainer4._4501_LEVEL))
                logger.log(JeusMessage_WebContainer4._4501_LEVEL, JeusMessage_WebContainer4._4501, String.valueOf(metadata.length));
            return metadata;
        }
        return null;
    }

    /**
     * Each header value becomes a record made of a four-digit ASCII length, a type letter, then
     * key, tab and value, where the length counts only key, tab and value bytes. Names starting
     * with X- get type X, all others H; e.g. Cache-Control with no-cache becomes
     * 0022HCache-Control, a tab, then no-cache.
     */
    private byte[] makeMetaData() {
        TmaxServletResponse tmaxres = (TmaxServletResponse) response;
        byte[] metadata;
        Map headerMap = tmaxres.getHeaders();
        String key;
        String value;

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext(); ) {
                key = (String) iter.next();
                ArrayList list = (ArrayList) headerMap.get(key);

                // Content-Length is skipped here and written once below from the adaptor's
                // buffered byte count, so any value the application set is not sent.
                if (list == null || list.size() == 0 || key.equals("Content-Length"))
                    continue;

                for (Iterator it2 = list.iterator(); it2.hasNext(); ) {

                    value = (String) it2.next();

                    if (key.startsWith("X-")) {
                        bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1)); //count "\t". value => convert to array
                        bout.write('X');
                        bout.write((key + "\t" + value).getBytes());
                    } else {
                        bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1)); //count "\t". value => convert to array
                        bout.write('H');
                        bout.write((key + "\t" + value).getBytes());
                    }
                    if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL))
                        logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[]{key, value});

                }
            }

            key = "Content-Length";
            value = String.valueOf(adaptor.getBufferCount());
            bout.write(convertLength(key.getBytes().length + value.getBytes().length + 1)); //count "\t". value => convert to array
            bout.write('H');
            bout.write((key + "\t" + value).getBytes());
            if (logger.isLoggable(JeusMessage_WebContainer4._4507_LEVEL))
                logger.log(JeusMessage_WebContainer4._4507_LEVEL, JeusMessage_WebContainer4._4507, new String[]{key, value});

            // The status record's length counts only its digits, e.g. 0003O200, and the trailing
            // 0000 marks the end of all records.
            String status = Integer.toString(tmaxres.getStatus());
            bout.write(convertLength(status.getBytes().length));
            bout.write('O');
            bout.write(status.getBytes());
            if (logger.isLoggable(JeusMessage_WebContainer4._4508_LEVEL))
                logger.log(JeusMessage_WebContainer4._4508_LEVEL, JeusMessage_WebContainer4._4508, status);

            bout.write("0000".getBytes());
            metadata = bout.toByteArray();
            return metadata;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0000".getBytes();
    }

    // writes len as four zero-padded ASCII digits
    private byte[] convertLength(int len) {
        // Right-aligns the decimal digits over a '0' fill, so 22 becomes 0022; a value above 9999
        // makes off negative and arraycopy throws.
        byte[] b = new byte[4];

        for (int i = 0; i < 4; i++) b[i] = '0';
        String s = String.valueOf(len);
        byte[] bb = s.getBytes();
        int off = 4 - bb.length;
        System.arraycopy(bb, 0, b, off, bb.length);
        return b;
    }

    @Override
    public boolean selectOutputAdaptor() {
        // Only the first call installs the adaptor; later calls keep the current one and return
        // false.
        if (adaptor != null)
            return false;

        adaptor = tmaxOutputAdaptor;
        ensureUserBody();
        adaptor.setStreamHandlerImpl(streamHandler);

        return true;
    }
}
