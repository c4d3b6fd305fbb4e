/*
 * Fetches a SHOUTcast server's status page next to a stream and turns its summary line into an
 * AudioLoadResult with listener counts, bitrate and song title. load builds the status address,
 * readBody reads a capped body, and parse finds the line; TrackInfoTask turns a null parse result
 * into an empty one.
 */
package com.dravonex.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a SHOUTcast server for its status page (/7.html) and parses the line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 5000;
	// The page is one short line; a server that streams audio instead is cut off here.
	private static final int MAX_BODY_BYTES = 16384;

	public ShoutcastInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioLoadResult load(String streamUrl) throws Exception {
		URL stream = new URL(streamUrl);
		URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers serve 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return AudioLoadResult.empty();
			}
			return parse(readBody(connection.getInputStream()));
		} finally {
			connection.disconnect();
		}
	}

	private String readBody(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The cap is checked before each read, so up to 4095 bytes past it may be kept;
			// cancelling the task stops reading too.
			while(out.size() < MAX_BODY_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The first text line, outside tags, that starts with six numbers; everything after the sixth
	 * comma is the song title. Null when there is none.
	 */
	static AudioLoadResult parse(String body) {
		// Tags become line breaks, so the text inside body stands on its own line.
		String text = body.replaceAll("<[^>]*>", "\n");
		for(String line : text.split("[\r\n]+")) {
			// A limit of 7 keeps commas in the title: 12,1,30,100,9,128,Song, Live gives the title
			// Song, Live.
			String[] fields = line.trim().split(",", 7);
			if(fields.length < 6) {
				continue;
			}
			try {
				AudioLoadResult result = new AudioLoadResult();
				result.currentListeners = Integer.parseInt(fields[0].trim());
				result.status = Integer.parseInt(fields[1].trim());
				result.peakListeners = Integer.parseInt(fields[2].trim());
				result.maxListeners = Integer.parseInt(fields[3].trim());
				result.uniqueListeners = Integer.parseInt(fields[4].trim());
				result.bitrate = Integer.parseInt(fields[5].trim());
				result.setSongTitle(fields.length > 6 ? decodeEntities(fields[6].trim()) : "");
				return result;
			} catch (NumberFormatException e) {
				// not the status line
			}
		}
		return null;
	}

	private static String decodeEntities(String s) {
		// &amp; is decoded last, so &amp;lt; becomes &lt; rather than <.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
