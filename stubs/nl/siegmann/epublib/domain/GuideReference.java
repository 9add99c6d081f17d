// Stand-in for epublib's GuideReference (epublib is not served by any registry): one reference of the OPF guide.
package nl.siegmann.epublib.domain;

public class GuideReference {

	public static final String TITLE_PAGE = "title-page";

	private String type;
	private Resource resource;

	public GuideReference(String type, Resource resource) {
		this.type = type;
		this.resource = resource;
	}

	public String getType() {
		return type;
	}

	public Resource getResource() {
		return resource;
	}
}
