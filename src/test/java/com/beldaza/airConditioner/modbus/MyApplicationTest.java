/*
 * Checks MyApplication.Modbus_CRC16 on hex frames ending in their CRC, and that changing one CRC
 * byte fails.
 */
package com.beldaza.airConditioner.modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MyApplicationTest {

	private static int crcOf(String hex) {
		byte[] frame = new byte[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// The stored CRC is read low byte first, so c4 04 gives 0x04c4; a result of 0 means it
		// matches.
		return MyApplication.Modbus_CRC16(frame, frame.length - 2) - ((frame[frame.length - 2] & 0xff) | (frame[frame.length - 1] & 0xff) << 8);
	}

	@Test
	public void crcChecksTheQueryFramesAndRejectsAWrongOne() {
		assertEquals(0, crcOf("010300000016c404"));
		assertEquals(0, crcOf("010300000008440c"));
		assertNotEquals(0, crcOf("010300000016c405"));
	}
}
