package org.eclipse.epp.installer.internal.archive.sfx;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * XSE archive: the files of a directory together with the autorun executable
 * that a native launcher starts once they are extracted.
 * <p>
 * Entries are added one by one; the bytes of each file are copied at once into
 * a temporary file that the archive keeps until it is saved, so neither the
 * source files stay open nor their content sits in memory.
 * <p>
 * File layout, big-endian as written by {@link DataOutputStream} (UTF is
 * {@link DataOutputStream#writeUTF(String)}):
 * <ol>
 * <li>header: the four ASCII bytes <code>XSE1</code>, int flags, UTF executable
 * path, UTF executable arguments, int number of entries;</li>
 * <li>for each entry, in the order added: UTF name, long size, long
 * last-modified time, boolean required;</li>
 * <li>the bytes of each file entry, in the same order (directories have
 * none);</li>
 * <li>last, a long: the length of the whole archive, this long included, so
 * that a launcher reading its own file from the end finds where an appended
 * archive starts.</li>
 * </ol>
 * An archive with no entry marked required means that the launcher extracts
 * all of its content.
 * 
 */
public class XSEArchive {
	private static final byte[] SIGNATURE = { 'X', 'S', 'E', '1' };

	private int flags;
	private String executablePath = "";
	private String executableArgs = "";
	private final List<Entry> entries = new ArrayList<Entry>();
	private long contentLength;
	private File contentFile;
	private OutputStream contentStream;

	/**
	 * One file or directory of the archive.
	 */
	private static class Entry {
		final String name;
		final long size;
		final long lastModified;
		boolean required;

		Entry(String name, long size, long lastModified, boolean required) {
			this.name = name;
			this.size = size;
			this.lastModified = lastModified;
			this.required = required;
		}
	}

	/**
	 * Sets the type of the autorun executable.
	 * @param flags 0 native, 1 java console, 3 java windowed application
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Sets the path of the autorun executable.
	 * @param executablePath path relative to the archive's root
	 */
	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	/**
	 * Sets the arguments given to the autorun executable.
	 * @param executableArgs command line arguments
	 */
	public void setExecutableArgs(String executableArgs) {
		this.executableArgs = executableArgs;
	}

	/**
	 * Adds a file or a directory. The content is copied into the archive's
	 * temporary file at once, and the stream is closed before returning.
	 * 
	 * @param name
	 *            name of the entry; a directory's name ends in the separator
	 * @param content
	 *            stream holding the file's bytes, null for a directory
	 * @param size
	 *            number of bytes to take from the stream, 0 for a directory
	 * @param lastModified
	 *            last modification time
	 * @param required
	 *            true to mark the entry as extracted first, as
	 *            {@link #setFileRequired(String)} does
	 * @param compressed
	 *            reserved for compressing the entry; entries are always stored
	 *            as they are, so it has no effect
	 * @throws IOException
	 *             if the content can't be read or stored, or the stream ends
	 *             before <code>size</code> bytes
	 */
	public void addContent(String name, InputStream content, long size,
			long lastModified, boolean required, boolean compressed)
			throws IOException {
		if (content != null) {
			try {
				if (contentStream == null) {
					contentFile = File.createTempFile("xse", ".tmp");
					contentFile.deleteOnExit();
					contentStream = new BufferedOutputStream(new FileOutputStream(
							contentFile));
				}
				Utils.copyContent(content, contentStream, size);
				contentLength += size;
			} finally {
				content.close();
			}
		}
		entries.add(new Entry(name, size, lastModified, required));
	}

	/**
	 * Marks the entry of the given name as one that the launcher extracts
	 * first. A name that no entry has is ignored.
	 * @param name name of the entry as given to addContent
	 */
	public void setFileRequired(String name) {
		for (Entry entry : entries) {
			if (entry.name.equals(name)) {
				entry.required = true;
			}
		}
	}

	/**
	 * Writes the archive in the layout described above and deletes the
	 * temporary content file; an archive is saved once.
	 * 
	 * @param file
	 *            output file
	 * @param compressed
	 *            reserved for compressing the archive; it is always written
	 *            plain, so it has no effect
	 * @param encrypted
	 *            reserved for encrypting the archive; it is always written
	 *            plain, so it has no effect
	 * @throws IOException
	 *             if the file can't be written
	 */
	public void saveToFile(File file, boolean compressed, boolean encrypted)
			throws IOException {
		if (contentStream != null) {
			contentStream.close();
		}
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)));
		try {
			out.write(SIGNATURE);
			out.writeInt(flags);
			out.writeUTF(executablePath);
			out.writeUTF(executableArgs);
			out.writeInt(entries.size());
			for (Entry entry : entries) {
				out.writeUTF(entry.name);
				out.writeLong(entry.size);
				out.writeLong(entry.lastModified);
				out.writeBoolean(entry.required);
			}
			long headerLength = out.size();
			if (contentFile != null) {
				InputStream in = new FileInputStream(contentFile);
				try {
					Utils.copyContent(in, out, contentLength);
				} finally {
					in.close();
				}
			}
			out.writeLong(headerLength + contentLength + 8);
		} finally {
			out.close();
			if (contentFile != null) {
				contentFile.delete();
			}
		}
	}
}
