package com.tallarix.common.oglml.utils;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes panel files in the "SimpleEncrypt" form: a header followed by the content
 * XOR-ed with a fixed pseudo-random key stream. It hides the text from casual reading; it is no
 * protection against a determined reader.
 */
public class EncPanelUtils {

	private static final String SIMPLE_ENCRYPT = "SimpleEncrypt";
	private static final byte[] HEADER = "#SimpleEncrypt1\n".getBytes(StandardCharsets.US_ASCII);
	private static final EncPanelUtils DEFAULT = new EncPanelUtils();

	public static EncPanelUtils getDefault() {
		return DEFAULT;
	}

	/** @return a stream giving the plain content, decrypting when in starts with the header */
	public InputStream initInputStream(InputStream in) throws IOException {
		PushbackInputStream pin = new PushbackInputStream(in, HEADER.length);
		byte[] head = new byte[HEADER.length];
		int n = 0;
		for (int r; n < head.length && (r = pin.read(head, n, head.length - n)) > 0;) {
			n += r;
		}
		if (n == HEADER.length && Arrays.equals(head, HEADER)) {
			return new FilterInputStream(pin) {
				private final KeyStream key = new KeyStream();

				@Override
				public int read() throws IOException {
					int b = super.read();
					return b < 0 ? b : (b ^ key.next()) & 0xff;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int r = super.read(b, off, len);
					for (int i = 0; i < r; i++) {
						b[off + i] ^= key.next();
					}
					return r;
				}

				@Override
				public long skip(long count) throws IOException {
					long i = 0;
					while (i < count && read() >= 0) {
						i++;
					}
					return i;
				}
			};
		}
		if (n > 0) {
			pin.unread(head, 0, n);
		}
		return pin;
	}

	/** The key names the scheme; "SimpleEncrypt" is the only one, and plain content passes through. */
	public InputStream initInputStream(InputStream in, String key) throws IOException {
		return initInputStream(in);
	}

	/** @return out itself when encryptType is null, else a stream writing the encrypted form */
	public OutputStream initOutputStream(OutputStream out, String encryptType) throws IOException {
		if (encryptType == null) {
			return out;
		}
		out.write(HEADER);
		return new FilterOutputStream(out) {
			private final KeyStream key = new KeyStream();

			@Override
			public void write(int b) throws IOException {
				out.write(b ^ key.next());
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				byte[] enc = new byte[len];
				for (int i = 0; i < len; i++) {
					enc[i] = (byte) (b[off + i] ^ key.next());
				}
				out.write(enc);
			}
		};
	}

	public OutputStream initOutputStream(OutputStream out, boolean encrypt) throws IOException {
		return initOutputStream(out, encrypt ? SIMPLE_ENCRYPT : null);
	}

	/** A linear congruential byte sequence, the same for every stream. */
	private static class KeyStream {
		private int seed = 0x5EC12E7;

		int next() {
			seed = seed * 1103515245 + 12345;
			return (seed >>> 16) & 0xff;
		}
	}
}
