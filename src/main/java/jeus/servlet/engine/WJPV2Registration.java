/*
 * Builds and parses the binary messages of version 2 of the WJP protocol that a WebtoB connection
 * exchanges: the registration request, the registration reply, and header-only shutdown, suspend
 * and resume requests. Every message starts with a 12-byte header holding the magic number 5678,
 * the protocol version 2 and a flags byte, and the registration request and reply carry a
 * four-byte body length at offset 4. makeSessionRoutingEngineInfo stores the routing name that
 * makeRegistrationMessage later writes, so it has to run first. Reply parsing reads the header
 * into a caller buffer and then walks a list of typed attributes in the body.
 */
package jeus.servlet.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.cnet.NetUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class WJPV2Registration extends AbstractWJPRegistration implements WJPV2Constants {
	
	private static final JeusLogger logger = 
		ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");
	
	/**
	 * Assigned only by makeSessionRoutingEngineInfo, and makeRegistrationMessage reads its length,
	 * so it must be set before a registration message is made.
	 */
	byte[] routingName;
	
	public WJPV2Registration(WebtoBConnectionDescriptor connectionDescriptor,
			String[] sessionRoutingName, String serverGroupName, String serverName) {
		this(connectionDescriptor, sessionRoutingName, serverGroupName, serverName, 0);
	}

	/**
	 * 성능향상을 위해 각각의 connection의 thread 개수도 broadcast 할 수 있다.
	 * 만일 만들어지지 않았다면 0으로 만들어진다.
	 * 
	 * @param threadCount
	 */
	public WJPV2Registration(WebtoBConnectionDescriptor connectionDescriptor,
			String[] sessionRoutingName, String serverGroupName, String serverName, int threadCount) {
		super(connectionDescriptor, sessionRoutingName, serverGroupName, serverName);
		this.threadCount = threadCount;
	}

	@Override
	protected byte[] makeSessionRoutingEngineInfo(String[] sessionRoutingId) {
		// Element 0 becomes the routing name and element 1 is returned as the routing engine info,
		// so the array needs at least two elements; both are encoded with the platform default
		// charset.
		routingName = sessionRoutingId[0].getBytes();
		return sessionRoutingId[1].getBytes();
	}

	@Override
	public byte[] makeRegistrationMessage(boolean isLittleEndian, int connectionId, int svri,
			boolean isLongConnectionSupported) {
		// Seven attributes are always written, and a server group name makes eight.
		// totalMessageLength counts the body after the 12-byte header: a 2-byte attribute count,
		// then each attribute as id byte, type byte and value, where a string is a 2-byte length
		// plus its bytes and an int is 4 bytes, then one ending byte. With no group, a 4-byte
		// server name, a 3-byte routing id and a 2-byte routing name, the total is
		// 2+4+8+7+6+6+6+6+1 = 46 and the array is 58 bytes.
		int attributeNum = 7;
		
		int totalMessageLength = 2;
		totalMessageLength += 4; // 1~4: connection id
		totalMessageLength += (4 + serverName.length); // type: 3 (2), length: 2
		totalMessageLength += (4 + routingId.length); // type: 4 (2), length: 2		
		totalMessageLength += (6); // type: 5, length: 3
		totalMessageLength += (4 + routingName.length); // type: 7 (2), length: 2
		totalMessageLength += (6); // type: 8, length: 3
		totalMessageLength += (6); // type: 9, length: 3
		totalMessageLength += 1; // ending
		
		if (serverGroupName != null) {
			attributeNum += 1;
			totalMessageLength += (4 + serverGroupName.length);
		}
		
		byte[] header = new byte[12 + totalMessageLength];
		
		NetUtil.writeShort(header, 0, 5678); // magic number
		header[2] = 2; // protocol version
		// Flags byte carrying message type 1 in its low four bits, the same type the reply parser
		// requires.
		header[3] = 0x01;
		NetUtil.writeInt(header, 4, totalMessageLength); // length
		
		// attribute
		int off = 12; // header size
		NetUtil.writeShort(header, off, attributeNum);
		off += 2;
		{
			header[off++] = 0x01; // connection id
			header[off++] = 0x02;
			NetUtil.writeShort(header, off, connectionId);
			off += 2;
			
			if (serverGroupName != null) {
				header[off++] = 0x02; // ATTRIBUTE_VALUE_SERVER_GROUP_NAME
				header[off++] = 0x00;
				off = writeString(header, off, serverGroupName, false);
			}
			
			header[off++] = 0x03; // ATTRIBUTE_VALUE_SERVER_NAME
			header[off++] = 0x00;
			off = writeString(header, off, serverName, false);
			
			header[off++] = 0x04; // ATTRIBUTE_VALUE_ROUTING_ENGINE_INFO
			header[off++] = 0x00;
			off = writeString(header, off, routingId, false);
			
			header[off++] = 0x05; // ATTRIBUTE_VALUE_SHUTDOWN_INFO
			header[off++] = 0x03;
			NetUtil.writeInt(header, off, svri);
			off += 4;
			
			header[off++] = 0x07; // ATTRIBUTE_VALUE_ROUTING_NAME
			header[off++] = 0x00;
			off = writeString(header, off, routingName, false);
			
			header[off++] = 0x08; // ATTRIBUTE_VALUE_THREAD_COUNT
			header[off++] = 0x03; // int
			NetUtil.writeInt(header, off, threadCount);
			off += 4;
			
			header[off++] = 0x09; // ATTRIBUTE_VALUE_CONFIG_VERSION
			header[off++] = 0x03; // int
			NetUtil.writeInt(header, off, 1);
			off += 4;
			
			header[off] = 0; // ending
		}		
		
		return header;
	}
	
	/**
	 * Writes a 2-byte length and then the raw bytes, returning the offset just past them; the
	 * buffer must already have room for 2 + value.length bytes.
	 */
	private int writeString(byte[] buffer, int off, byte[] value,
			boolean isLittleEndian) {
		NetUtil.writeShort(buffer, off, value.length, isLittleEndian);
		off += 2;
		System.arraycopy(value, 0, buffer, off, value.length);
		return off + value.length;
	}
	
	/**
	 * Decodes with the platform default charset; callers bounds-check both the length field and
	 * the bytes it covers first.
	 */
	private String readString(byte[] b, int off) {
		int length = NetUtil.readUShort(b, off);
		off += 2;
		
		return new String(b, off, length);
	}
	
	/**
	 * Written as off > b.length - len rather than off + len > b.length so a large off cannot
	 * overflow into a negative sum; a bad range is reported as EOFException, like a short read.
	 */
	private static void checkBounds(byte[] b, int off, int len) throws EOFException {
		if (off < 0 || len < 0 || off > b.length - len) {
			throw new EOFException();
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, so memory grows with the bytes
	 * actually received rather than with the declared length; a stream ending early throws
	 * EOFException.
	 */
	private static byte[] readBody(DataInputStream inputStream, int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	@Override
	public WJPRegistration.Reply readRegstrationReply(DataInputStream inputStream, byte[] buffer) throws IOException {
		// The buffer must hold at least 12 bytes; readFully blocks until the whole header arrives
		// or throws EOFException.
		inputStream.readFully(buffer, 0, 12);
		
		int magic = NetUtil.readUShort(buffer, 0);
		if (5678 != magic) {
			throw new IOException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361, new Object[]{magic}));			
		}
		
		byte version = buffer[2];
		if (2 != version) {
			throw new IOException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3366, new Object[]{version}));			
		}
		
		// flags: the message type is held in the low four bits
		final byte MESSAGE_TYPE_MASK  = 0x0F;

		final byte msgType  = (byte) (buffer[3] & MESSAGE_TYPE_MASK);
		if (msgType != 1) {
			throw new IOException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3370, new Object[]{msgType}));
		}		
		
		// A body length of zero or less means no attributes, and the reply then carries an svri of
		// 0.
		int msgLength = NetUtil.readInt(buffer, 4);
		if (msgLength > 0) {
			byte[] registrationBody = readBody(inputStream, msgLength);

			// parsing
			checkBounds(registrationBody, 0, 2);
			int attrNum = NetUtil.readUShort(registrationBody, 0);
			int off = 2;
			int svri = 0;
			int connectionId = 0;
			
			// Ids 5 and 1 are read at fixed sizes whatever their type byte says, while unknown ids
			// are skipped by the size their type byte gives.
			for (int i = 0; i < attrNum; i++) {
				checkBounds(registrationBody, off, 2);
				byte attrId = registrationBody[off++];
				byte attrType = registrationBody[off++];
				
				switch (attrId) {
				case 0x05:
					// 5 / S ; length = 4
					checkBounds(registrationBody, off, 4);
					svri = NetUtil.readInt(registrationBody, off);
					off += 4;
					break;

				case 0x01:
					// 1 / I ; length = 2
					checkBounds(registrationBody, off, 2);
					connectionId = NetUtil.readUShort(registrationBody, off);
					off += 2;
					break;

				// An error attribute ends parsing at once; its string becomes the message of the
				// thrown IOException, so registration fails.
				case 0x06:
					// 6 / E ; length = var
					checkBounds(registrationBody, off, 2);
					checkBounds(registrationBody, off + 2, NetUtil.readUShort(registrationBody, off));
					String error = readString(registrationBody, off);
					throw new IOException(
							JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3371, new Object[]{error}));
				default:
					if (logger.isLoggable(JeusMessage_WebContainer2._3372_LEVEL))
						logger.log(JeusMessage_WebContainer2._3372_LEVEL, JeusMessage_WebContainer2._3372, attrId);
					// Type 0 is a string sized by its own 2-byte length, so skipping one of length
					// 5 moves off by 7; an unrecognized type throws IOException from
					// getLengthOfAttribute.
					int len = getLengthOfAttribute(attrType);					
					if (len == 0) { // string
						checkBounds(registrationBody, off, 2);
						int strLen = NetUtil.readUShort(registrationBody, off);
						off +=  (2 + strLen);
					} else {
						off += len;
					}
					break;
				}
			}
			
			return new WJPV2Reply(svri);
		} else {
			return new WJPV2Reply(0);
		}		
	}
	
	private class WJPV2Reply extends Reply {
		public WJPV2Reply(int svri) {
			super(svri);
		}
		
		@Override public boolean isSuspendSupported() { return true; }
		@Override public boolean isLongTypeLengthSupported() { return true; }
		@Override public boolean isQueueSizeRequestSupported() { return false; }
	}
	
	@Override
	public int getHeaderSize() { 
		return 12; 
	}

	/**
	 * @throws IOException if cannot get the length
	 */
	private int getLengthOfAttribute(byte attrType) throws IOException {
		switch(attrType) {
		case 0: // string
			return 0;
		case 1: // bool
			return 1;
		case 2: // short
			return 2;
		case 3: // int
			return 4;
		case 4: // long
			return 8;
		case 5: // char
			return 1;
		default: 
			throw new IOException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3373, new Object[]{attrType}));
		}
	}

	@Override
	public byte[] makeShutdownRequest() {
		// Shutdown, suspend and resume requests are bare 12-byte headers that differ only in the
		// byte at offset 4 (4, 7 and 10); their flags byte is 0 and the remaining bytes stay zero.
		byte[] header = new byte[12]; 
		
		NetUtil.writeShort(header, 0, 5678); // magic number		
		header[2] = 2; // protocol version
		header[3] = 0;
		header[4] = 4;
		
		return header;
	}
	
	/**
	 * WJP spec에는 suspend/resume request의 입력값이 존재하지 않으므로
	 * 
	 * WebtoBConnection을 argument로 사용하지 않는다.
	 */
	@Override
	public byte[] makeSuspendRequest(WebtoBConnection connection) {
		byte[] header = new byte[12]; 
		
		NetUtil.writeShort(header, 0, 5678); // magic number		
		header[2] = 2; // protocol version
		header[3] = 0;
		header[4] = 7;
		
		return header;
	}

	@Override
	public byte[] makeResumeRequest(WebtoBConnection connection) {
		byte[] header = new byte[12]; 
		
		NetUtil.writeShort(header, 0, 5678); // magic number		
		header[2] = 2; // protocol version
		header[3] = 0;
		header[4] = 10;
		
		return header;
	}
}
