// Stand-in for PageTurner's search task (not served by any registry): finds a query in the text of every spine resource.
package net.nightwhistler.pageturner.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;

public class FixedLayoutSearchTextTask extends
		AsyncTask<String, FixedLayoutSearchTextTask.SearchResult, List<FixedLayoutSearchTextTask.SearchResult>> {

	/** Characters of text shown on either side of a hit. */
	private static final int CONTEXT = 30;

	private Book book;
	private List<String> encryptedFiles;
	private Cipher cipher;

	public FixedLayoutSearchTextTask(Book book, List<String> encryptedFiles, Cipher cipher) {
		this.book = book;
		this.encryptedFiles = encryptedFiles;
		this.cipher = cipher;
	}

	/**
	 * Publishes a result for every hit and a progress-only one (display null) after each resource;
	 * returns the hits.
	 */
	@Override
	protected List<SearchResult> doInBackground(String... params) {
		String query = params[0];
		List<SearchResult> hits = new ArrayList<SearchResult>();
		int size = book.getSpine().size();

		for (int index = 0; index < size && !isCancelled(); index++) {
			int percentage = (index + 1) * 100 / size;
			String text = readText(book.getSpine().getResource(index));

			for (int start = 0; query.length() > 0 && start + query.length() <= text.length(); start++) {
				if (text.regionMatches(true, start, query, 0, query.length())) {
					int end = start + query.length();
					String display = text.substring(Math.max(0, start - CONTEXT),
							Math.min(text.length(), end + CONTEXT));
					SearchResult hit = new SearchResult(index, start, display, percentage,
							text.substring(start, end));
					hits.add(hit);
					publishProgress(hit);
				}
			}
			publishProgress(new SearchResult(index, 0, null, percentage, null));
		}
		return hits;
	}

	private String readText(Resource resource) {
		try {
			byte[] data = resource.getData();
			if (isEncrypted(resource) && cipher != null) {
				data = cipher.doFinal(data);
			}
			return Jsoup.parse(new String(data, "UTF-8")).body().text();
		} catch (Exception e) {
			Log.e("FixedLayoutSearchTextTask", "Cannot read " + resource.getHref(), e);
			return "";
		}
	}

	/** Encrypted when the resource's file name is the file name of an entry of the encrypted list. */
	private boolean isEncrypted(Resource resource) {
		if (encryptedFiles == null) {
			return false;
		}
		String name = StringUtils.substringAfterLast("/" + resource.getHref(), "/");
		for (String path : encryptedFiles) {
			if (StringUtils.substringAfterLast("/" + path, "/").equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static class SearchResult implements Comparable<SearchResult> {

		private int index;
		private int start;
		private String display;
		private int percentage;
		private String text;

		public SearchResult(int index, int start, String display, int percentage, String text) {
			this.index = index;
			this.start = start;
			this.display = display;
			this.percentage = percentage;
			this.text = text;
		}

		/** Spine index of the resource. */
		public int getIndex() {
			return index;
		}

		/** Offset of the hit in the resource's text. */
		public int getStart() {
			return start;
		}

		/** The hit with some text around it; null for a progress-only result. */
		public String getDisplay() {
			return display;
		}

		public int getPercentage() {
			return percentage;
		}

		/** The query as it is written in the text. */
		public String getText() {
			return text;
		}

		@Override
		public int compareTo(SearchResult other) {
			if (index != other.index) {
				return index < other.index ? -1 : 1;
			}
			return start < other.start ? -1 : (start == other.start ? 0 : 1);
		}
	}
}
