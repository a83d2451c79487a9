package de.velsarex.dima.minidb.io.index;

import java.io.IOException;

import de.velsarex.dima.minidb.io.cache.PageFormatException;

/**
 * Iterates over the results of an index lookup.
 *
 * @param <E> The type of the results: RIDs or keys.
 */
public interface IndexResultIterator<E> {

	/**
	 * Further results may need index pages to be read, hence the I/O exceptions.
	 */
	boolean hasNext() throws IOException, IndexFormatCorruptException, PageFormatException;

	/** Throws NoSuchElementException when there is no further result. */
	E next() throws IOException, IndexFormatCorruptException, PageFormatException;
}
