package nl.evlavel.docstore.storage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * A {@link PermissionValidator} that uses a Http call with content result to determine the permissions.
 * Access is granted when the call returns empty content, otherwise the content is the reason of refusal.
 * The following config lines are used:
 * <ul>
 * <li><storeId>.permissionValidator=httpContent
 * <li><storeId>.permissionUrl=http://host/action/url/here&otherParameter=value&signature=123 where the following wildcards can be used:
 *   %storageId% is the storeId
 *   %action% is the action to check
 *   %dirName% is the directory name given
 *   %fileName% is the filename if the event deals with files
 *   %fieldName% is the fieldname of the file
 *   %localPathName% is the local path or filename of the file in the file system
 *   %originalName% is the original name, determined by the client
 *   %contentType% is the contenttype for this file
 *   %size% is the size of the file
 *   %locale% equal to locale.toString()
 * <li><storeId>.eventUrl=http://host/action/url/here&otherParameter=value&signature=123 where the following wildcards can be used:
 *   %storageId% is the storeId
 *   %event% is the event that took place
 *   %dirName% is the directory name given
 *   %fileName% is the filename if the event deals with files
 *   %localPathName% is the local path or filename of the file in the file system
 *   %contentType% is the contenttype for this file
 *   %size% is the size of the file
 *   %locale% equal to locale.toString()
 * </ul>
 */
public class PermissionValidatorHttpContent
		extends PermissionValidatorAbstract
		implements PermissionValidator {
  private static final long serialVersionUID = 1L;
  public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * @param action is a code like {@link #READ_ACTION} for determining the permission
   * @return null if permission is granted, otherwise a text describing the reasons
   */
  public String checkFor(String action, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
    if (log4j.isDebugEnabled())
      log4j.debug("checkFor action=" + action + ", storageId=" + storageId
          + ", dirName=" + filesContainer.dirName + ", fileName=" + fileContainer.name
          + ", locale=" + locale + ", properties=" + filesContainer.properties);
    // With no ".permissionUrl" configured, every action is allowed. Note that this key differs
    // from the ".url" key used by the http validator.
    String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".permissionUrl");
    if (lUrlString == null)
      return null;

    // Resolve the url markers
    lUrlString = resolveActionUrl(lUrlString, action, storageId, filesContainer, fileContainer, locale);
    if (log4j.isDebugEnabled())
      log4j.debug("lUrl=" + lUrlString);

    //Start permission check
    try {
      URL lURL = new URL(lUrlString);
      String lContent = IOUtil.getContentAsString(lURL);
      // Whitespace-only content counts as empty, so it grants access.
      lContent = lContent.trim();

      if (lContent.length() == 0) {
        //There was no error, so access is granted
        if (log4j.isDebugEnabled())
          log4j.debug("Response said 'ok', so it is allowed");
        return null;
      }

      if (log4j.isDebugEnabled())
        log4j.debug("Response was not 'ok', message=" + lContent);
      return lContent;
    }
    catch (MalformedURLException e) {
      log4j.error(ExceptionUtil.describe(e));
    	return "An error occured checking the permissions, blocking all access.";
    }
    catch (IOException e) {
      log4j.error(ExceptionUtil.describe(e));
    	return "An error occured checking the permissions, blocking all access.";
    }
  }

  public void sendEvent(String event, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
    if (log4j.isDebugEnabled())
      log4j.debug("sendEvent event=" + event + ", storageId=" + storageId + ", dirName=" + filesContainer.dirName
          + ", fieldname=" + fileContainer.fieldname
          + ", localPathName=" + fileContainer.localPathName
          + ", fileName=" + fileContainer.name
          + ", locale=" + locale + ", properties=" + filesContainer.properties);
    // This validator reads ".eventUrl", not ".event".
    String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".eventUrl");
    if (lUrlString == null)
      return;

    // Resolve the url markers
    lUrlString = resolveEventUrl(lUrlString, event, storageId, filesContainer, fileContainer, locale);
    // resolveEventUrl has already replaced %event%, so this line finds no marker unless the event
    // text itself contains "%event%".
    lUrlString = lUrlString.replace("%event%", StringUtil.escapeURL(event));
    if (log4j.isDebugEnabled())
      log4j.debug("lUrl=" + lUrlString);

    // Send the event
    try {
      URL lURL = new URL(lUrlString);
      HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();
      lHttpURLConnection.setUseCaches(false);
      lHttpURLConnection.setAllowUserInteraction(false);
      lHttpURLConnection.setDoOutput(false);
      lHttpURLConnection.setDoInput(true);
      // Reading the response code sends the request. The code itself only goes to the debug log.
      int lResponseCode = lHttpURLConnection.getResponseCode();
      lHttpURLConnection.disconnect();

      if (log4j.isDebugEnabled())
        log4j.debug("lResponseCode=" + lResponseCode);
    }
    catch (MalformedURLException e) {
      log4j.error(ExceptionUtil.describe(e));
    }
    catch (IOException e) {
      log4j.error(ExceptionUtil.describe(e));
    }
  }
}
