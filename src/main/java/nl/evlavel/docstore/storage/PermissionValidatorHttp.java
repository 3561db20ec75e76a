package nl.evlavel.docstore.storage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * A {@link PermissionValidator} that uses a Http call to determine the permissions.
 * Access is granted when the call answers with response code 200.
 * The following config lines are used:
 * <ul>
 * <li><storeId>.permissionValidator=http
 * <li><storeId>.url=http://host/action/url/here&otherParameter=value&signature=123 where the following wildcards can be used:
 *   %storageId% is the storeId
 *   %action% is the action to check
 *   %dirName% is the directory name given
 *   %fileName% is the filename if the event deals with files
 *   %localPathName% is the local path or filename of the file in the file system
 *   %contentType% is the contenttype for this file
 *   %size% is the size of the file
 *   %locale% equal to locale.toString()
 * <li><storeId>.event=the url to send events to, where %event% is the event that took place
 * </ul>
 */
public class PermissionValidatorHttp
		extends PermissionValidatorAbstract
		implements PermissionValidator {
  private static final long serialVersionUID = 1L;
  public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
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
    // With no ".url" configured, every action is allowed.
    String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".url");
    if (lUrlString == null)
      return null;

    // Resolve the url markers
    lUrlString = resolveActionUrl(lUrlString, action, storageId, filesContainer, fileContainer, locale);
    if (log4j.isDebugEnabled())
      log4j.debug("lUrl=" + lUrlString);

    // Start permission check
    try {
      URL lURL = new URL(lUrlString);
      HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();
      lHttpURLConnection.setUseCaches(false);
      lHttpURLConnection.setAllowUserInteraction(false);
      lHttpURLConnection.setDoOutput(false);
      lHttpURLConnection.setDoInput(true);
      // Only status 200 grants access. Any other code, including other 2xx codes, is a refusal,
      // and the server's status message is returned as the reason.
      int lResponseCode = lHttpURLConnection.getResponseCode();
      // The status line is all that is read, so the connection is released here; the status
      // message stays readable.
      lHttpURLConnection.disconnect();

      if (lResponseCode == HttpURLConnection.HTTP_OK) {
        if (log4j.isDebugEnabled())
          log4j.debug("Response said 'ok', so it is allowed");
        return null;
      }

      String lMessage = lHttpURLConnection.getResponseMessage();
      if (log4j.isDebugEnabled())
        log4j.debug("Response was not 'ok', message=" + lMessage);
      // Without a status message the status code is the reason, since null would read as granted.
      return lMessage != null ? lMessage : "Permission refused, status " + lResponseCode;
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
          + ", fileName=" + fileContainer.name
          + ", locale=" + locale + ", properties=" + filesContainer.properties);
    // With no ".event" configured, nothing is sent.
    String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".event");
    if (lUrlString == null)
      return;

    // Resolve the url markers
    lUrlString = resolveEventUrl(lUrlString, event, storageId, filesContainer, fileContainer, locale);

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
      // The response code is read only to send the request. Its value is logged and otherwise
      // ignored.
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
