/*
 * Runs one download per intent on the IntentService worker thread and reports through the
 * ResultReceiver passed in the extras. The body is written to the file named by the filename
 * extra. When that extra is missing or empty, the body is collected in a ByteBuffer and returned
 * under DATA. Each failing step sends UPDATE_ERROR with an ERRDESC text and stops; otherwise
 * UPDATE_PROGRESS follows every chunk read, and UPDATE_FINISHED ends the run.
 */
package de.priritor.yf_androie;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.priritor.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
	/*
	 * Results sent via IntentService ResultReceiver
	 */
	public static final String PROGRESS = "progress";
	public static final String PROGRESS_MAX = "progress_max";
	public static final String DATA = "data";
	public static final String ERRDESC = "errdesc";

	/*
	 * Intent extras to pass parameters.
	 */
	public static final String RECEIVER = "receiver";
	public static final String URL = "url";
	public static final String FILENAME = "filename";

	/**
	 * The receiver tells the three kinds of result bundle apart by these codes.
	 */
	public static final int UPDATE_FINISHED = 0x28f;
	public static final int UPDATE_ERROR = 0x318;
	public static final int UPDATE_PROGRESS = 0x32f;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra(URL);
		String filename = intent.getStringExtra(FILENAME);
		OutputStream output = null;
		ByteBuffer bb = null;
		if (filename == null || filename.equals("")) {
			bb = new ByteBuffer(0);
		}
		ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
		URL url;
		URLConnection connection;
		try {
			url = new URL(urlToDownload);
			connection = url.openConnection();
			connection.connect();
		} catch (Exception e) {
			Bundle res = new Bundle();
			res.putString(ERRDESC, "unable to connect to URL " + urlToDownload);
			receiver.send(UPDATE_ERROR, res);
			return;
		}
		int fileLength;
		try {
			// URLConnection reports -1 when the length is unknown, and that value is passed on
			// unchanged as PROGRESS_MAX.
			fileLength = connection.getContentLength();
		} catch (Exception e) {
			Bundle res = new Bundle();
			res.putString(ERRDESC, "unable to determine content length of URL " + urlToDownload);
			receiver.send(UPDATE_ERROR, res);
			return;
		}

		InputStream input;
		// url.openStream opens a fresh connection, so the body is read separately from the
		// connection that was probed for the length.
		try {
			// download the file
			input = new BufferedInputStream(url.openStream());
		} catch (Exception e) {
			Bundle res = new Bundle();
			res.putString(ERRDESC, "unable to download from URL " + urlToDownload);
			receiver.send(UPDATE_ERROR, res);
			return;
		}
		try {
			if (filename != null && !filename.equals("")) {
				output = new FileOutputStream(filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Bundle res = new Bundle();
			res.putString(ERRDESC, "unable to output to file " + filename);
			receiver.send(UPDATE_ERROR, res);
			try { input.close(); } catch (IOException x) { }
			return;
		}
		try {
			byte[] data = new byte[1024];
			long total = 0;
			int count;
			// Each pass reads up to 1024 bytes. PROGRESS carries the running byte count cast to
			// int, and the chunk goes to the file if one is open, otherwise to the buffer.
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				Bundle res = new Bundle();
				res.putInt(PROGRESS, (int) total);
				res.putInt(PROGRESS_MAX, fileLength);
				receiver.send(UPDATE_PROGRESS, res);
				if (output != null) output.write(data, 0, count);
				else if (bb != null) bb.append(data, 0, count);
			}
			if (output != null) {
				output.flush();
				output.close();
			}
			input.close();
		} catch (IOException e) {
			Bundle res = new Bundle();
			res.putString(ERRDESC, "error while downloading URL " + urlToDownload);
			receiver.send(UPDATE_ERROR, res);
			try { input.close(); if (output != null) output.close(); } catch (IOException x) { }
			return;
		}
		Bundle res = new Bundle();
		// On finish, PROGRESS is a fixed 100 rather than a byte count, and DATA is present only
		// when no filename was given.
		res.putInt(PROGRESS, 100);
		if (bb != null) res.putByteArray(DATA, bb.getBytes());
		receiver.send(UPDATE_FINISHED, res);
	}
}
