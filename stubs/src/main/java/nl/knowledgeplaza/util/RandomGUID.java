/*
 * Stand-in for the random id of the maker's utility library, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.util.UUID;

public class RandomGUID {
	private final String
		iId = UUID.randomUUID().toString();

	/**
	 * @return a new random id
	 */
	public String toString() {
		return iId;
	}
}
