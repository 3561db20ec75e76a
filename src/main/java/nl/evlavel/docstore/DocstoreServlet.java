/*
 * Routes each request to a storage backend named by the first segment of the request path, or,
 * when that segment is empty, answers with upload progress read from the session. The verb comes
 * from a "method" parameter if one is given and from the HTTP method otherwise. Select, insert,
 * update and delete each build a FilesContainer from the rest of the path, any multipart upload
 * and the request parameters. They take redirectUrl and errorUrl out of its properties and hand
 * the container to a Storage created from configuration. handleUpload's progress listener writes
 * the "<id>-read" and "<id>-total" session attributes, and sendProgressInformation reads them back
 * while an upload is still running.
 */
package nl.evlavel.docstore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.evlavel.docstore.storage.FileContainer;
import nl.evlavel.docstore.storage.FilesContainer;
import nl.evlavel.docstore.storage.Storage;
import nl.evlavel.docstore.storage.StorageFilesystem;
import nl.knowledgeplaza.servlets.ServletUtil;
import nl.knowledgeplaza.servlets.log4j.Log4jServlet;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.log4j.Logger;

/**
 * The servlet keeps no per-request fields; a Storage is built anew for each call, so the one
 * instance can serve concurrent requests on its locals alone.
 */
public class DocstoreServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  public static final String SOURCECODE_VERSION = "$Revision: 1.19 $";

  /**
   * One static logger is shared by all instances; every debug line is guarded so message strings
   * are only built when debug is enabled.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      Log4jServlet.setNDC(request);

      if (log4j.isDebugEnabled()) {
        log4j.debug("==============================");
      }

      if (log4j.isDebugEnabled()) {
        log4j.debug(ServletUtil.describe(request));
      }

      // For path info "/docs/a/b.txt" the storage id is "docs"; with no path info it is empty.
      String lStorageId = extractStorageId(request);
      if (log4j.isDebugEnabled()) {
        log4j.debug("storage '" + lStorageId + "'");
      }

      if (StringUtil.isEmpty(lStorageId)) {
        // Storage id is empty means we are asked for progress information!
        sendProgressInformation(request, response);

        return;
      }

      String lMethod = request.getParameter("method");
      if (lMethod == null) {
        lMethod = request.getMethod();
      }
      if (log4j.isDebugEnabled()) {
        log4j.debug("Method=" + lMethod);
      }

      if ("get".equalsIgnoreCase(lMethod)) {
        // Forget super and do it yourself!!!
        doGet(request, response);

        return;
      }

      if ("head".equalsIgnoreCase(lMethod)) {
        // Forget super and do it yourself!!!
        doHead(request, response);

        return;
      }

      if ("put".equalsIgnoreCase(lMethod)) {
        // Forget super and do it yourself!!!
        doPut(request, response);

        return;
      }

      if ("post".equalsIgnoreCase(lMethod)) {
        // Forget super and do it yourself!!!
        doPost(request, response);

        return;
      }

      if ("delete".equalsIgnoreCase(lMethod)) {
        // Forget super and do it yourself!!!
        doDelete(request, response);

        return;
      }

      // Reached only when the verb is none of get, head, put, post or delete.
      super.service(request, response);
    } catch (RuntimeException e) {
      log4j.error(ExceptionUtil.describe(e));
      throw e;
    } catch (ServletException e) {
      log4j.error(ExceptionUtil.describe(e));
      throw e;
    } catch (IOException e) {
      log4j.error(ExceptionUtil.describe(e));
      throw e;
    }
  }

  /**
   * Answers 412 when no progressMonitorId is given; otherwise returns a small XML document. Absent
   * session attributes default to read 0 and total -1, which is what a poll sees before parsing
   * starts reporting and after handleUpload has removed them.
   */
  private void sendProgressInformation(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String lProgressMonitorId = request.getParameter("progressMonitorId");
    if (log4j.isDebugEnabled()) {
      log4j.debug("progressMonitorId=" + lProgressMonitorId);
    }

    if (lProgressMonitorId == null) {
      response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return;
    }

    // getSession() creates a session if the client has none, so a poll never fails for lack of
    // one.
    Long lRead = (Long) request.getSession().getAttribute(lProgressMonitorId + "-read");
    if (lRead == null) {
      lRead = new Long(0);
    }

    Long lTotal = (Long) request.getSession().getAttribute(lProgressMonitorId + "-total");
    if (lTotal == null) {
      lTotal = new Long(-1);
    }

    // The stylesheet parameter is decoded once more here and is escaped before it goes into the
    // processing instruction's quoted href.
    String lXsltId = request.getParameter("stylesheet");
    if (!StringUtil.isEmpty(lXsltId)) {
      lXsltId = URLDecoder.decode(lXsltId);
    }

    StringBuilder lStringBuilder = new StringBuilder();
    // The declared encoding matches the getBytes charset below, so the Content-Length set from the
    // byte array equals what is written.
    lStringBuilder.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    if (!StringUtil.isEmpty(lXsltId)) {
      lStringBuilder.append("<?xml-stylesheet type=\"text/xsl\" href=\"" + escapeXml(lXsltId) + "\"?>");
    }
    // read and total are numbers, so they need no escaping; read 1024 of 4096 gives <progress
    // read="1024" total="4096"/>.
    lStringBuilder.append("<progress read=\"" + lRead + "\" total=\"" + lTotal + "\"/>");
    byte[] lBytes = lStringBuilder.toString().getBytes("ISO-8859-1");

    response.setContentType("TEXT/XML");
    response.setContentLength(lBytes.length);
    response.getOutputStream().write(lBytes);
  }

  /**
   * Streams the content when storage returns exactly one file with an open stream; any other
   * result is written as an HTML list of links.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("doGet (select)");
    }

    // A null item list means the container comes only from the path and the request parameters.
    FilesContainer lFilesContainer = createFilesContainer(request, null);

    // Taking errorUrl out here keeps it out of the properties that storage.select receives.
    String lErrorUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "errorUrl");

    Storage lStorage = getStorage(request);

    FilesContainer lFilesContainerResult = null;

    try {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Handing over to storage.select");
      }
      lFilesContainerResult = lStorage.select(lFilesContainer);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage...");
      }
    } catch (Throwable t) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage with exception..." + t);
      }

      if (redirectToErrorUrl(request, response, lErrorUrlString, t)) {
        return;
      }
      throw new ServletException(t);
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("writing response...");
    }

    // A path naming a directory, or a file entry without a stream, falls through to the listing
    // below.
    if ((lFilesContainerResult.files.size() == 1) && (lFilesContainerResult.files.get(0).inputStream != null)) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Single file with content");
      }

      if (lFilesContainerResult.files.get(0).contentType != null) {
        if (log4j.isDebugEnabled()) {
          log4j.debug("setting response header contentType = " + lFilesContainerResult.files.get(0).contentType);
        }
        response.setContentType(lFilesContainerResult.files.get(0).contentType);
      }
      
      // If a ?saveAs=<filename> is specified then add a Content-Disposition 
      // response header to indicate that the client should store it with the given filename
      String lSaveAs = request.getParameter("saveAs");
      if( lSaveAs != null && lSaveAs.length() > 0) {
        // Quotes, CR and LF are removed so the value cannot close the quoted filename or start a
        // new header line; saveAs=a"b.txt gives filename="ab.txt".
        String lContentDisposition = "attachment; filename=\"" + lSaveAs.replaceAll("[\"\\r\\n]", "") + "\"";
        response.setHeader("Content-Disposition", lContentDisposition);
        if (log4j.isDebugEnabled()) {
          log4j.debug("setting response header "
              + "Content-Disposition=" + lContentDisposition);
        }
      }
      

      try {
        // The finally block closes the stream that storage opened even when copying to the client
        // fails.
        IOUtil.copy(lFilesContainerResult.files.get(0).inputStream, response.getOutputStream());
      } finally {
        IOUtil.close(lFilesContainerResult.files.get(0).inputStream);
      }

      return;
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("Directory structure");
    }

    response.setContentType("text/html");

    Writer lWriter = response.getWriter();
    lWriter.write("<html>\n");
    lWriter.write("  <body>\n");

    // "!empty!" stands in when storage returned no directory name; names are escaped so they
    // cannot inject markup.
    lWriter.write("    <h0>" + escapeXml(lFilesContainerResult.dirName == null ? "!empty!" : lFilesContainerResult.dirName) + "</h0><br/>");
    for (FileContainer lFileContainerResult : lFilesContainerResult.files) {
      // Each href is the bare file name, so the browser resolves it relative to the listed
      // directory's URL.
      lWriter.write("    <a href=\"" + escapeXml(lFileContainerResult.name) + "\">" + escapeXml(lFileContainerResult.name) + "</a><br/>");
    }

    lWriter.write("  </body>\n");
    lWriter.write("</html>\n");

    lWriter.close();
  }

  /**
   * Runs the same select as doGet but sends only headers. Content-Length is taken from the stored
   * size, and the stream is closed unread. For a directory result nothing is written, so the
   * container's default response goes out.
   */
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("doHead (select)");
    }

    FilesContainer lFilesContainer = createFilesContainer(request, null);

    String lErrorUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "errorUrl");

    Storage lStorage = getStorage(request);

    FilesContainer lFilesContainerResult = null;

    try {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Handing over to storage.select");
      }
      lFilesContainerResult = lStorage.select(lFilesContainer);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage...");
      }
    } catch (Throwable t) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage with exception..." + t);
      }

      if (redirectToErrorUrl(request, response, lErrorUrlString, t)) {
        return;
      }
      throw new ServletException(t);
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("writing response...");
    }

    if ((lFilesContainerResult.files.size() == 1) && (lFilesContainerResult.files.get(0).inputStream != null)) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Single file with content");
      }

      if (lFilesContainerResult.files.get(0).contentType != null) {
        if (log4j.isDebugEnabled()) {
          log4j.debug("setting response header contentType = " + lFilesContainerResult.files.get(0).contentType);
        }
        response.setContentType(lFilesContainerResult.files.get(0).contentType);
      }

      long lSize = lFilesContainerResult.files.get(0).size;

      // A size of -1 is treated as unknown, so no Content-Length header is set.
      if (lSize != -1) {
        if (log4j.isDebugEnabled()) {
          log4j.debug("Set header: Content-Length with value: " + Long.toString(lSize));
        }
        response.setHeader("Content-Length", Long.toString(lSize));
      }
      
      // If a ?saveAs=<filename> is specified then add a Content-Disposition 
      // response header to indicate that the client should store it with the given filename
      String lSaveAs = request.getParameter("saveAs");
      if( lSaveAs != null && lSaveAs.length() > 0) {
        String lContentDisposition = "attachment; filename=\"" + lSaveAs.replaceAll("[\"\\r\\n]", "") + "\"";
        response.setHeader("Content-Disposition", lContentDisposition);
        if (log4j.isDebugEnabled()) {
          log4j.debug("setting response header "
              + "Content-Disposition=" + lContentDisposition);
        }
      }
      // Only the headers are answered, so the content that select opened is closed unread
      IOUtil.close(lFilesContainerResult.files.get(0).inputStream);
            
      return;
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("Directory structure");
    }
  }

  /**
   * Maps to storage.update. handleUpload returns null for a request that is not multipart, and the
   * update then carries only the path and the parameters.
   */
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("doPut (update)");
    }

    List<FileItem> lFileItems = handleUpload(request, response);

    FilesContainer lFilesContainer = createFilesContainer(request, lFileItems);

    // Both URLs are removed before storage sees the properties. They are decoded as UTF-8 and used
    // only for the redirect after success or failure.
    String lRedirectUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "redirectUrl");
    String lErrorUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "errorUrl");

    Storage lStorage = getStorage(request);

    try {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Handing over to storage.update");
      }
      lStorage.update(lFilesContainer);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage...");
      }
    } catch (Throwable t) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage with exception..." + t);
      }

      if (redirectToErrorUrl(request, response, lErrorUrlString, t)) {
        return;
      }
      throw new ServletException(t);
    }

    // On success the client is redirected to redirectUrl if given, otherwise back to the requested
    // resource.
    redirectTo(request, response, lRedirectUrlString, true);
  }

  /**
   * Same flow as doPut but calls storage.insert.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("doPost (insert)");
    }

    List<FileItem> lFileItems = handleUpload(request, response);

    FilesContainer lFilesContainer = createFilesContainer(request, lFileItems);

    String lRedirectUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "redirectUrl");
    String lErrorUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "errorUrl");

    Storage lStorage = getStorage(request);

    try {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Handing over to storage.insert");
      }
      lStorage.insert(lFilesContainer);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage...");
      }
    } catch (Throwable t) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage with exception..." + t);
      }

      if (redirectToErrorUrl(request, response, lErrorUrlString, t)) {
        return;
      }
      throw new ServletException(t);
    }

    redirectTo(request, response, lRedirectUrlString, true);
  }

  /**
   * Same flow as the other writes, without an upload, and calls storage.delete on the entry built
   * from the path.
   */
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("doDelete (delete)");
    }

    FilesContainer lFilesContainer = createFilesContainer(request, null);

    String lRedirectUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "redirectUrl");
    String lErrorUrlString = removeUrlStringFromProperties(lFilesContainer.properties, "errorUrl");

    Storage lStorage = getStorage(request);

    try {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Handing over to storage.delete");
      }
      lStorage.delete(lFilesContainer);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage...");
      }
    } catch (Throwable t) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Back from storage with exception..." + t);
      }

      if (redirectToErrorUrl(request, response, lErrorUrlString, t)) {
        return;
      }
      throw new ServletException(t);
    }

    redirectTo(request, response, lRedirectUrlString, true);
  }

  /**
   * Removes the key and returns its UTF-8 decoded value, or null when it is absent;
   * "%2Fok%3Fx%3D1" becomes "/ok?x=1".
   */
  private String removeUrlStringFromProperties(Map<String, String> properties, String urlId) throws UnsupportedEncodingException {
    String lUrlString = properties.remove(urlId);
    if (lUrlString != null) {
      lUrlString = URLDecoder.decode(lUrlString, "utf-8");
      if (log4j.isDebugEnabled()) {
        log4j.debug("'" + urlId + "' removed from the properties to be used later" + lUrlString);
      }
    }

    return lUrlString;
  }

  /**
   * An errorUrl sent with the request wins over "<storageId>.errorUrl" in the configuration. A
   * non-null exception message is appended as a message parameter, joined with "&" if the URL
   * already has a query and with "?" otherwise. Returns true only when a redirect was sent, so
   * callers know whether to throw instead.
   */
  private boolean redirectToErrorUrl(HttpServletRequest request, HttpServletResponse response, String errorUrlString, Throwable t) throws IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("errorUrlString=" + errorUrlString);
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("Error cause:\n" + ExceptionUtil.describe(t));
    }

    String lRedirectUrlString = null;
    if (errorUrlString != null) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Using errorUrl in submit=" + errorUrlString);
      }
      // errorUrl "/err?x=1" with message "Not found" gives "/err?x=1&message=Not+found", since
      // URLEncoder turns spaces into "+".
      lRedirectUrlString = errorUrlString + (t.getMessage() == null ? "" : (errorUrlString.contains("?") ? "&" : "?") + "message=" + URLEncoder.encode(t.getMessage(), "utf-8"));
    } else {
      // For storage "docs" the looked-up key is "docs.errorUrl".
      String lErrorUrlStringTemp = ConfigurationProperties.get().get2(this, extractStorageId(request) + ".errorUrl");
      if (log4j.isDebugEnabled()) {
        log4j.debug("ErrorUrl in configuration =" + lErrorUrlStringTemp);
      }
      if (lErrorUrlStringTemp != null) {
        lRedirectUrlString = lErrorUrlStringTemp + (t.getMessage() == null ? "" : (lErrorUrlStringTemp.contains("?") ? "&" : "?") + "message=" + URLEncoder.encode(t.getMessage(), "utf-8"));
        if (log4j.isDebugEnabled()) {
          log4j.debug("Using errorUrl in configuration, appended error message =" + lRedirectUrlString);
        }
      }
    }

    if (log4j.isDebugEnabled()) {
      log4j.debug("lRedirectUrlString=" + lRedirectUrlString);
    }

    if (lRedirectUrlString != null) {
      if (log4j.isDebugEnabled()) {
        log4j.debug("Redirecting to " + lRedirectUrlString);
      }
      response.sendRedirect(lRedirectUrlString);

      return true;
    }

    return false;
  }

  /**
   * An explicit URL is used as is. Otherwise, with defaultToSelf, the last segment of the request
   * URL is sent as a relative redirect, which the browser resolves back to the same resource. With
   * defaultToSelf false and no URL, nothing is sent.
   */
  private void redirectTo(HttpServletRequest request, HttpServletResponse response, String redirectUrlString, boolean defaultToSelf) throws IOException {
    if (log4j.isDebugEnabled()) {
      log4j.debug("redirectUrlString=" + redirectUrlString);
    }

    if (redirectUrlString != null) {
      response.sendRedirect(redirectUrlString);

      return;
    }

    if (defaultToSelf) {
      String lUrlString = request.getRequestURL().toString();
      lUrlString = lUrlString.substring(lUrlString.lastIndexOf("/") + 1);

      if (log4j.isDebugEnabled()) {
        log4j.debug("No redirect specified, redirecting to myself: " + lUrlString);
      }

      response.sendRedirect(lUrlString);

      return;
    }
  }

  /**
   * Parses a multipart body into form fields and file items, or returns null when the request is
   * not multipart. Each upload's progress is published in the session under the progressMonitorId
   * parameter while parsing runs.
   */
  private List<FileItem> handleUpload(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    if (!ServletFileUpload.isMultipartContent(request)) {
      log4j.error("This is not a multi part content!");

      return null;
    }

    try {
      DiskFileItemFactory lDiskFileItemFactory = new DiskFileItemFactory();

      // With the container's cleaning tracker, temporary files written by DiskFileItemFactory are
      // deleted once their FileItems are garbage-collected.
      FileCleaningTracker lFileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(getServletContext());
      lDiskFileItemFactory.setFileCleaningTracker(lFileCleaningTracker);

      ServletFileUpload lServletFileUpload = new ServletFileUpload(lDiskFileItemFactory);

      final String lProgressMonitorId = request.getParameter("progressMonitorId");
      if (log4j.isDebugEnabled()) {
        log4j.debug("progressMonitorId=" + lProgressMonitorId);
      }

      if (log4j.isDebugEnabled()) {
        log4j.debug("initializing progress monitor");
      }
      // Resetting the counters before parsing makes a poll that arrives early see read 0 and total
      // -1 rather than figures left from an earlier upload.
      request.getSession().setAttribute(lProgressMonitorId + "-read", new Long(0));
      request.getSession().setAttribute(lProgressMonitorId + "-total", new Long(-1));

      // Publishes the upload progress in the session, at most every 500 ms or when done
      ProgressListener lProgressListener = new ProgressListener() {
        // Starting from creation time means the first update is published only after 500 ms or at
        // completion.
        long iLastUpdated = System.currentTimeMillis();

        public void update(long bytesRead, long contentLength, int items) {
          long lCurrentTime = System.currentTimeMillis();
          // When contentLength is -1, bytesRead is always at least that, so every call publishes.
          if (((lCurrentTime - iLastUpdated) > 500) || (bytesRead >= contentLength)) {
            if (lProgressMonitorId != null) {
              request.getSession().setAttribute(lProgressMonitorId + "-read", bytesRead);
              request.getSession().setAttribute(lProgressMonitorId + "-total", contentLength);

              if (log4j.isDebugEnabled()) {
                log4j.debug("updating progress monitor '" + lProgressMonitorId + "' to " + bytesRead + "/" + contentLength);
              }
            } else {
              if (log4j.isDebugEnabled()) {
                log4j.debug("progress " + bytesRead + "/" + contentLength);
              }
            }

            iLastUpdated = lCurrentTime;
          }
        }
      };
      lServletFileUpload.setProgressListener(lProgressListener);

      if (log4j.isDebugEnabled()) {
        log4j.debug("Processing request now...");
      }
      // Blocks while the body is read; the listener is called from this thread as bytes arrive.
      List<FileItem> lResult = lServletFileUpload.parseRequest(request);
      if (log4j.isDebugEnabled()) {
        log4j.debug("Processing request done...");
      }

      // After parsing the counters are removed, so later polls fall back to read 0 and total -1.
      if (lProgressMonitorId != null) {
        if (log4j.isDebugEnabled()) {
          log4j.debug("cleanup progress monitor '" + lProgressMonitorId + "'");
        }
        request.getSession().removeAttribute(lProgressMonitorId + "-read");
        request.getSession().removeAttribute(lProgressMonitorId + "-total");
      }

      return lResult;
    } catch (FileUploadException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Reads "<storageId>.type" from the configuration, and "FileSystem" is the only accepted value.
   * An empty storage id raises IllegalArgumentException, and any other type, a missing one
   * included, raises IllegalStateException.
   */
  private Storage getStorage(HttpServletRequest request) {
    Storage lStorage = null;

    String lStorageId = extractStorageId(request);
    if (log4j.isDebugEnabled()) {
      log4j.debug("storage '" + lStorageId + "'");
    }

    if (StringUtil.isEmpty(lStorageId)) {
      throw new IllegalArgumentException("Could not determine the storage to use");
    }

    String lStorageType = ConfigurationProperties.get().get2(this, lStorageId + ".type");
    if (log4j.isDebugEnabled()) {
      log4j.debug("storage '" + lStorageId + "' type=" + lStorageType);
    }

    if ("FileSystem".equals(lStorageType)) {
      lStorage = new StorageFilesystem(lStorageId);

      return lStorage;
    }

    throw new IllegalStateException("Unknown storagetype: " + lStorageType);
  }

  private String extractStorageId(HttpServletRequest request) {
    // Without a path (the mapping itself) the storage id is empty: a progress request
    String storageId = (request.getPathInfo() == null ? "" : request.getPathInfo().substring(1));
    // "docs/a/b.txt" is cut at the first slash to "docs"; "docs" with no slash stays whole.
    int slashIndex = storageId.indexOf('/');
    storageId = (slashIndex < 0 ? storageId : storageId.substring(0, slashIndex));
    if (log4j.isDebugEnabled()) {
      log4j.debug("StorageId='" + storageId + "'");
    }
    return storageId;
  }

  /**
   * Returns the path after the storage id, starting with its slash: "/docs/a/b.txt" gives
   * "/a/b.txt" and "/docs" gives "/". Path info must be non-null, which holds because service only
   * dispatches here when the storage id is non-empty.
   */
  private String extractFilePath(HttpServletRequest request) {
    String filePath = request.getPathInfo().substring(1);
    int slashIndex = filePath.indexOf('/');
    filePath = (slashIndex < 0 ? "/" : filePath.substring(slashIndex));
    if (log4j.isDebugEnabled()) {
      log4j.debug("FilePath='" + filePath + "'");
    }
    return filePath;
  }

  private String extractDirName(String filePath) {
    // "/a/b.txt" gives "/a/", keeping the trailing slash.
    return filePath.substring(0, filePath.lastIndexOf("/") + 1);
  }

  private String extractFileName(String filePath) {
    // "/a/b.txt" gives "b.txt".
    return filePath.substring(filePath.lastIndexOf("/") + 1);
  }

  /**
   * Walks the segments split on both "/" and "\" and counts depth. Empty and "." segments are
   * ignored, a name adds one and ".." takes one away. The method returns false as soon as depth
   * drops below zero: "/a/../../x" goes 1, 0, -1 and fails, while "/a/./b/.." ends at 1 and
   * passes.
   */
  private static boolean staysInsideRoot(String path) {
    int lDepth = 0;
    for (String lSegment : path.split("[/\\\\]")) {
      if ("..".equals(lSegment)) {
        if (--lDepth < 0) {
          return false;
        }
      } else if (lSegment.length() > 0 && !".".equals(lSegment)) {
        lDepth++;
      }
    }
    return true;
  }

  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // "&" is replaced first so the entities produced by the later replacements are not escaped
    // twice; null passes through as null.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @SuppressWarnings("unchecked")
  private FilesContainer createFilesContainer(HttpServletRequest request, List<FileItem> fileItems) throws IOException {
    // Trimming comes before the check, so the checked path is exactly the one used below.
    String lFilePath = extractFilePath(request).trim();
    if (!staysInsideRoot(lFilePath)) {
      throw new IllegalArgumentException("Invalid file path: " + lFilePath);
    }

    String lDirName = null;
    String lFileName = null;

    if (lFilePath.endsWith("/")) {
      lDirName = lFilePath;
    } else {
      lDirName = extractDirName(lFilePath);
      lFileName = extractFileName(lFilePath);
    }

    FilesContainer lFilesContainer = new FilesContainer();
    lFilesContainer.dirName = lDirName;

    if (fileItems != null) {
      for (FileItem lFileItem : fileItems) {
        if (lFileItem.isFormField()) {
          lFilesContainer.properties.put(lFileItem.getFieldName(), lFileItem.getString());
        } else {
          FileContainer lFileContainer = new FileContainer();
          lFileContainer.inputStream = lFileItem.getInputStream();
          lFileContainer.name = (lFileName != null ? lFileName : new File(lFileItem.getName()).getName());
          // The combined name is checked again because an upload name can bring its own ".."
          // segments when the URL gives no file name.
          if (!staysInsideRoot(lDirName + lFileContainer.name)) {
            throw new IllegalArgumentException("Invalid file name: " + lFileContainer.name);
          }
          lFileContainer.contentType = lFileItem.getContentType();
          lFileContainer.size = lFileItem.getSize();
          lFileContainer.fieldname = lFileItem.getFieldName();
          lFileContainer.localPathName = lFileItem.getName();

          lFilesContainer.files.add(lFileContainer);
        }
      }
    }

    // Without uploads, a path naming a file still yields one entry without content, which select
    // and delete act on.
    if ((lFileName != null) && (lFilesContainer.files.size() == 0)) {
      FileContainer lFileContainer = new FileContainer();
      lFileContainer.name = lFileName;

      lFilesContainer.files.add(lFileContainer);
    }

    // Only the first value of a repeated parameter is kept; a String value is accepted as well as
    // the String[] the servlet API normally supplies.
    for (Object lObject : request.getParameterMap().entrySet()) {
      Map.Entry lEntry = (Map.Entry) lObject;
      Object lValue = lEntry.getValue();
      if (lValue instanceof String[]) {
        lFilesContainer.properties.put((String) lEntry.getKey(), ((String[]) lEntry.getValue())[0]);
      }
      if (lValue instanceof String) {
        lFilesContainer.properties.put((String) lEntry.getKey(), (String) lEntry.getValue());
      }
    }

    return lFilesContainer;
  }
}
