package de.welrivan.inform.trust.aus.util;

import android.content.Context;

import de.welrivan.inform.trust.aus.client.transport.FileDataEntity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads files to the server set on the Customize tab.
 */
public class HttpTransportHelper {

	private Context mContext;

	public HttpTransportHelper(Context context) {
		mContext = context;
	}

	/**
	 * upload_url + ":" + upload_port + upload_path, e.g. http://localhost:8080/; null while no
	 * server address is set.
	 */
	public String getURI() {
		String url = Preferences.getString(mContext, "upload_url", null);
		if (url == null || url.length() == 0)
			return null;
		return url + ":" + Preferences.getString(mContext, "upload_port", "80")
				+ Preferences.getString(mContext, "upload_path", "/");
	}

	/**
	 * Posts the file as multipart/form-data; null when the request got no response.
	 */
	public HttpResponse sendFile(String url, String file) {
		FileDataEntity entity = new FileDataEntity();
		entity.addFile(file);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		try {
			return new DefaultHttpClient().execute(post);
		} catch (IOException e) {
			return null;
		}
	}
}
