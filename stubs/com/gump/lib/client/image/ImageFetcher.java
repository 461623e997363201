package com.gump.lib.client.image;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Replacement for the maker's image library, which is not served to this build.
 * Only the members the SDK calls are here: a plain HTTP download into the cache directory.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final Context mContext;
	private boolean mStrictMode;

	public ImageFetcher(Context context) {
		mContext = context;
	}

	/**
	 * Strict mode means images are never fetched on the main thread. This replacement only
	 * records the flag: its sole loader is the static downloadBitmap, which blocks and must
	 * always be called off the main thread.
	 */
	public void setStrictMode(boolean strictMode) {
		mStrictMode = strictMode;
	}

	/**
	 * Downloads url (blocking) into a file in context.getCacheDir() named after a hash of the
	 * URL, replacing an earlier download of it. The bytes are stored as served, not decoded.
	 * Returns the file, or null when the download fails or the body is empty.
	 */
	public static File downloadBitmap(Context context, String url) {
		File dir = context.getCacheDir();
		File out = new File(dir, "img_" + hash(url));
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.w(TAG, "Download failed, HTTP " + code + ": " + url);
				return null;
			}
			tmp = File.createTempFile("img_", ".tmp", dir);
			long size = 0;
			InputStream in = conn.getInputStream();
			try {
				OutputStream os = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
						size += n;
					}
				} finally {
					os.close();
				}
			} finally {
				in.close();
			}
			if (size == 0) {
				Log.w(TAG, "Download failed, empty body: " + url);
				return null;
			}
			if (!tmp.renameTo(out) && !(out.delete() && tmp.renameTo(out))) {
				Log.w(TAG, "Could not store download in " + out);
				return null;
			}
			tmp = null;
			return out;
		} catch (IOException e) {
			Log.w(TAG, "Download failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	private static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(s.hashCode());
		} catch (IOException e) {
			return Integer.toHexString(s.hashCode());
		}
	}
}
