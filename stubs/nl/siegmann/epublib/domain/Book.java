// Stand-in for epublib's Book (epublib is not served by any registry): spine, guide and contents of an EPUB.
package nl.siegmann.epublib.domain;

import java.util.List;

public class Book {

	private Spine spine;
	private Guide guide;
	private TableOfContents tableOfContents;

	public Book(Spine spine, Guide guide, TableOfContents tableOfContents) {
		this.spine = spine;
		this.guide = guide;
		this.tableOfContents = tableOfContents;
	}

	public Spine getSpine() {
		return spine;
	}

	public Guide getGuide() {
		return guide;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	/** The resource of the guide's "cover" reference, null when there is none. */
	public Resource getCoverPage() {
		List<GuideReference> covers = guide.getGuideReferencesByType("cover");
		return covers.isEmpty() ? null : covers.get(0).getResource();
	}
}
