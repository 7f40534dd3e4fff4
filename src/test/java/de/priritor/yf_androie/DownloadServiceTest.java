package de.priritor.yf_androie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import de.priritor.PageServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	final List<Integer> codes = new ArrayList<Integer>();
	final List<Bundle> results = new ArrayList<Bundle>();

	void download(String url, String filename) {
		Intent intent = new Intent().putExtra(DownloadService.URL, url).putExtra(DownloadService.FILENAME, filename)
				.putExtra(DownloadService.RECEIVER, new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int code, Bundle data) {
						codes.add(code);
						results.add(data);
					}
				});
		Robolectric.buildService(DownloadService.class).create().get().onHandleIntent(intent);
	}

	Bundle last(int code) {
		assertEquals(code, (int) codes.get(codes.size() - 1));
		return results.get(results.size() - 1);
	}

	@Test
	public void downloadsToFileAndIntoData() throws Exception {
		byte[] content = new byte[3000];
		new Random(7).nextBytes(content);
		HttpServer server = PageServer.serve(content);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.bin";
		File file = File.createTempFile("download", ".bin");
		download(url, file.getPath());
		assertEquals(100, last(DownloadService.UPDATE_FINISHED).getInt(DownloadService.PROGRESS));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		assertTrue(codes.size() >= 4);
		Bundle progress = results.get(results.size() - 2);
		assertEquals(3000, progress.getInt(DownloadService.PROGRESS));
		assertEquals(3000, progress.getInt(DownloadService.PROGRESS_MAX));

		download(url, null);
		server.stop(0);
		assertArrayEquals(content, last(DownloadService.UPDATE_FINISHED).getByteArray(DownloadService.DATA));
		file.delete();
	}

	@Test
	public void unknownHostEndsInError() {
		download("http://no-such-host.invalid/update.bin", null);
		assertTrue(last(DownloadService.UPDATE_ERROR).getString(DownloadService.ERRDESC).contains("no-such-host.invalid"));
	}
}
