// Stand-in for PageTurner's PageTurnerSpine (not served by any registry): reading direction and TOC hrefs of a book.
package net.nightwhistler.pageturner.epub;

import java.net.URI;

import nl.siegmann.epublib.domain.Book;

public class PageTurnerSpine {

	private Book book;

	public PageTurnerSpine(Book book) {
		this.book = book;
	}

	/** True when the OPF spine's page-progression-direction is "rtl". */
	public boolean isRightToLeft() {
		return "rtl".equalsIgnoreCase(book.getSpine().getPageProgressionDirection());
	}

	/** The href of a TOC entry as the spine knows it: without its #fragment, relative to the OPF. */
	public String resolveTocHref(String href) {
		if (href == null) {
			return null;
		}
		int hash = href.indexOf('#');
		String plain = hash < 0 ? href : href.substring(0, hash);
		return URI.create(plain).normalize().toString();
	}
}
