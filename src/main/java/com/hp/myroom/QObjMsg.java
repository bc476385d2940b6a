/*
 * A sender builds with an opcode and appends fields with the add methods into a growing array
 * whose first HDR_SIZE bytes stay reserved. It then calls finishMsg, which writes the header over
 * that space and may encrypt the rest; data() and size() then give the bytes. A receiver builds
 * from bytes, which reads the header, and calls the read methods in the order the fields were
 * written. The read methods need a received message, since only those constructors set reader.
 */
package com.hp.myroom;

import com.hp.myroom.Native.Cipher;
import com.hp.myroom.Native.DirectBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * One message of the wire protocol. The header is a control byte, the big-endian size of the
 * whole message with its header, and the 2-byte opcode (ClientSocket.OBJMSG_HDR_SIZE bytes); the
 * fields follow in the order they were added, big-endian. A string is its UTF-8 length as an
 * int32 (-1 for null) and its bytes; a UUID is its two longs.
 */
public class QObjMsg
{
	private static final int HDR_SIZE = ClientSocket.OBJMSG_HDR_SIZE;

	public int opcode;
	/**
	 * Set by finishMsg, or when the message was read; ClientSocket sends only complete messages.
	 */
	public boolean complete = false;

	/**
	 * After growing, its length can exceed size; only the first size bytes belong to the message.
	 */
	private byte[] buf;
	private int size;
	private ByteBuffer reader;

	/**
	 * Starts a message to send; the add calls append its fields.
	 */
	public QObjMsg(int _opcode) throws IOException
	{
		opcode = _opcode;
		buf = new byte[64];
		size = HDR_SIZE;
	}

	/**
	 * Reads a received message of _size bytes, header included. _copy takes the bytes out of a
	 * buffer that the caller reuses.
	 */
	public QObjMsg(byte[] _data, int _size, boolean _copy) throws IOException
	{
		if (_size < HDR_SIZE || _size > _data.length)
			throw new IOException("Invalid message size: " + _size);
		// Without a copy, buf shares the caller's array, so the caller must not overwrite it while
		// fields are still being read.
		buf = _copy ? Arrays.copyOf(_data, _size) : _data;
		size = _size;
		reader = ByteBuffer.wrap(buf, 0, size);
		// Skips the control byte and the size, then reads the opcode as an unsigned 16-bit value.
		reader.get();
		reader.getInt();
		opcode = reader.getChar();
		complete = true;
	}

	/**
	 * Reads a datagram whose payload the sender encrypted with finishMsg(Cipher).
	 */
	public QObjMsg(byte[] _data, int _size, Cipher _cipher) throws IOException
	{
		// Always copies, because decryption rewrites buf in place and must not touch the caller's
		// array.
		this(_data, _size, true);
		if (_cipher != null)
			crypt(_cipher, false);
	}

	public byte[] data()
	{
		return buf;
	}

	public int size()
	{
		return size;
	}

	public void finishMsg() throws IOException
	{
		writeHeader();
	}

	/**
	 * Finishes the message and encrypts its payload in place when there is a cipher.
	 */
	public void finishMsg(Cipher _cipher)
	{
		writeHeader();
		if (_cipher != null)
			crypt(_cipher, true);
	}

	public void close()
	{
		reader = null;
		buf = null;
		size = 0;
	}

	/**
	 * The header records the size at the time of the call, so it must follow the last add. With a
	 * header of h bytes and one addUint64, the size written is h + 8.
	 */
	private void writeHeader()
	{
		ByteBuffer header = ByteBuffer.wrap(buf, 0, HDR_SIZE);
		header.put((byte) 0);
		header.putInt(size);
		header.putChar((char) opcode);
		complete = true;
	}

	private void crypt(Cipher _cipher, boolean _encrypt)
	{
		// Only the payload is processed; the header stays readable so the receiver can find the
		// size and opcode.
		int payload = size - HDR_SIZE;
		DirectBuffer b = DirectBuffer.allocateDirect(payload);
		b.put(buf, HDR_SIZE, payload);
		int outSize = _encrypt ? _cipher.encryptData(b, payload) : _cipher.decryptData(b, payload);
		System.arraycopy(b.getRawArray(), b.getRawArrayOffset(), buf, HDR_SIZE, outSize);
	}

