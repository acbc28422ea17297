package com.dalrirex.teretere.rajab192;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast status page: /7.html on the stream's
 * host and port, whatever the stream's own path. The listener hears on the main thread: after a
 * failure first onError with the stream uri and a code, then always onTrackInfo (null on
 * failure), so the waiting dialog closes. A cancelled task calls neither.
 */
final class PlaylistTask extends MetadataTask<String, StreamMetadata> {

	/** No status page: a bad uri, or an answer other than 200. The caller remembers the uri. */
	static final int ERROR_NO_STATUS_PAGE = -1;
	/** A network failure or time-out; worth trying again later. */
	private static final int ERROR_NETWORK = -2;
	/** A page came, but not as seven values. The caller remembers the uri. */
	static final int ERROR_BAD_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;
	/** A status page is one short line; more than this is not one. */
	private static final int MAX_PAGE_BYTES = 8192;
	/**
	 * SHOUTcast 1.x serves its pages to browsers only; to other clients it answers with the
	 * audio itself.
	 */
	private static final String USER_AGENT =
			"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	interface TrackListener {
		/** The status read, or null when there is none. */
		void onTrackInfo(StreamMetadata metadata);

		/** Called before onTrackInfo(null); uri is the stream uri the task was run with. */
		void onError(String uri, int code);
	}

	private final TrackListener listener;
	private String streamUri;
	private int errorCode;

	PlaylistTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		streamUri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUri);
			String protocol = stream.getProtocol();
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				errorCode = ERROR_NO_STATUS_PAGE;
				return null;
			}
			URL statusPage = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_STATUS_PAGE;
				return null;
			}
			String page = readPage(connection);
			StreamMetadata metadata = StreamMetadata.parse7Html(page);
			if (metadata == null) {
				errorCode = ERROR_BAD_STATUS_PAGE;
			}
			return metadata;
		} catch (MalformedURLException | FileNotFoundException | IllegalArgumentException e) {
			// IllegalArgumentException: a uri with no host, for example.
			errorCode = ERROR_NO_STATUS_PAGE;
			return null;
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (errorCode != 0) {
			listener.onError(streamUri, errorCode);
		}
		listener.onTrackInfo(metadata);
	}

	private static String readPage(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[1024];
			int read;
			while (bytes.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}
}
