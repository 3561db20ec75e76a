package nl.evlavel.docstore.storage;

import java.util.Locale;

import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Base class for {@link PermissionValidator} implementations that use an Http call to determine the permissions.
 */
public abstract class PermissionValidatorAbstract {
	private static final long
		serialVersionUID = 1L;
	public static final String
		SOURCECODE_VERSION = "$Revision: 1.8 $";
	private static Logger
		log4j = Log4jUtil.createLogger();

	/**
	 * Resolves a string containing markup to the actual content.
	 *
	 * @param urlString An urlString with arguments like %xxx% that will be resolved to the properties given in the filesContainer.
	 *   The inserted values are url encoded. The following markers can be used:
	 *   <ul>
	 *   <li>%storageId% is the storeId
	 *   <li>%dirName% is the directory name given
	 *   <li>%fileName% is the filename if the event deals with files
	 *   <li>%fieldName% is the fieldname of the file
	 *   <li>%localPathName% is the local path or filename of the file in the file system
	 *   <li>%originalName% is the original name, determined by the client
	 *   <li>%contentType% is the contenttype for this file
	 *   <li>%size% is the size of the file
	 *   <li>%locale% equal to locale.toString()
	 *   <li>%propertyKey% equal to the value of the key if preset in properties
	 *   </ul>
	 *
	 * @return null if url was null, otherwise the resolved string.
	 */
	protected String resolveUrl(String urlString, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
		// filesContainer and fileContainer must both be non-null. Their fields are read without
		// checks.
		if (urlString == null)
			return null;

		//Different properties
		if (filesContainer.properties != null)
			for (String lKey : filesContainer.properties.keySet())
				urlString = urlString.replace("%" + lKey + "%",
					StringUtil.escapeURL(filesContainer.properties.get(lKey)));

		//Unique parameters
		if (storageId != null)
			urlString = urlString.replace("%storageId%", StringUtil.escapeURL(storageId));
		// A null dirName, fileName, fieldName or localPathName leaves its marker in the URL
		// unchanged.
		if (filesContainer.dirName != null)
			urlString = urlString.replace("%dirName%", StringUtil.escapeURL(filesContainer.dirName));
		if (fileContainer.name != null)
			urlString = urlString.replace("%fileName%", StringUtil.escapeURL(fileContainer.name));
		if (fileContainer.fieldname != null)
			urlString = urlString.replace("%fieldName%", StringUtil.escapeURL(fileContainer.fieldname));
		if (fileContainer.localPathName != null)
			urlString = urlString.replace("%localPathName%", StringUtil.escapeURL(fileContainer.localPathName));
		// A null originalName or contentType becomes an empty value, so its marker never remains
		// in the URL.
		urlString = urlString.replace("%originalName%",
				StringUtil.escapeURL(fileContainer.originalName == null ? "" : fileContainer.originalName));
		urlString = urlString.replace("%contentType%",
				StringUtil.escapeURL(fileContainer.contentType == null ? "" : fileContainer.contentType));
		// Size is not escaped. An unknown size is inserted as "-1".
		urlString = urlString.replace("%size%", "" + fileContainer.size);
		// A null locale is inserted as the text "null". StorageAbstract always passes null here.
		urlString = urlString.replace("%locale%", StringUtil.escapeURL(locale == null ? "null" : locale.toString()));

		if (log4j.isDebugEnabled())
			log4j.debug("lUrl=" + urlString);
		return urlString;
	}

	/**
	 * Adds the %action% parameter too.
	 */
	protected String resolveActionUrl(String urlString, String actionId, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
		// Returns null when the template is null, so the replace below would throw. Callers return
		// early on a null template before calling this.
		urlString = resolveUrl(urlString, storageId, filesContainer, fileContainer, locale);
		//action specific stuff
		urlString = urlString.replace("%action%", StringUtil.escapeURL(actionId));
		return urlString;
	}

	/**
	 * Adds the %event% parameter too.
	 */
	protected String resolveEventUrl(String urlString, String eventId, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
		// Same null precondition as resolveActionUrl.
		urlString = resolveUrl(urlString, storageId, filesContainer, fileContainer, locale);

		// Event specific stuff
		urlString = urlString.replace("%event%", StringUtil.escapeURL(eventId));

		return urlString;
	}
}
