// Stand-in for epublib's MediaType (epublib is not served by any registry): the media type of a resource.
package nl.siegmann.epublib.domain;

public class MediaType {

	private String name;

	public MediaType(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MediaType && ((MediaType) other).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
