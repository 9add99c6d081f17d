/*
 * Holds one entry of a flattened table of contents: its title, href, epublib Resource and index.
 * All four are set once by the constructor, and there are no setters.
 */
package za.co.lannelor.domain;

import nl.siegmann.epublib.domain.Resource;

/**
 * One entry of a book's flattened table of contents.
 */
public class TocEntry {

	private String title;

	private String href;

	private Resource resource;

	private int index;

	public TocEntry(String title, String href, Resource resource, int index) {
		this.title = title;
		this.href = href;
		this.resource = resource;
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public Resource getResource() {
		return resource;
	}

	public int getIndex() {
		return index;
	}
}
