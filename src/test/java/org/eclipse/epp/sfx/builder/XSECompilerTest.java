/*
 * Drives XSECompiler end to end through its main method. It captures what the tool prints and
 * decodes the written archive field by field, in the order XSEArchive.saveToFile uses. A second
 * test checks that bad arguments print an error and leave no output file.
 */
package org.eclipse.epp.sfx.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XSECompiler through its main method and reads back the archive it writes.
 */
public class XSECompilerTest {
	/** Under the working directory, so that paths given to the tool are relative. */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder(new File("target"));

	/**
	 * Runs the tool's main method and returns what it printed.
	 */
	static String run(Runnable main) {
		// System.out is swapped globally, so it is restored in finally; later tests would
		// otherwise print into a dead buffer if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so that printed lines reach the byte buffer before it is turned into a
		// string.
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return printed.toString();
	}

	private static String compile(String... args) {
		return run(() -> XSECompiler.main(args));
	}

	@Test
	public void packsDirectoryWithExecutableAndRequiredFile() throws IOException {
		File dist = temp.newFolder("dist");
		String dir = dist.getPath();
		// The tool is given relative paths; a relative rule root under "target" makes the folder
		// path relative.
		assertFalse(dist.isAbsolute());
		byte[] app = "app bytes".getBytes("US-ASCII");
		byte[] lib = "library bytes, a little longer".getBytes("US-ASCII");
		Files.write(new File(dist, "app.jar").toPath(), app);
		new File(dist, "lib").mkdir();
		Files.write(new File(dist, "lib/a.jar").toPath(), lib);
		File out = new File(temp.getRoot(), "out.xse");

		// The arguments are: source directory, executable type, executable path, quoted arguments,
		// output file, then files to mark required.
		String printed = compile(dir, "jconsole", dir + "/app.jar", "\"-jar app.jar\"",
				out.getPath(), dir + "/lib/a.jar");
		assertTrue(printed, printed.contains("created successfully"));

		DataInputStream in = new DataInputStream(new FileInputStream(out));
		try {
			byte[] signature = new byte[4];
			in.readFully(signature);
			assertEquals("XSE1", new String(signature, "US-ASCII"));
			// The type "jconsole" is expected to be stored as flag 1. The executable path is
			// stored relative to the source directory, and the surrounding quotes of the arguments
			// are dropped.
			assertEquals(1, in.readInt());
			assertEquals("app.jar", in.readUTF());
			assertEquals("-jar app.jar", in.readUTF());
			int count = in.readInt();
			String[] names = new String[count];
			long[] sizes = new long[count];
			Map<String, Boolean> required = new HashMap<String, Boolean>();
			for (int i = 0; i < count; i++) {
				names[i] = in.readUTF();
				sizes[i] = in.readLong();
				// The last-modified time is read only to stay aligned with the next entry.
				in.readLong();
				required.put(names[i], in.readBoolean());
			}
			Map<String, byte[]> contents = new HashMap<String, byte[]>();
			for (int i = 0; i < count; i++) {
				// Directory entries have size 0, so they consume no bytes here. Here the file
				// contents total 9 + 30 = 39 bytes.
				byte[] bytes = new byte[(int) sizes[i]];
				in.readFully(bytes);
				contents.put(names[i], bytes);
			}
			// The trailer must equal the whole file length: header bytes + 39 content bytes + the
			// 8-byte trailer itself. Nothing may follow it.
			assertEquals(out.length(), in.readLong());
			assertEquals(-1, in.read());

			// There are three entries: the two files plus the "lib" directory, whose name ends in
			// the platform separator.
			assertEquals(3, count);
			assertArrayEquals(app, contents.get("app.jar"));
			assertArrayEquals(new byte[0], contents.get("lib" + File.separator));
			assertArrayEquals(lib, contents.get("lib" + File.separator + "a.jar"));
			assertFalse(required.get("app.jar"));
			assertFalse(required.get("lib" + File.separator));
			// Only the file passed after the output path is marked required.
			assertTrue(required.get("lib" + File.separator + "a.jar"));
		} finally {
			in.close();
		}
	}

	@Test
	public void rejectsBadArgumentsWithoutWritingArchive() throws IOException {
		// Four arguments are one short of the five the successful calls pass.
		assertTrue(compile("a", "b", "c", "d").contains("Usage:"));

		File dist = temp.newFolder("dist");
		String dir = dist.getPath();
		Files.write(new File(dist, "run.sh").toPath(), new byte[] { 1 });
		File out = new File(temp.getRoot(), "out.xse");
		assertTrue(compile(dir, "script", dir + "/run.sh", "", out.getPath())
				.contains("ERROR: invalid flag"));
		// This executable lies in the temp root, outside the source directory.
		assertTrue(compile(dir, "native", temp.getRoot() + "/run.sh", "", out.getPath())
				.contains("ERROR: autorun executable must be in source directory"));
		String empty = temp.newFolder("empty").getPath();
		// The directory is checked before the executable's presence, since run.sh does not exist
		// here.
		assertTrue(compile(empty, "native", empty + "/run.sh", "", out.getPath())
				.contains("ERROR: files directory is empty"));
		// All three rejected runs share this output path, so none of them may have created it.
		assertFalse(out.exists());
	}
}
