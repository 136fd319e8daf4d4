package org.eclipse.epp.sfx.builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.epp.installer.internal.archive.sfx.Utils;

/**
 * This utility links native launcher file and xse archive into one executable.
 * When merging, archive file appended after the executable file.
 * 
 */
public class XSELinker {
	/**
	 * Exactly four arguments are accepted: command, launcher, archive and result path.
	 */
	private static final int ARGS_NUM_MIN = 4;
	private static final int ARGS_NUM_MAX = 4;
	private static final String FILE_COMMAND = "file";

	private static void printBanner() {
		System.out.println("XSELinker for Eclipse Packaging Project version 0.9");
		System.out.println("http://www.eclipse.org/epp/\n");
	}

	private static void printHelp() {
		System.out.print("Usage:");
		System.out
				.println("java org.eclipse.epp.sfx.builder.XSELinker command laucherPath archivePath resultPath");
		System.out.println("Where:");
		System.out.println("command \t reserved. must be \"" + FILE_COMMAND + "\"");
		System.out.println("laucherPath\t path to native launcher");
		System.out.println("archivePath\t path to XSE archive");
		System.out.println("resultPath\t path to resulting file");
	}

	/**
	 * Main entry point
	 * 
	 * @param args
	 *            program arguments
	 */
	public static void main(String[] args) {
		printBanner();
		boolean help = false;
		if ((args.length > ARGS_NUM_MAX) || (args.length < ARGS_NUM_MIN)) {
			help = true;
		}

		if (help) {
			printHelp();
		} else {
			// parse arguments
			
			// first argument is a command
			String command = args[0];
			// second argument is a path to the laucher executable file
			String launcher = args[1];
			// third argument is a path to the archive file
			String archive = args[2];
			// fourth argument is a path to the result file
			String resultFile = args[3];
			// "file" is the only command, matched without regard to case.
			if (!command.equalsIgnoreCase(FILE_COMMAND)) {
				System.out.println("ERROR:unrecognized command '" + command +  "'");
				return;
			}
			
			// then we need to make file
			boolean success = linkFiles(launcher, archive ,resultFile);
			if (success) {
				System.out.println(resultFile + " created successfully");
			}
		}
	}

	/**
	 * Links two files
	 * @param launcherFileName path to launcher 
	 * @param archiveFileName path to archive file
	 * @param outFileName path to file where result must be stored
	 * @return true if no errors
	 */
	private static boolean linkFiles(String launcherFileName,
			String archiveFileName, String outFileName) {
		// creating files objects
		File launcherFile = new File(launcherFileName);
		File archFile = new File(archiveFileName);
		File outFile = new File(outFileName);

		// check files accesibility
		if (!launcherFile.canRead()) {
			System.out.println("ERROR: can't open launcher (" + launcherFileName + ")");
			return false;
		}
		if (!archFile.canRead()) {
			System.out.println("ERROR: can't open archive (" + archiveFileName + ")");
			return false;
		}
		
		// create result file if it doesn't exist, otherwise delete the previous one
		if (!outFile.exists()) {
			try {
				if (!outFile.createNewFile()) {
					System.out.println("ERROR: Failed to create target file '" + outFileName + "'");
					return false;
				}			
			} catch (IOException e) {
				System.out.println("ERROR: Failed to create target file '" + outFileName + "'");
				return false;
			}
		} else {
			if (!outFile.delete()) {
				System.out.println("ERROR: failed to delete previous file '"
						+ outFileName + "'");
				return false;
			}
		}

		
		// linking
		try {
			FileInputStream launcherStream = new FileInputStream(launcherFile);
			FileInputStream archiveStream = new FileInputStream(archFile);
			OutputStream outStream = new BufferedOutputStream(
					new FileOutputStream(outFile));

			// The launcher must be written first and the archive after it, so the archive ends up
			// appended to the executable. Each copy uses the file's current length.
			Utils.copyContent(launcherStream, outStream, launcherFile.length());
			Utils.copyContent(archiveStream, outStream, archFile.length());

			if (launcherStream != null) {
				launcherStream.close();
			}
			if (archiveStream != null) {
				archiveStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}

		} catch (FileNotFoundException e) {
			System.out.println("ERROR: " + e.getMessage());
			return false;
		} catch (IOException e) {
			System.out.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
