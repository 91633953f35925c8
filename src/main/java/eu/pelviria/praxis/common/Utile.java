package eu.pelviria.praxis.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File, zip and serialization helpers.
 */
public class Utile {

	public static byte[] serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so that everything buffered is in the bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	public static void unimplemented() {
		throw new UnsupportedOperationException("unimplemented");
	}

	/** Deletes a file, or a folder with all it holds; a missing file is ignored */
	public static void deleteRecursively(File file) {
		// listFiles gives null for a plain or missing file, so the recursion stops there. The
		// children are deleted first because a folder that is not empty cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Extracts every entry of the zip file under the given folder */
	public static void unzip(File zip, File dir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// The parent is made because a zip may list files without entries for their
				// folders.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					zipFile.getInputStream(entry).transferTo(out);
				}
			}
		}
	}

	/** Adds the file, or the folder and all it holds, to the zip under the given entry name */
	public static void zip(ZipOutputStream zip, File file, String name) throws IOException {
		// A plain file becomes one entry. An empty folder adds nothing. With an empty name, a
		// folder's children go at the root of the zip.
		File[] children = file.listFiles();
		if (children == null) {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
			return;
		}
		for (File child : children) {
			zip(zip, child, name.isEmpty() ? child.getName() : name + "/" + child.getName());
		}
	}
}
