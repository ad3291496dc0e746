package com.evtator.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class Utils {

	/**
	 * Reads the whole stream and closes it. A null stream, or one that can't be read, gives null.
	 */
	public static String getInputStreamAsString(InputStream is, String charset) {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copyStreamAndLeaveOpen(is, bos);
			return bos.toString(charset);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyStreamAndLeaveOpen(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
	}

	/**
	 * The file's text as UTF-8, or null when it can't be read.
	 */
	public static String readSimpleFile(File file) {
		try {
			return getInputStreamAsString(new FileInputStream(file), "utf-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeSimpleFile(File file, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies every file and sub folder of from into to, creating to as needed.
	 */
	public static void copyFolder(String from, String to) {
		File src = new File(from);
		File dest = new File(to);
		dest.mkdirs();
		File[] files = src.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			File target = new File(dest, f.getName());
			if (f.isDirectory()) {
				copyFolder(f.getPath(), target.getPath());
			} else {
				try {
					FileInputStream in = new FileInputStream(f);
					FileOutputStream out = new FileOutputStream(target);
					try {
						copyStreamAndLeaveOpen(in, out);
					} finally {
						in.close();
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
