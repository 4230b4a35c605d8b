/*
 * Downloads over the connection that JsonDao.open returns. save writes into a temporary file in
 * the target folder and renames it at the end, so the target path never holds a partly written
 * file. downloadFile uses save for a name made from the url and then notifies the handler.
 */
package com.utils.cache;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.ellavel.dao.JsonDao;
import com.ellavel.entity.DataTransport;
import com.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ImageLoadUtils {
	/** Saves the image as sdPath/image/name; a handler gets 10005 with a DataTransport of it. */
	public static void downloadFile(String url, Handler handler) throws IOException {
		// Unlike ImageCache.file, this name keeps the url readable, with other characters replaced
		// by '_'.
		File f = new File(FileUtils.sdPath + "image/" + FileUtils.convertPathToName(url));
		save(url, f);
		if (handler != null) {
			DataTransport dt = new DataTransport();
			dt.url = url;
			dt.bit = Drawable.createFromPath(f.getPath());
			handler.obtainMessage(10005, dt).sendToTarget();
		}
	}

	static void save(String url, File f) throws IOException {
		HttpURLConnection c = JsonDao.open(url);
		f.getParentFile().mkdirs();
		// On an IOException while copying, the temp file is deleted and the error is rethrown; the
		// connection is disconnected in every case.
		File tmp = File.createTempFile("img", null, f.getParentFile());
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
		} catch (IOException e) {
			tmp.delete();
			throw e;
		} finally {
			c.disconnect();
		}
		if (!tmp.renameTo(f))
			throw new IOException("cannot keep " + f);
	}
}
