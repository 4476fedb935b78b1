/*
 * Tests the stream wrappers for the game's resources and save file on data in memory.
 * HeaderPrependingInputStream in mode 0 or 1 must put the PNG or JPEG header in place of the first
 * bytes of the wrapped data, through each read method. AesStreams.encrypt and decrypt must give
 * back the original text.
 */
package com.PelvaVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** The streams that open the game's resources and its save file. */
public class StreamsTest {
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 'I', 'H', 'D', 'R', 0, 0};
	private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0};

	/**
	 * 100 bytes valued 1 to 100, so every position holds a distinct value.
	 */
	private static byte[] source() {
		byte[] data = new byte[100];
		for (int index = 0; index < data.length; index++) {
			data[index] = (byte) (index + 1);
		}
		return data;
	}

	/**
	 * The header replaces the first bytes rather than coming before them, so the expected length
	 * stays 100.
	 */
	private static byte[] expected(byte[] header) {
		byte[] data = source();
		System.arraycopy(header, 0, data, 0, header.length);
		return data;
	}

	@Test
	public void headerOverwritesTheFirstBytesWithEachReadMethod() throws IOException {
		for (int mode = 0; mode < 2; mode++) {
			byte[] want = expected(mode == 0 ? PNG : JPEG);
			// read(): one byte at a time, in 0..255
			InputStream single = new HeaderPrependingInputStream(new ByteArrayInputStream(source()), mode);
			byte[] got = new byte[100];
			for (int index = 0; index < 100; index++) {
				got[index] = (byte) single.read();
			}
			// After 100 bytes the stream ends.
			assertEquals(-1, single.read());
			assertArrayEquals(want, got);
			// read(byte[]) in pieces that split the header
			InputStream pieces = new HeaderPrependingInputStream(new ByteArrayInputStream(source()), mode);
			byte[] first = new byte[5];
			byte[] rest = new byte[95];
			// A 5-byte read stops inside the header, and the next read must carry on from there.
			assertEquals(5, pieces.read(first));
			assertEquals(95, pieces.read(rest));
			assertArrayEquals(Arrays.copyOf(want, 5), first);
			assertArrayEquals(Arrays.copyOfRange(want, 5, 100), rest);
			// read(byte[], offset, length) writes from the offset
			InputStream offset = new HeaderPrependingInputStream(new ByteArrayInputStream(source()), mode);
			byte[] buffer = new byte[110];
			assertEquals(100, offset.read(buffer, 10, 100));
			assertArrayEquals(want, Arrays.copyOfRange(buffer, 10, 110));
			// The byte before the offset is left at 0.
			assertEquals(0, buffer[9]);
		}
		// The JPEG header starts with 0xFF, which read() must return as 255. Returned as a signed
		// byte it would be -1, the end-of-stream value.
		assertEquals(0xFF, new HeaderPrependingInputStream(new ByteArrayInputStream(source()), 1).read());
	}

	@Test
	public void aesStreamsRoundTrip() throws IOException {
		byte[] plain = "2\n120\n1\n3\nsome date\n11122233311\nX".getBytes("US-ASCII");
		byte[] secret = AesStreams.encrypt(new ByteArrayInputStream(plain)).readAllBytes();
		// The output's first bytes differ from the plain text, and its length is a whole number of
		// 16-byte AES blocks.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(secret, plain.length)));
		assertEquals(0, secret.length % 16);
		assertArrayEquals(plain, AesStreams.decrypt(new ByteArrayInputStream(secret)).readAllBytes());
	}
}
