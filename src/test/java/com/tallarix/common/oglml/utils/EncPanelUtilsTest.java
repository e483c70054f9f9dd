/*
 * Writes panel markup through EncPanelUtils output streams and reads it back through input
 * streams, checking the round trip and that content not in the encoded form passes through
 * unchanged. read opens an input stream for the SimpleEncrypt type name.
 */
package com.tallarix.common.oglml.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncPanelUtilsTest {

	private final EncPanelUtils enc = EncPanelUtils.getDefault();

	private byte[] read(byte[] data) throws IOException {
		try (InputStream in = enc.initInputStream(new ByteArrayInputStream(data), "SimpleEncrypt")) {
			return in.readAllBytes();
		}
	}

	@Test
	void encryptedFilesRoundTrip() throws IOException {
		byte[] plain = "<abs encrypt=\"12345678\"><label name=\"x\"/></abs>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = enc.initOutputStream(bytes, "SimpleEncrypt");
		// Writing one byte and then the rest uses both write overloads; the second close must
		// leave the stored bytes equal to a stream closed once.
		out.write(plain[0]);
		out.write(plain, 1, plain.length - 1);
		out.close();
		out.close();
		byte[] stored = bytes.toByteArray();
		// Read as ISO-8859-1, the stored bytes no longer contain the tag text.
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("label"));
		// The one-argument initInputStream detects the encoded form by itself and returns the
		// original bytes.
		assertArrayEquals(plain, enc.initInputStream(new ByteArrayInputStream(stored)).readAllBytes());
		ByteArrayOutputStream viaFlag = new ByteArrayOutputStream();
		// Passing true gives the same bytes as naming SimpleEncrypt.
		try (OutputStream o = enc.initOutputStream(viaFlag, true)) {
			o.write(plain);
		}
		assertArrayEquals(stored, viaFlag.toByteArray());
	}

	@Test
	void plainContentPassesThrough() throws IOException {
		// Each sample, including the empty input and ones beginning with #, must come back byte
		// for byte.
		for (String s : new String[] { "", "<", "#SimpleEnc", "#SimpleEncrypt", "<abs>\n</abs>\n" }) {
			byte[] data = s.getBytes(StandardCharsets.UTF_8);
			assertArrayEquals(data, read(data), s);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A null type gives a pass-through stream, so byte 65 is stored as A.
		enc.initOutputStream(bytes, null).write(65);
		assertEquals("A", bytes.toString());
	}
}
