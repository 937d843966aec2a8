/*
 * Static file helpers for the player. They copy bundled assets into app storage, detect a text
 * file's charset and format sizes. They also resolve paths and download addresses for a native
 * library per CPU architecture, read raw PPM images into bitmaps and hash keys into thumbnail
 * names. The image reader and the hasher share static state: a cache of soft references keyed by
 * path, and one MessageDigest created at class load.
 */
package com.lantelor.util;

import org.mozilla.universalchardet.UniversalDetector;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtil {
	/**
	 * Maps a path to a SoftReference of a Bitmap; an entry whose bitmap was reclaimed is treated
	 * as a miss by readBitmapFromPPM.
	 */
	private static Map imageBuffer = new HashMap(50);
	private static DecimalFormat df = new DecimalFormat("0.#");
	private static String charset;
	private static MessageDigest md5 = null;
	static {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String byteHEX(byte[] digest) {
		char ret[] = new char[2];
		char hex[] = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuilder s = new StringBuilder();
		for (byte b : digest) {
			// Each byte becomes two lowercase hex digits, high nibble first; the masks undo sign
			// extension, so byte -1 gives "ff".
			ret[0] = hex[(b >>> 0x4) & 0x0f];
			ret[1] = hex[b & 0x0f];
			s.append(ret);
		}

		return s.toString();
	}

	public static void copyFFMPEGFromAssert(Context context) throws IOException {
		InputStream in = null;
		
		OutputStream out = null;
		try {
			AssetManager am = context.getAssets();
			in = am.open("libffmpeg.mp3");
			
			// Written to the path getFFMPEGFile gives for architecture 5.
			File file = getFFMPEGFile(context, 5);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[10240];
			while (true) {
				int read = in.read(buffer);
				if (read == -1) {
					break;
				}
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so the caller sees the failure; finally still closes both
			// streams.
			throw e;
		}finally{
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}
	
	public static void copyVideoFromAssert(Context context) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			AssetManager am = context.getAssets();
			in = am.open("test.mp3");
			
			File file = new File(context.getFilesDir(), "test1.flv");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[10240];
			while (true) {
				int read = in.read(buffer);
				if (read == -1) {
					break;
				}
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}
	
	public static String detectEncode(File file) {
		String charset = "utf-8";
		byte[] buffer = new byte[4096];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			UniversalDetector detector = new UniversalDetector(null);
			int count = 0;

			while ((count = fis.read(buffer)) > 0 && !detector.isDone()) {
				detector.handleData(buffer, 0, count);
			}
			detector.dataEnd();

			charset = detector.getDetectedCharset();
			// No detection, or an exception before this point, leaves the result as utf-8.
			if (charset == null) {
				charset = "utf-8";
			}
			detector.reset();

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return charset;
	}

	public static String formatFileSize(long fileSize) {
		// Divides by 1,048,576 and keeps at most one decimal, so 1,572,864 bytes gives "1.5MB".
		return df.format((float) fileSize / 1048576) + "MB";
	}

	public static File getFFMPEGFile(Context ctx, int arch) {
		return new File(ctx.getFilesDir(), arch + "/libffmpeg.so");
	}

	public static File getFFMPEGFileTmp(Context ctx, int arch) {
		return new File(ctx.getFilesDir(), arch + "/libffmpeg.so.tmp");
	}

	public static String getFFMPEGUrl(int version, boolean mirror) {
		String url = null;
		// System properties can override the base address; the version becomes the file suffix, so
		// version 3 ends in "libffmpeg.so.3".
		if (!mirror) {
			url = System.getProperty("codec.url", "http://codec.example") + "/libffmpeg.so." + version;
		} else {
			url = System.getProperty("codec.mirror", "http://203.0.113.10") + "/libffmpeg.so." + version;
		}
		return url;
	}

	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	public static String getSuffix(String filename) {
		String retValue = "";
		if (filename != null && filename.contains(".")) {
			// Text after the last dot, trimmed and lowercased, so "Movie.MKV " gives "mkv"; a name
			// without a dot gives an empty string.
			retValue = filename.substring(filename.lastIndexOf(".") + 1);
			retValue = retValue.trim().toLowerCase();
		}
		return retValue;
	}

	public static boolean isFileSupport(String name, List list) {
		String suffix = getSuffix(name);

		// Matching is exact, so only lowercase list entries without a dot can match.
		if (list.contains(suffix)) {
			return true;
		} else {
			return false;
		}
	}

	public static Bitmap readBitmapFromPPM(String pathName) throws IOException {
		SoftReference sr = (SoftReference) imageBuffer.get(pathName);
		Bitmap bmp = null;
		if (sr != null && sr.get() != null) {
			bmp = (Bitmap) sr.get();
		} else {
			InputStream is = new BufferedInputStream(new FileInputStream(
					pathName));
			try {
				int c;
				// Skips the first header line, reads the width and height line, then skips one
				// more line before the pixel data.
				while ((c = is.read()) != '\n')
					if (c == -1)
						throw new EOFException(pathName);
				byte[] tmp = new byte[30];
				int i = 0;
				while (true) {
					int b = is.read();
					if (b == '\n')
						break;
					if (b == -1)
						throw new EOFException(pathName);
					tmp[i++] = (byte) b;
				}
				while ((c = is.read()) != '\n')
					if (c == -1)
						throw new EOFException(pathName);
				String sizeLine = new String(tmp, 0, i);
				String[] sizeArray = sizeLine.split(" ");
				int width = Integer.parseInt(sizeArray[0]);
				int height = Integer.parseInt(sizeArray[1]);
				int[] pixel = new int[width * height];
				byte[] buff = new byte[8192];
				int index = 0;
				int remain = 0;
				int len = 0;
				// Bytes that do not fill a whole RGB triple are moved to the front of the buffer,
				// and the next read appends after them, so a triple split across reads is still
				// assembled.
				while ((len = is.read(buff, remain, buff.length - remain)) > 0) {
					int totalLen = len + remain;
					remain = totalLen % 3;
					len = totalLen / 3;
					for (int j = 0; j < len; j++) {
						// Packs three bytes into an opaque ARGB int: bytes 0x12, 0x34 and 0x56
						// give 0xFF123456.
						pixel[index++] = (0xFF000000
								| (buff[j * 3] << 16 & 0xFF0000)
								| (buff[j * 3 + 1] << 8 & 0xFF00) | (buff[j * 3 + 2] & 0xFF));
					}
					if (remain > 0) {
						System.arraycopy(buff, len * 3, buff, 0, remain);
					}
				}
				bmp = Bitmap.createBitmap(pixel, width, height,
						Bitmap.Config.ARGB_8888);
			} finally {
				is.close();
			}
			// Only a successful read reaches here, so failures are not cached.
			sr = new SoftReference(bmp);
			imageBuffer.put(pathName, sr);
		}

		return bmp;
	}

	public static String thumbnailFileName(String key) {
		// Uses the platform default charset for the key's bytes and returns 32 hex characters.
		byte[] digest = md5.digest(key.getBytes());
		return byteHEX(digest);
	}
}
