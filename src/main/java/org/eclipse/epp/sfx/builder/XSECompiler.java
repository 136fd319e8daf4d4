package org.eclipse.epp.sfx.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.epp.installer.internal.archive.sfx.XSEArchive;

/**
 * This class creates XSE archive file from a directory with
 * necessary flags and command line arguments
 * 
 */
public class XSECompiler {
	/**
	 * Five arguments are required: directory, type, executable, executable arguments and output
	 * file; any further ones are required-file paths. With the upper bound at Integer.MAX_VALUE,
	 * only the lower bound can trigger help.
	 */
	private static final int ARGS_NUM_MIN = 5;
	private static final int ARGS_NUM_MAX = Integer.MAX_VALUE;
	
	private static final String _FLAG_NATIVE = "native";
	private static final String _FLAG_JAVA_CONSOLE = "jconsole";
	private static final String _FLAG_JAVA_WINDOWED = "jwindow";
	
	private static void printBanner(){
		System.out.println("XSECompiler for Eclipse Packaging Project version 0.9");
		System.out.println("http://www.eclipse.org/epp/\n");
	}
	
	private static void printHelp(){
		System.out.print("Usage:");
		System.out.println("java org.eclipse.epp.sfx.builder.XSECompiler filesDirectory executableType executablePath executableArgs outFile [reqFile1Path reqFile2Path ... reqFileNPath]");
		System.out.println("Where:");
		System.out.println("filesDirectory \t directory which files and sub directories will be packed");
		System.out.println("executableType \t \"native\" if executable is native application");
		System.out.println("               \t \"jconsole\" if executable is java console app");
		System.out.println("               \t \"jwindow\" if executable is java windowed app");
		System.out.println("executablePath \t path to autorun application");
		System.out.println("executableArgs \t arguments for autorun");
		System.out.println("outFile        \t path to output file");
		System.out.println("reqFileNPath   \t path to file, which must be initially extracted");
		System.out.println("               \t NOTE: do not pass any required files pathes to signal extractor to extract all archive content");
	}
	
	/**
	 * Main method.
	 * @param args program arguments (as described in help)
	 */
	public static void main(String[] args) {		
		printBanner();		
		boolean help = false;
		if( ( args.length > ARGS_NUM_MAX ) || (args.length < ARGS_NUM_MIN)){
			help = true;
		}
		
		if(help){
			printHelp();
		} else {
			// parse and process arguments
			
			// first argument - directory holding files
			String dirName = stripQuotes(args[0]);
			File sourceDirectory = new File(dirName);
			if (!sourceDirectory.isDirectory()) {
				System.out.println("ERROR: first argument must be directory of files");
				return;
			}

			// second argument - flags
			String executableType = args[1];
			int flags = parseFlags(executableType);
			if (flags == -1) {System.out.println("ERROR: invalid flag, can be only 'native', 'jconsole' or 'jwindow'"); return;}
			
			// third argument - executable
			String execString = stripQuotes(args[2]);
			// This is a plain string prefix test on the unquoted text, with no path normalization.
			// makeRelative depends on it, because it cuts off exactly the length of dirName.
			if (!execString.startsWith(dirName)) {
				System.out
				.println("ERROR: autorun executable must be in source directory");
				return;
			}
			
			// fourth - args to executable
			String execArgs = stripQuotes(args[3]);
			
			// fifth - output file name
			String outPath = stripQuotes(args[4]);
			File outFile = new File(outPath);
			// The old output is deleted before anything is read, so a later error leaves no output
			// file at all.
			if (outFile.exists()) {
				if (!outFile.delete()) {
					System.out.println("ERROR: failed to delete previous file '"
							+ outPath + "'");
					return;
				}
			}
			
			// remaining arguments - pathes of files which must be initially extracted
			String[] reqFiles = null;
			if (args.length > ARGS_NUM_MIN) {				
					//we have special files to be extracted
					reqFiles = new String[args.length - ARGS_NUM_MIN];
					for (int i = ARGS_NUM_MIN; i < args.length; i++) {
						String filePath =  stripQuotes(args[i]);
						if (!filePath.startsWith(dirName)) {
							System.out.println("ERROR: file '" + filePath
									+ "' not in source directory");
							return;
						}
						reqFiles[i - ARGS_NUM_MIN] = makeRelative(filePath, dirName);						
					}
				
			}			
			
			if (!sourceDirectory.isDirectory()) {
				System.out.println("ERROR: '" + dirName + "' is not a directory");
				return;
			}
			if (sourceDirectory.list().length == 0) {
				System.out.println("ERROR: files directory is empty");
				return;
			}
			// collecting files names
			ArrayList allFilesNames = new ArrayList();
			// Entries are collected in the form dirName was given in, relative or absolute, so
			// cutting dirName's length off them gives the archive names.
			processDirectory(dirName, allFilesNames);
			
			// creating archive
			XSEArchive archive = new XSEArchive();
			
			// adding common properties
			archive.setFlags(flags);
			archive.setExecutablePath(makeRelative(execString, dirName));
			archive.setExecutableArgs(execArgs);
			
			// adding files and directories
			try {
				for (int i = 0; i < allFilesNames.size(); i++) {
					String fileName = (String) allFilesNames.get(i);
					String relativeName = makeRelative(fileName, dirName);
					System.out.print("adding " + relativeName + "...");
					File file = new File(fileName);
					// Directories are added with no stream and size 0; files are added with their
					// length and modification time.
					FileInputStream fis = null;
					if (!file.isDirectory()) {
						fis = new FileInputStream(file);
					}
					archive.addContent(relativeName, fis, file
							.isDirectory() ? 0 : file.length(), file
							.lastModified(), false, false);
					System.out.println("OK");
				}
			} catch (FileNotFoundException e) {
				System.out.println("ERROR:" + e.getMessage());
				return;
			} catch (IOException e) {
				System.out.println("ERROR:" + e.getMessage());
				return;
			}
			
			// adding extraction flags
			if (reqFiles != null) {
				for (int i = 0; i < reqFiles.length; i++) {
					archive.setFileRequired(reqFiles[i]);
				}
			}
			
			// saving archive to file
			try {
				archive.saveToFile(outFile, false, false);
			} catch (IOException e) {
				System.out.println("ERROR:" + e.getMessage());
				return;
			}
			
			System.out.println(outPath + " created successfully");
		}
	}
	
