// Stand-in for epublib's TOCReference (epublib is not served by any registry): one NCX entry with its children.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TOCReference {

	private String title;
	private Resource resource;
	private String completeHref;
	private List<TOCReference> children = new ArrayList<TOCReference>();

	public TOCReference(String title, Resource resource, String completeHref) {
		this.title = title;
		this.resource = resource;
		this.completeHref = completeHref;
	}

	public String getTitle() {
		return title;
	}

	/** The resource the entry points to, null when the manifest lacks it. */
	public Resource getResource() {
		return resource;
	}

	/** The href relative to the OPF folder, with its #fragment if any. */
	public String getCompleteHref() {
		return completeHref;
	}

	public List<TOCReference> getChildren() {
		return children;
	}
}
