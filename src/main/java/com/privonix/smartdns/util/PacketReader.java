/*
 * Reads little-endian ints, longs and length-prefixed byte strings from a ByteBuffer in sequence,
 * each read advancing the position; setData swaps in the packet bytes to read.
 */
package com.privonix.smartdns.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketReader {
	
	protected ByteBuffer buffer = null;
	
	public PacketReader() {
		buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public PacketReader(boolean needByteBuffer) {
		if(needByteBuffer) {
			buffer = ByteBuffer.allocate(1024);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	
	public void setData(byte[] data) {
		buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public byte[] readBytes() {
		// The signed 2-byte prefix means a negative length, such as one above 32767, yields null
		// after consuming the prefix; bytes 03 00 then abc read as 3 bytes.
		short len = buffer.getShort();
		byte[] res = null;
		
		if(len >= 0) {
			res = new byte[len];
			buffer.get(res);
		} 
		
		return res;
	}

	public int readInt() {
		return buffer.getInt();
	}
	
	public long readLong() {
		return buffer.getLong();
	}
	
	public String readString() {
		short len = buffer.getShort();
		
		if(len >= 0) {
			byte[] buf = new byte[len];
			buffer.get(buf);
			
			try {
				return new String(buf, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} 
		
		return null;
	}
}
