/*
 * Checks QObjMsg, a message that is written field by field, finished, and read back from raw
 * bytes. After finishMsg the data starts with a header of OBJMSG_HDR_SIZE bytes, which
 * ClientSocket parses as one byte, the total size as an int and the opcode as a char. The body
 * fields read back in the order they were written. Reads past the end return null.
 */
package com.hp.myroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class QObjMsgTest {

	@Test
	public void finishedMessageCarriesTheHeaderClientSocketParses() throws IOException {
		// The opcode is above 32767, so reading it back with getChar as 65511 shows the header
		// keeps it unsigned.
		QObjMsg m = new QObjMsg(65511);
		assertFalse(m.complete);
		m.addUint16(7);
		m.finishMsg();

		assertTrue(m.complete);
		assertEquals(ClientSocket.OBJMSG_HDR_SIZE + 2, m.size());
		ByteBuffer header = ByteBuffer.wrap(m.data(), 0, m.size());
		// Skips the header's first byte, whose value is not checked here.
		header.get();
		assertEquals(m.size(), header.getInt());
		assertEquals(65511, (int) header.getChar());
	}

	@Test
	public void fieldsReadBackInOrder() throws IOException {
		UUID id = UUID.randomUUID();
		QObjMsg m = new QObjMsg(200);
		m.addByte((byte) -2);
		m.addBool(true);
		m.addUint8(200);
		m.addInt16((short) -3);
		m.addUint16(65000);
		m.addInt32(-4);
		m.addUint32(4000000000L);
		m.addUint64(-5L);
		m.addString("chat \u00e9");
		m.addString(null);
		m.addString("");
		m.addUuid(id);
		m.addUuid(null);
		m.addBytes(new byte[] {9, 8, 7, 6}, 1, 2);
		m.addUint64(Double.doubleToLongBits(1.5));
		m.finishMsg();

		// A reusable read buffer with more bytes behind the message, as ClientSocket has.
		byte[] wire = Arrays.copyOf(m.data(), m.size() + 10);
		// The reader gets a longer buffer together with the message's own size. The buffer is
		// zeroed afterwards, so reads that still pass show the reader kept its own copy of the
		// bytes.
		QObjMsg r = new QObjMsg(wire, m.size(), true);
		Arrays.fill(wire, (byte) 0);

		assertEquals(200, r.opcode);
		assertEquals(-2, r.readByte());
		assertTrue(r.readBool());
		assertEquals(200, r.readUint8());
		assertEquals(-3, r.readInt16());
		assertEquals(65000, r.readUint16());
		assertEquals(-4, r.readInt32());
		assertEquals(4000000000L, r.readUint32());
		assertEquals(-5L, r.readInt64());
		assertEquals("chat \u00e9", r.readString());
		assertNull(r.readString());
		assertEquals("", r.readString());
		assertEquals(id, r.readUuid());
		assertEquals(new UUID(0, 0), r.readUuid());
		byte[] two = new byte[3];
		// Reads two bytes into offset 1 of a three-byte array, so the written slice 8, 7 lands
		// after the untouched 0.
		r.readBytes(two, 1, 2);
		assertArrayEquals(new byte[] {0, 8, 7}, two);
		// The double was written as its raw 64-bit pattern through addUint64.
		assertEquals(1.5, r.readDouble(), 0);
		// Fields that an older sender did not write are absent.
		assertNull(r.readString());
		assertNull(r.readUuid());
	}

	@Test(expected = IOException.class)
	public void sizeBelowTheHeaderIsRefused() throws IOException {
		// A declared size of 6 is below the header size, so the constructor throws IOException.
		new QObjMsg(new byte[6], 6, false);
	}
}
