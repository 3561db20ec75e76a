package nl.evlavel.docstore.storage;

import java.util.Locale;

/**
 * Checks an action before storage work and reports events after it. DELETE_ACTION and DELETE_EVENT
 * share the code "D".
 */
public interface PermissionValidator {

	static public final String
		READ_ACTION = "R",
		WRITE_ACTION = "W",
		DELETE_ACTION = "D",
		INSERT_EVENT = "I",
		UPDATE_EVENT = "U",
		DELETE_EVENT = "D";

	/**
	 * @param action is a code like {@link #READ_ACTION} for determining the permission
	 * @return null if permission is granted, otherwise a text describing the reasons
	 */
	String checkFor(String action, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale);

	/**
	 * Notification only. Neither implementation reports a failure to the caller.
	 */
	void sendEvent(String event, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale);
}