	// -- writing

	private ByteBuffer grow(int _count)
	{
		// Grows to double the length or to the exact need, whichever is larger: a 64-byte array
		// holding 60 bytes that needs 8 more becomes 128 bytes.
		if (size + _count > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + _count));
		// The window covers just the new bytes, so writing more than _count throws
		// BufferOverflowException.
		ByteBuffer b = ByteBuffer.wrap(buf, size, _count);
		size += _count;
		return b;
	}

	public void addByte(byte _v) throws IOException
	{
		grow(1).put(_v);
	}

	public void addBool(boolean _v) throws IOException
	{
		addByte((byte) (_v ? 1 : 0));
	}

	public void addUint8(int _v) throws IOException
	{
		addByte((byte) _v);
	}

	public void addInt16(short _v) throws IOException
	{
		grow(2).putShort(_v);
	}

	public void addUint16(int _v) throws IOException
	{
		grow(2).putChar((char) _v);
	}

	public void addInt32(int _v) throws IOException
	{
		grow(4).putInt(_v);
	}

	public void addUint32(long _v) throws IOException
	{
		addInt32((int) _v);
	}

	public void addUint64(long _v) throws IOException
	{
		grow(8).putLong(_v);
	}

	public void addString(String _v) throws IOException
	{
		if (_v == null)
		{
			addInt32(-1);
			return;
		}
		// The length counts UTF-8 bytes, not characters: "é" is written with length 2.
		byte[] bytes = _v.getBytes(StandardCharsets.UTF_8);
		addInt32(bytes.length);
		addBytes(bytes, 0, bytes.length);
	}

	/**
	 * A null UUID goes out as the empty one.
	 */
	public void addUuid(UUID _v) throws IOException
	{
		ByteBuffer b = grow(16);
		// A null UUID reads back as UUID(0, 0), not as null.
		b.putLong(_v == null ? 0 : _v.getMostSignificantBits());
		b.putLong(_v == null ? 0 : _v.getLeastSignificantBits());
	}

	public void addBytes(byte[] _v, int _offset, int _count) throws IOException
	{
		grow(_count).put(_v, _offset, _count);
	}

	// -- reading, in the order the fields were added

	public byte readByte()
	{
		return reader.get();
	}

	public boolean readBool()
	{
		return reader.get() != 0;
	}

	public int readUint8()
	{
		return reader.get() & 0xFF;
	}

	public short readInt16()
	{
		return reader.getShort();
	}

	public int readUint16()
	{
		return reader.getChar();
	}

	public int readInt32()
	{
		return reader.getInt();
	}

	public long readUint32()
	{
		// Masking keeps the value unsigned: an int of -1 comes back as 4294967295.
		return reader.getInt() & 0xFFFFFFFFL;
	}

	public long readInt64()
	{
		return reader.getLong();
	}

	public long readUint64()
	{
		// Same as readInt64, so a value above Long.MAX_VALUE comes back negative.
		return reader.getLong();
	}

	public double readDouble()
	{
		return reader.getDouble();
	}

	/**
	 * Null when the string was null, or when the message ends before it.
	 */
	public String readString()
	{
		// The caller cannot tell a null string from a message that ends here.
		if (reader.remaining() < 4)
			return null;
		int length = reader.getInt();
		if (length < 0)
			return null;
		String s = new String(buf, reader.position(), length, StandardCharsets.UTF_8);
		reader.position(reader.position() + length);
		return s;
	}

	/**
	 * Null when the message ends before it.
	 */
	public UUID readUuid()
	{
		if (reader.remaining() < 16)
			return null;
		// Java evaluates arguments left to right, so the most significant long is read first,
		// matching addUuid.
		return new UUID(reader.getLong(), reader.getLong());
	}

	public void readBytes(byte[] _dest, int _count)
	{
		readBytes(_dest, 0, _count);
	}

	public void readBytes(byte[] _dest, int _offset, int _count)
	{
		reader.get(_dest, _offset, _count);
	}
}
