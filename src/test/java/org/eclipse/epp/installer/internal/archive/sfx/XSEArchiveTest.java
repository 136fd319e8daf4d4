/*
 * Checks that XSEArchive.addContent closes the stream it is given, both after a full copy and when
 * the stream holds fewer bytes than the declared size. In the short case the copy fails with
 * EOFException.
 */
package org.eclipse.epp.installer.internal.archive.sfx;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules of adding content that XSECompiler rests on.
 */
public class XSEArchiveTest {
	/**
	 * A stream that remembers whether it was closed.
	 */
	private static class TrackedStream extends ByteArrayInputStream {
		boolean closed;

		TrackedStream(int length) {
			super(new byte[length]);
		}

		/**
		 * Only records the call. The bytes stay readable, but the test checks nothing after
		 * closing.
		 */
		public void close() {
			closed = true;
		}
	}

	@Test
	public void addContentClosesStreamAndRejectsShortOne() throws IOException {
		XSEArchive archive = new XSEArchive();
		TrackedStream full = new TrackedStream(5);
		archive.addContent("a", full, 5, 0, false, false);
		assertTrue(full.closed);

		TrackedStream shortStream = new TrackedStream(3);
		try {
			// The 3-byte stream runs dry with 2 of the 5 bytes still to copy. The copy throws
			// EOFException, and the finally block in addContent must still close the stream.
			archive.addContent("b", shortStream, 5, 0, false, false);
			fail("a stream shorter than its size must fail");
		} catch (EOFException e) {
			assertTrue(shortStream.closed);
		}
	}
}
