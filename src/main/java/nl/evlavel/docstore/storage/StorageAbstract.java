package nl.evlavel.docstore.storage;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Superclass containing all general code for storage implementations.
 */
public abstract class StorageAbstract {
	private static final long
		serialVersionUID = 1L;
	public static final String
		SOURCECODE_VERSION = "$Revision: 1.6 $";
	private static Logger
		log4j = Log4jUtil.createLogger();

	/**
	 * The id must be set first, because determinePermissionValidator builds its configuration key
	 * from getId().
	 */
	public StorageAbstract(String id) {
		setId(id);
		determinePermissionValidator();
	}

	/**
	 * Identifies this storage. Also used in the {@link PermissionValidator}.
	 * You can use one storage id for multiple storage implementations.
	 * Then you can route actions to different file stores by using different storage ids.
	 */
	public String getId() {
		return iId;
	}

	public void setId(String value) {
		this.iId = value;
	}
	private String
		iId = null;

	public PermissionValidator getPermissionValidator() {
		return iPermissionValidator;
	}

	public void setPermissionValidator(PermissionValidator value) {
		this.iPermissionValidator = value;
	}
	private PermissionValidator
		iPermissionValidator = null;

	/**
	 * Determine the PermissionValidator using the configuration.
	 *
	 * @exception IllegalArgumentException when the configured PermissionValidator is null or unknown.
	 */
	protected void determinePermissionValidator() {
		// The key is "<id>.permissionValidator". Its value must be "http" or "httpContent",
		// matched case-sensitively.
		String lPermissionValidatorType = ConfigurationProperties.get().get2(this, getId() + ".permissionValidator");
		if (log4j.isDebugEnabled())
			log4j.debug("PermissionValidatorType=" + lPermissionValidatorType);

		if ("http".equals(lPermissionValidatorType)) {
			PermissionValidator lPermissionValidator = new PermissionValidatorHttp();
			setPermissionValidator(lPermissionValidator);
		}
		else if ("httpContent".equals(lPermissionValidatorType)) {
			PermissionValidator lPermissionValidator = new PermissionValidatorHttpContent();
			setPermissionValidator(lPermissionValidator);
		}
		else {
			// A missing or unrecognised type makes construction fail, so a validator is always set
			// after construction. Only setPermissionValidator(null) can remove it.
			throw new IllegalArgumentException("Unknown PermissionValidator: " + lPermissionValidatorType);
		}
	}

	/**
	 * Throws an Exception when the user cannot perform the given action on the given file.
	 * When no permission validator is set, everything is allowed.
	 *
	 * @param action is the action to perform {@link PermissionValidator#WRITE_ACTION}, {@link PermissionValidator#READ_ACTION} or {@link PermissionValidator#DELETE_ACTION}
	 */
	protected void failIfNoPermission(String action, FilesContainer filesContainer, FileContainer fileContainer) {
		PermissionValidator lPermissionValidator = getPermissionValidator();
		// A null validator allows every action.
		if (lPermissionValidator == null) {
			if (log4j.isDebugEnabled())
				log4j.debug("lPermissionValidator=" + lPermissionValidator);
			return;
		}

		if (log4j.isDebugEnabled())
			log4j.debug("checkFor action=" + action + ", store=" + getId() + ", dirName=" + filesContainer.dirName
					+ ", fileName=" + fileContainer.name
				+ ", properties=" + filesContainer.properties);

		// The locale is always null here, so %locale% resolves to "null".
		String lResult = lPermissionValidator.checkFor(action, getId(), filesContainer, fileContainer, null);
		// Any non-null reason blocks the action with an exception that carries the reason text.
		if (lResult != null)
			throw new IllegalArgumentException(lResult);
	}

	protected void sendEvent(String event, FilesContainer filesContainer, FileContainer fileContainer) {
		PermissionValidator lPermissionValidator = getPermissionValidator();
		if (lPermissionValidator == null) {
			if (log4j.isDebugEnabled())
				log4j.debug("lPermissionValidator=" + lPermissionValidator);
			return;
		}

		if (log4j.isDebugEnabled())
			log4j.debug("sendEvent event=" + event + ", store=" + getId() + ", dirName=" + filesContainer.dirName
					+ ", fileName=" + fileContainer.name + ", properties=" + filesContainer.properties);

		// The locale is always null here as well.
		lPermissionValidator.sendEvent(event, getId(), filesContainer, fileContainer, null);
	}
}
