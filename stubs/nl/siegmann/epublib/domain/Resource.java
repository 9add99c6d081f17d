// Stand-in for epublib's Resource (epublib is not served by any registry): one file of an unzipped EPUB.
package nl.siegmann.epublib.domain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Resource {

	private String href;
	private File file;
	private MediaType mediaType;

	public Resource(String href, File file, MediaType mediaType) {
		this.href = href;
		this.file = file;
		this.mediaType = mediaType;
	}

	/** The href as the OPF names it (relative to the OPF's folder). */
	public String getHref() {
		return href;
	}

	public byte[] getData() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public String getPath() {
		return "file://" + file.getAbsolutePath();
	}

	public MediaType getMediaType() {
		return mediaType;
	}
}