	/**
	 * Removes first part of the pathes and trims separator chars.
	 * For example, if fileName = root/subdirectory/filename.txt and root=root/, then
	 * returned string will be subdirectory/filename.txt
	 * 
	 * @param fileName
	 *            file name with path
	 * @param root
	 *            root of relativity
	 * @return String made from fileName parameter
	 *         without first part equal to the root
	 */
	private static String makeRelative(String fileName, String root) {
		// With root "dist" or "dist/" and fileName "dist/bin/a.exe", both cases cut 5 characters
		// and give "bin/a.exe". fileName must begin with root followed by a separator, or the cut
		// lands in the wrong place or runs past the end.
		return fileName.substring(root.endsWith(File.separator) ? root.length()
				: root.length() + 1);
	}
	
	
	/**
	 * Matching is case-insensitive. It returns 0, 1 or 3 for the known types and -1 for anything
	 * else, which main treats as an error.
	 */
	private static int parseFlags(String executableType){
		// executable type
		if(executableType.equalsIgnoreCase(_FLAG_NATIVE)){
			return 0;
		} else if(executableType.equalsIgnoreCase(_FLAG_JAVA_CONSOLE)){
			return 1;			
		} else if(executableType.equalsIgnoreCase(_FLAG_JAVA_WINDOWED)){
			return 3;
		}
		return -1;
	}
	
	/**
	 * Strips starting and ending quotes
	 * @param string source string
	 * @return result string
	 */
	private static String stripQuotes(String string) {
		if (string.length() > 1) {
			if (string.startsWith("\"") && string.endsWith("\"")) {
				return string.substring(1, string.length() - 1);
			}
		}
		return string;
	}
	
	/**
	 * Collects all files and directories names stored recursively in the directory
	 * and save it to list
	 * 
	 * @param dirName name of directory
	 * @param allFilesNames empty list of string
	 */
	private static void  processDirectory(String dirName, ArrayList allFilesNames) {
		File directory = new File(dirName);
		
		// get list of all files and directories stored in the directory
		File[] childs = directory.listFiles();
		for (int i = 0; i < childs.length; i++) {
			File currentFile = childs[i];
			if (currentFile.isFile()) {
				allFilesNames.add(currentFile.getPath());
			} else {
				String directoryName = currentFile.getPath(); 
				// A trailing separator marks directory entries, so "sub" is added as "sub/". The
				// recursive call still gets the path without that separator.
				if (!directoryName.endsWith(File.separator))directoryName += File.separator;
				allFilesNames.add(directoryName);
				processDirectory(currentFile.getPath(), allFilesNames);
			}
		}		
	}
}
