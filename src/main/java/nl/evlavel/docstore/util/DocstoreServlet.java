/*
 * Serves a document download as a proxy. doGet looks up a guid or version_guid with one SQL query
 * run through QueryRunner, which yields a docstore path, content type, download name and doc id.
 * It then builds a URL on the configured DOCSTORE_BASE with the caller's session id and doc id
 * appended, and forwards a Bearer token. Next it sets the Content-Disposition, Content-Type and
 * Accept-Ranges headers, and last it copies the remote body into the response. QueryRunner keeps
 * its connection in a field between query and close, so getDocInfo calls close in a finally block.
 */
package nl.evlavel.docstore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.buildersenperformers.xam.engine.sql.JdbcBase;
import nl.buildersenperformers.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.log4j.Logger;

/**
 * Servlet that acts as a proxy to the docstore.
 * <p>
 * The servlet forwards the user session + the document parameters to the docstore. The document source location and
 * content disposition are obtained from the database, based on the input parameters.
 * </p>
 */
public class DocstoreServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Logger log4j = Logger.getLogger(DocstoreServlet.class.getName());

    private static final String PARAM_GUID = "guid";

    private static final String PARAM_VERSION_GUID = "version_guid";

    /**
     * Responds 404 when no document matches or both id parameters are absent, and 500 when
     * DOCSTORE_BASE is unset. A failing query reaches the container as an IllegalStateException
     * rather than becoming a 404.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("DocstoreServlet request: " + PARAM_GUID + "=" + request.getParameter(PARAM_GUID) + ", " + PARAM_VERSION_GUID + "="
                        + request.getParameter(PARAM_VERSION_GUID));
        }

        DocInfo docInfo = getDocInfo(request);
        if (docInfo == null)
        {
            log4j.info("DocstoreServlet: no document found for request");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String docstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
        if (docstoreBase == null || docstoreBase.isEmpty())
        {
            log4j.error("DocstoreServlet: DOCSTORE_BASE not configured");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // getSession() with no argument creates a session when none exists, so a sid is always
        // sent.
        String sessionId = request.getSession().getId();
        String docstoreUrl = buildDocstoreUrl(docstoreBase, docInfo.docstorePath, sessionId, docInfo.docId);
        if (log4j.isDebugEnabled())
        {
            // The session id is masked so it does not end up in the logs
            log4j.debug("DocstoreServlet: fetching docstore url " + docstoreUrl.replace("sid=" + sessionId, "sid=***"));
        }

        URL url = new URL(docstoreUrl);
        URLConnection conn = url.openConnection();
        // Must run before getInputStream opens the connection, because request properties can only
        // be set on an unconnected URLConnection.
        setAuthorizationForwarding(request, conn);
        String defaultDownloadConfig = ConfigurationProperties.get().get("DOCSTORE_DEFAULT_DOWNLOAD");
        // Default: false
        boolean defaultDownload = false;
        if (defaultDownloadConfig != null)
        {
            // Only 1, true or yes (the last two case-insensitive) turn the default on; any other
            // configured value leaves it false.
            defaultDownload = "1".equals(defaultDownloadConfig) || "true".equalsIgnoreCase(defaultDownloadConfig) || "yes".equalsIgnoreCase(defaultDownloadConfig);
        }

        Boolean downloadOverride = null;
        String downloadParam = request.getParameter("download");
        if (downloadParam != null)
        {
            // A value such as "maybe" matches neither branch, so the override stays null and the
            // configured default applies.
            if ("0".equals(downloadParam) || "false".equalsIgnoreCase(downloadParam) || "no".equalsIgnoreCase(downloadParam))
            {
                downloadOverride = Boolean.FALSE;
            }
            else if ("1".equals(downloadParam) || "true".equalsIgnoreCase(downloadParam) || "yes".equalsIgnoreCase(downloadParam))
            {
                downloadOverride = Boolean.TRUE;
            }
        }
        // Example: with DOCSTORE_DEFAULT_DOWNLOAD=yes and download=no the override is FALSE, so
        // the result is inline.
        boolean download = (downloadOverride == null) ? defaultDownload : downloadOverride;
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again. For example, the title a"b gives filename="a\"b". String.valueOf writes
        // "null" when downloadAs is null.
        String contentDisposition = ((download) ? "attachment" : "inline") + ";filename=\"" + String.valueOf(docInfo.downloadAs).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        response.setHeader("Content-Disposition", contentDisposition);

        String contentType = docInfo.contentType;
        // The database type is kept unless it is missing or generic. The guess tries the servlet
        // context's MIME mapping first and then the JDK's file-name table, and if both find
        // nothing the original value stays.
        if (contentType == null || contentType.toLowerCase().startsWith("application/octet-stream"))
        {
            String guessedContentType = getServletContext().getMimeType(docInfo.downloadAs);
            if (guessedContentType == null || guessedContentType.isEmpty())
            {
                guessedContentType = URLConnection.guessContentTypeFromName(docInfo.downloadAs);
            }
            if (guessedContentType != null && !guessedContentType.isEmpty())
            {
                contentType = guessedContentType;
            }
        }
        response.setHeader("Content-Type", (contentType == null) ? "application/octet-stream" : contentType);

        // Advertise range support; partial responses are not implemented, the full content is always sent.
        response.setHeader("Accept-Ranges", "bytes");

        // getInputStream makes the actual connection, so an unreachable docstore or an error
        // status fails here, after the headers have already been set; the catch also covers write
        // failures toward the client.
        try (InputStream inputStream = conn.getInputStream();
            ServletOutputStream outputStream = response.getOutputStream())
        {
            // A 32 KiB buffer is copied until read returns -1; each write uses only the bytesRead
            // count, so a short final read sends no stale bytes.
            byte[] buffer = new byte[32 * 1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            log4j.info("DocstoreServlet: download completed for doc_id=" + docInfo.docId);
        }
        catch (IOException e)
        {
            log4j.error("DocstoreServlet: error streaming doc_id=" + docInfo.docId, e);
            throw e;
        }
    }

    /**
     * A non-empty version_guid takes precedence and selects that exact version. Otherwise guid
     * selects the document's newest version, and an empty version_guid falls through to this
     * branch.
     */
    private DocInfo getDocInfo(HttpServletRequest request)
    {
        String guid = request.getParameter(PARAM_GUID);
        String versionGuid = request.getParameter(PARAM_VERSION_GUID);
        if (guid == null && versionGuid == null)
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("DocstoreServlet: missing guid parameters");
            }
            return null;
        }

        String sql;
        String param;
        String value;
        if (versionGuid != null && !versionGuid.isEmpty())
        {
            // The bound text is cast to uuid in SQL, so a malformed id makes the query fail
            // instead of matching nothing.
            sql = "SELECT gd.name, gd.contenttype, d.title, d.doc_id "
                  + "FROM vp_doc_version dv "
                  + "JOIN vp_document d ON d.doc_id = dv.doc_id "
                  + "JOIN gen_document gd ON gd.doc_id = dv.provider_id "
                  + "WHERE dv.guid = :version_guid::uuid";
            param = PARAM_VERSION_GUID;
            value = versionGuid;
        }
        else
        {
            // The correlated subquery picks the highest version_nr for the document, and the
            // gen_document row is found through that version's provider_id.
            sql = "SELECT gd.name, gd.contenttype, d.title, d.doc_id "
                  + "FROM vp_document d "
                  + "JOIN vp_doc_version dv ON dv.doc_id = d.doc_id AND dv.version_nr = (SELECT MAX(version_nr) FROM vp_doc_version dv2 WHERE dv2.doc_id = d.doc_id) "
                  + "JOIN gen_document gd ON gd.doc_id = dv.provider_id "
                  + "WHERE d.guid = :doc_guid::uuid";
            param = "doc_guid";
            value = guid;
        }

        // The constructor sets up the pool; the finally block returns the connection even when
        // query throws.
        QueryRunner runner = new QueryRunner();
        try
        {
            DocInfo docInfo = runner.query(sql, param, value);
            if (docInfo == null)
            {
                log4j.info("DocstoreServlet: no docstore path found for " + param + "=" + value);
            }
            return docInfo;
        }
        finally
        {
            runner.close();
        }
    }

    private String buildDocstoreUrl(String base, String docstorePath, String sessionId, String docId)
    {
        String url = base;
        if (url.endsWith("/") && docstorePath.startsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }
        url += docstorePath;
        url = encodeDocstoreUrl(url);
        if (url.contains("?"))
        {
            url += "&";
        }
        else
        {
            url += "?";
        }
        url += "sid=" + sessionId;

        if (docId != null && !docId.isEmpty())
        {
            url += "&P_DOC_ID=" + docId;
        }

        return url;
    }

    /**
     * The token is sent under the X-Authorization name rather than Authorization; any other
     * scheme, such as Basic, is not forwarded.
     */
    private void setAuthorizationForwarding(HttpServletRequest request, URLConnection connection)
    {
        String authHeader = request.getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer "))
        {
            connection.setRequestProperty("X-Authorization", authHeader);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("DocstoreServlet: forwarded Authorization as X-Authorization");
            }
        }
    }

    /**
     * Takes the text after the last dot of the path as the extension, and a trailing dot yields
     * none. Examples: title "Report" with path "files/r.PDF" gives "Report.PDF", and title
     * "report.pdf" is returned unchanged because the suffix check ignores case.
     */
    private static String buildDownloadAs(String title, String docstorePath)
    {
        String extension = null;
        if (docstorePath != null)
        {
            int dotIndex = docstorePath.lastIndexOf('.');
            if (dotIndex > -1 && dotIndex < docstorePath.length() - 1)
            {
                extension = docstorePath.substring(dotIndex + 1);
            }
        }

        if (extension == null || extension.isEmpty())
        {
            return title;
        }

        String extensionPart = "." + extension;
        if (title != null && title.toLowerCase().endsWith(extensionPart.toLowerCase()))
        {
            return title;
        }
        return title + extensionPart;
    }

    /**
     * Immutable holder for the single row used per request; downloadAs is already derived when it
     * is built.
     */
    private static class DocInfo
    {
        private final String docstorePath;

        private final String contentType;

        private final String downloadAs;

        private final String docId;

        private DocInfo(String docstorePath, String contentType, String downloadAs, String docId)
        {
            this.docstorePath = docstorePath;
            this.contentType = contentType;
            this.downloadAs = downloadAs;
            this.docId = docId;
        }
    }

    /**
     * Each request creates its own instance. The connection field is set in query and read in
     * close, so close has to come after query.
     */
    private static class QueryRunner extends JdbcBase
    {
        private Connection connection;

        private QueryRunner()
        {
            String defaultPoolName = ConfigurationProperties.get().get("xam.jdbcPoolName");
            initPool(defaultPoolName);
        }

        /**
         * Binds one named parameter and reads only the first row; further rows are ignored. Every
         * exception is wrapped as IllegalStateException. The result set and statement are closed
         * here, but the connection is not; that is left to close().
         */
        private DocInfo query(String sql, String paramName, String paramValue)
        {
            NamedParameterStatement statement = null;
            ResultSet resultSet = null;
            try
            {
                connection = getConnection();
                statement = new NamedParameterStatement(connection, sql);
                statement.setString(paramName, paramValue);
                resultSet = statement.executeQuery();
                connection.commit();

                if (!resultSet.next())
                {
                    return null;
                }

                String path = resultSet.getString(1);
                String contentType = resultSet.getString(2);
                String title = resultSet.getString(3);
                String docId = resultSet.getString(4);
                String downloadAs = buildDownloadAs(title, path);
                return new DocInfo(path, contentType, downloadAs, docId);
            }
            catch (Exception e)
            {
                log4j.error("DocstoreServlet: query failed", e);
                // A failing query is a server error, not a document that is not there
                throw new IllegalStateException("DocstoreServlet: query failed", e);
            }
            finally
            {
                try
                {
                    if (resultSet != null)
                    {
                        resultSet.close();
                    }
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
                catch (Exception ignore)
                {
                }
            }
        }

        private void close()
        {
            returnConnection(connection);
        }
    }

    /**
     * Percent-encodes only the text after the last slash, so earlier segments and any query string
     * there pass as they are, and a URL ending in "/" is left unchanged. The euro sign is swapped
     * for a placeholder before encoding and restored afterwards, so it stays literal instead of
     * becoming its UTF-8 percent escape.
     */
    private String encodeDocstoreUrl(String url)
    {
        if (url == null)
        {
            return null;
        }

        final String euroToken = "BPEUROTEKEN";
        String encoded = url.replace("\u20ac", euroToken);
        int lastSlash = encoded.lastIndexOf('/');
        if (lastSlash > -1 && lastSlash < encoded.length() - 1)
        {
            String prefix = encoded.substring(0, lastSlash + 1);
            String last = encoded.substring(lastSlash + 1);
            try
            {
                // URLEncoder writes spaces as "+", which is form encoding, so they are turned into
                // %20 for a path segment.
                last = URLEncoder.encode(last, "UTF-8").replace("+", "%20");
            }
            catch (Exception e)
            {
                // Returns the input unchanged, without the placeholder, if encoding fails.
                return url;
            }
            encoded = prefix + last;
        }

        return encoded.replace(euroToken, "\u20ac");
    }

}
