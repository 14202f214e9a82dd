/*
 * Wraps the output stream while the multipart body is written, so a ProgressListener hears the
 * running byte count and can turn it into a percent of a total set beforehand.
 */
package com.elvilor.s520watch.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports how many bytes have been written.
 */
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(listener == null ? os : new FilterOutputStream(os) {
			private long count;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				// The count is cumulative: writes of 100 then 50 bytes report 100, then 150.
				listener.transferred(count += len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++count);
			}
		});
	}

	public static abstract class ProgressListener {

		private long total;

		public void setTotal(long total) {
			this.total = total;
		}

		/** Percent of the total for the given number of bytes. */
		protected int getProgress(long transferred) {
			// With total 2000, 500 bytes give 25; a total never set or not positive gives 0.
			return total <= 0 ? 0 : (int) (transferred * 100 / total);
		}

		public abstract void transferred(long num);
	}
}
