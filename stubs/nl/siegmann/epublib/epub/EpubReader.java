// Stand-in for epublib's EpubReader (epublib is not served by any registry): reads an unzipped EPUB folder
// (META-INF/container.xml, the OPF's manifest, spine and guide, the NCX) with Jsoup's XML parser.
package nl.siegmann.epublib.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Guide;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class EpubReader {

	private static final String ENCRYPTION_XML = "META-INF/encryption.xml";

	/**
	 * Reads the book in the unzipped folder dir. Every resource is read from disk when asked for,
	 * so lazyTypes, cipher and encrypted change nothing here: the reader decrypts chapters itself.
	 */
	public Book readEpubLazyFixedLayout(String dir, String encoding, List<MediaType> lazyTypes,
			Cipher cipher, boolean encrypted) throws IOException {

		File root = new File(dir);
		Element rootfile = first(parse(new File(root, "META-INF/container.xml"), encoding), "rootfile");
		if (rootfile == null) {
			throw new IOException("No rootfile in " + dir + "/META-INF/container.xml");
		}
		File opfFile = new File(root, rootfile.attr("full-path"));
		File opfDir = opfFile.getParentFile();
		Document opf = parse(opfFile, encoding);

		Map<String, Resource> byId = new HashMap<String, Resource>();
		Map<String, Resource> byHref = new HashMap<String, Resource>();
		Resource ncx = null;
		for (Element item : all(opf, "item")) {
			String href = item.attr("href");
			Resource resource = new Resource(href,
					new File(opfDir, URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")),
					new MediaType(item.attr("media-type")));
			byId.put(item.attr("id"), resource);
			byHref.put(href, resource);
			if (item.attr("media-type").equals("application/x-dtbncx+xml")) {
				ncx = resource;
			}
		}

		Element spineElement = first(opf, "spine");
		List<Resource> spineResources = new ArrayList<Resource>();
		for (Element itemref : all(opf, "itemref")) {
			Resource resource = byId.get(itemref.attr("idref"));
			if (resource != null) {
				spineResources.add(resource);
			}
		}
		if (spineElement != null && byId.containsKey(spineElement.attr("toc"))) {
			ncx = byId.get(spineElement.attr("toc"));
		}
		Spine spine = new Spine(spineResources, ncx, spineElement == null ? null
				: spineElement.attr("page-progression-direction"));

		Guide guide = new Guide();
		for (Element reference : all(opf, "reference")) {
			Resource resource = byHref.get(withoutFragment(reference.attr("href")));
			if (resource != null) {
				guide.addReference(new GuideReference(reference.attr("type"), resource));
			}
		}

		List<TOCReference> toc = new ArrayList<TOCReference>();
		if (ncx != null) {
			Element navMap = first(parse(new File(opfDir,
					URLDecoder.decode(ncx.getHref().replace("+", "%2B"), "UTF-8")), encoding), "navMap");
			if (navMap != null) {
				readNavPoints(navMap, URI.create(ncx.getHref()), byHref, toc);
			}
		}

		return new Book(spine, guide, new TableOfContents(toc));
	}

	/**
	 * Lists the URIs of META-INF/encryption.xml of dir (an unzipped folder, or the .epub zip itself);
	 * an empty list when there is no such file.
	 */
	public List<String> getEncryptedFilesListFixedLayout(String dir, String encoding) throws IOException {
		List<String> result = new ArrayList<String>();
		Document encryption = null;
		File file = new File(dir);
		if (file.isDirectory()) {
			if (new File(file, ENCRYPTION_XML).exists()) {
				encryption = parse(new File(file, ENCRYPTION_XML), encoding);
			}
		} else {
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry entry = zip.getEntry(ENCRYPTION_XML);
				if (entry != null) {
					InputStream in = zip.getInputStream(entry);
					encryption = Jsoup.parse(in, encoding, "", Parser.xmlParser());
					in.close();
				}
			} finally {
				zip.close();
			}
		}
		if (encryption != null) {
			for (Element reference : all(encryption, "CipherReference")) {
				result.add(reference.attr("URI"));
			}
		}
		return result;
	}

	private void readNavPoints(Element parent, URI ncxHref, Map<String, Resource> byHref,
			List<TOCReference> result) {
		for (Element navPoint : parent.children()) {
			if (!localName(navPoint).equalsIgnoreCase("navPoint")) {
				continue;
			}
			Element text = first(navPoint, "text");
			Element content = first(navPoint, "content");
			String href = content == null ? "" : ncxHref.resolve(content.attr("src")).toString();
			TOCReference reference = new TOCReference(text == null ? "" : text.text(),
					byHref.get(withoutFragment(href)), href);
			readNavPoints(navPoint, ncxHref, byHref, reference.getChildren());
			result.add(reference);
		}
	}

	private static String withoutFragment(String href) {
		int hash = href.indexOf('#');
		return hash < 0 ? href : href.substring(0, hash);
	}

	private static Document parse(File file, String encoding) throws IOException {
		return Jsoup.parse(file, encoding, "", Parser.xmlParser());
	}

	/** Tag name without a namespace prefix, so "opf:item" and "item" both read as "item". */
	private static String localName(Element element) {
		String name = element.tagName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * Here elements match by local name anywhere below root, whatever their namespace; epublib
	 * looks its elements up in the OPF and NCX namespaces.
	 */
	private static List<Element> all(Element root, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Element element : root.getAllElements()) {
			if (localName(element).equalsIgnoreCase(name)) {
				result.add(element);
			}
		}
		return result;
	}

	private static Element first(Element root, String name) {
		List<Element> found = all(root, name);
		return found.isEmpty() ? null : found.get(0);
	}
}
