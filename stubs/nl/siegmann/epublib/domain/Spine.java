// Stand-in for epublib's Spine (epublib is not served by any registry): the reading order of a book.
package nl.siegmann.epublib.domain;

import java.util.List;

public class Spine {

	private List<Resource> resources;
	private Resource tocResource;
	private String pageProgressionDirection;

	public Spine(List<Resource> resources, Resource tocResource, String pageProgressionDirection) {
		this.resources = resources;
		this.tocResource = tocResource;
		this.pageProgressionDirection = pageProgressionDirection;
	}

	public int size() {
		return resources.size();
	}

	public Resource getResource(int index) {
		if (index < 0 || index >= resources.size()) {
			return null;
		}
		return resources.get(index);
	}

	public Resource getTocResource() {
		return tocResource;
	}

	/** Index of the spine entry with this href (a #fragment is ignored), -1 when absent. */
	public int getResourceIndex(String href) {
		if (href == null) {
			return -1;
		}
		int hash = href.indexOf('#');
		String plain = hash < 0 ? href : href.substring(0, hash);
		for (int i = 0; i < resources.size(); i++) {
			if (resources.get(i).getHref().equals(plain)) {
				return i;
			}
		}
		return -1;
	}

	public int getResourceIndex(Resource resource) {
		return resources.indexOf(resource);
	}

	/** "ltr", "rtl" or null as the OPF's spine says. */
	public String getPageProgressionDirection() {
		return pageProgressionDirection;
	}
}
