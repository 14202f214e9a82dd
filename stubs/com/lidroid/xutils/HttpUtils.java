// Stand-in for the HTTP helper library's HttpUtils: download() on a thread of its own, with the
// callbacks on the main thread.
package com.lidroid.xutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

public class HttpUtils {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into target. autoResume asks only for the rest of an existing file; autoRename
	 * renames the file to the name the server gives in Content-Disposition, if any.
	 */
	public void download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, final RequestCallBack<File> callBack) {
		// A new thread for every call, where xUtils runs downloads on a small shared thread pool,
		// so downloads here never wait for each other.
		new Thread() {
			@Override
			public void run() {
				try {
					final ResponseInfo<File> info = new ResponseInfo<File>(
							load(url, new File(target), autoResume, autoRename, callBack));
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (Exception e) {
					final HttpException error = e instanceof HttpException ? (HttpException) e
							: new HttpException(e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(error, error.getMessage());
						}
					});
				}
			}
		}.start();
	}

	private File load(String url, File file, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) throws Exception {
		long current = autoResume && file.exists() ? file.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (current > 0) {
				conn.setRequestProperty("Range", "bytes=" + current + "-");
			}
			int code = conn.getResponseCode();
			// Range not satisfiable: the file is complete already.
			if (code == 416 && current > 0) {
				return file;
			}
			if (code >= 300) {
				throw new HttpException(code + " " + conn.getResponseMessage());
			}
			if (code != 206) {
				current = 0;
			}
			long length = conn.getContentLength();
			final long total = length < 0 ? -1 : current + length;
			String name = fileName(conn.getHeaderField("Content-Disposition"));
			file.getAbsoluteFile().getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, current > 0);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					current += n;
					final long done = current;
					// Progress is posted after every buffer read, while xUtils calls onLoading at
					// most once per its rate interval, a second by default.
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, done, false);
						}
					});
				}
			} finally {
				out.close();
				in.close();
			}
			if (autoRename && name != null) {
				File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
				if (file.renameTo(renamed)) {
					file = renamed;
				}
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}

	/** The file name of a Content-Disposition header ("attachment; filename=\"a.amr\""), or null. */
	private static String fileName(String disposition) {
		int i = disposition == null ? -1 : disposition.indexOf("filename=");
		if (i < 0) {
			return null;
		}
		String name = new File(disposition.substring(i + 9).split(";")[0].replace("\"", "").trim()).getName();
		return name.length() == 0 ? null : name;
	}
}
