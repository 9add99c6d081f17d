// Stand-in for epublib's TableOfContents (epublib is not served by any registry): the top NCX entries.
package nl.siegmann.epublib.domain;

import java.util.List;

public class TableOfContents {

	private List<TOCReference> tocReferences;

	public TableOfContents(List<TOCReference> tocReferences) {
		this.tocReferences = tocReferences;
	}

	public List<TOCReference> getTocReferences() {
		return tocReferences;
	}
}
