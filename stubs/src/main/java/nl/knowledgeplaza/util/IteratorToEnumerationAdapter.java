/*
 * Stand-in for the iterator adapter of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorToEnumerationAdapter<T> implements Enumeration<T> {
	private final Iterator<T>
		iIterator;

	public IteratorToEnumerationAdapter(Iterator<T> iterator) {
		iIterator = iterator;
	}

	public boolean hasMoreElements() {
		return iIterator.hasNext();
	}

	public T nextElement() {
		return iIterator.next();
	}
}
