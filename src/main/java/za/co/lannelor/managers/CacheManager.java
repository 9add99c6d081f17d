/*
 * Holds one shared LruCache of parsed epublib Books keyed by product id. The cache is created
 * lazily under a lock through cacheManager().
 */
package za.co.lannelor.managers;

import android.util.LruCache;

import nl.siegmann.epublib.domain.Book;

/**
 * Keeps the most recently opened books in memory, by product id.
 */
public class CacheManager {

	private static final int MAX_BOOKS = 3;

	private static CacheManager cacheManager;

	private LruCache<String, Book> cache;

	private CacheManager() {
		// Entries count 1 each, so at most three books are held. A fourth put evicts the least
		// recently used one.
		cache = new LruCache<String, Book>(MAX_BOOKS);
	}

	public static synchronized CacheManager cacheManager() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	public void addToCache(String key, Book book) {
		// Null keys and books are skipped, because LruCache rejects them.
		if (key != null && book != null) {
			cache.put(key, book);
		}
	}

	public Book getFromCache(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	public LruCache<String, Book> getCache() {
		return cache;
	}

	/**
	 * Evicts least recently used books until at most size remain. A size of 0 empties the cache.
	 */
	public void trimCacheToSize(int size) {
		cache.trimToSize(size);
	}
}
