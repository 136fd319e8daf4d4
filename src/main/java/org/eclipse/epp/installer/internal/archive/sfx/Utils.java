package org.eclipse.epp.installer.internal.archive.sfx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the archive builder and the linker.
 * 
 */
public class Utils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies exactly <code>length</code> bytes from one stream to another.
	 * Neither stream is closed.
	 * 
	 * @param in
	 *            source stream
	 * @param out
	 *            target stream
	 * @param length
	 *            number of bytes to copy
	 * @throws EOFException
	 *             if the source stream ends before <code>length</code> bytes
	 * @throws IOException
	 *             if reading or writing fails
	 */
	public static void copyContent(InputStream in, OutputStream out, long length)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = length;
		while (remaining > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException("stream ended " + remaining
						+ " bytes before its expected length " + length);
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
	}
}
