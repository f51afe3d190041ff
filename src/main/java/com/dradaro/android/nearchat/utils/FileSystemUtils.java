/*
 * Copies a stream through an 8 KB buffer until read returns -1, writing only the bytes each read
 * filled, and closes both streams in finally even when copying throws.
 */
package com.dradaro.android.nearchat.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemUtils {

	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
