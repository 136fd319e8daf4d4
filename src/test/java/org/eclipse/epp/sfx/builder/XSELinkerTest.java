/*
 * Drives XSELinker through its main method, reusing XSECompilerTest.run to capture output. The
 * "file" command must produce the launcher's bytes followed directly by the archive's bytes.
 * Unknown commands and a missing launcher must print errors and write nothing.
 */
package org.eclipse.epp.sfx.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XSELinker through its main method.
 */
public class XSELinkerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static String link(String... args) {
		return XSECompilerTest.run(() -> XSELinker.main(args));
	}

	@Test
	public void appendsArchiveAfterLauncher() throws IOException {
		byte[] launcher = "launcher".getBytes("US-ASCII");
		// The archive is 20000 pseudo-random bytes from a fixed seed, so every run links the same
		// content.
		byte[] archive = new byte[20000];
		new Random(1).nextBytes(archive);
		File launcherFile = temp.newFile("launcher");
		File archiveFile = temp.newFile("out.xse");
		Files.write(launcherFile.toPath(), launcher);
		Files.write(archiveFile.toPath(), archive);
		File result = new File(temp.getRoot(), "setup");

		// The arguments are: command, launcher, archive, result file.
		String printed = link("file", launcherFile.getPath(), archiveFile.getPath(),
				result.getPath());
		assertTrue(printed, printed.contains("created successfully"));

		byte[] expected = new byte[launcher.length + archive.length];
		System.arraycopy(launcher, 0, expected, 0, launcher.length);
		System.arraycopy(archive, 0, expected, launcher.length, archive.length);
		// The result is compared byte for byte, so any gap, header or trailing data added by the
		// linker fails here.
		assertArrayEquals(expected, Files.readAllBytes(result.toPath()));
	}

	@Test
	public void rejectsUnknownCommandAndUnreadableLauncher() throws IOException {
		File archiveFile = temp.newFile("out.xse");
		File result = new File(temp.getRoot(), "setup");
		File launcherFile = temp.newFile("launcher");
		assertTrue(link("copy", launcherFile.getPath(), archiveFile.getPath(), result.getPath())
				.contains("ERROR:unrecognized command 'copy'"));
		// This launcher path names a file that was never created.
		assertTrue(link("file", temp.getRoot() + "/missing", archiveFile.getPath(), result.getPath())
				.contains("ERROR: can't open launcher"));
		// Neither rejected call may leave a result file behind.
		assertFalse(result.exists());
	}
}
