package nl.evlavel.docstore.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.buildersenperformers.xam.engine.sql.JdbcBase;
import nl.buildersenperformers.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Utility to retrieve results from DB queries
 */
public class QueryUtil extends JdbcBase
{
    /** Source code revision */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Constructor for query utility. Initializes the database connection pool.
     */
    public QueryUtil()
    {
        String lDefaultPoolName = ConfigurationProperties.get().get("xam.jdbcPoolName");
        if (log4j.isDebugEnabled())
        {
            log4j.debug("defaultJdbcConnectionName: " + lDefaultPoolName);
        }
        initPool(lDefaultPoolName);
    }

    /**
     * Get value from DB by query. Parameters for the query are passed as parameters to this function.
     * 
     * @param lDbQString SQL query to get value from
     * @param lParameters Document attributes to fill indirect query parameters if needed.
     * @param uploadedFilename value for the "filename" query parameter
     * @param iParamReplacements receives P_DOC_ID from the second result column
     * @return value, retrieved from DB
     * @throws QueryUtilException when the query fails
     */
    public String getValueByQuery(String lDbQString, Map<String, List<String>> lParameters, String uploadedFilename,
                                  Map<String, String> iParamReplacements) throws QueryUtilException
    {
        Connection conn = null;
        NamedParameterStatement lNPS = null;
        try
        {
            conn = getConnection();

            lNPS = new NamedParameterStatement(conn, lDbQString);

            Set<String> lQueryParams = lNPS.getParameterMap()
                    .keySet();

            // "filename" always gets the uploaded file name, even when the attributes also hold a
            // filename. Other parameters take the first value of the matching attribute. An
            // attribute with an empty list throws here and ends up as a QueryUtilException.
            for (String param : lQueryParams)
            {
                if (param.equals("filename"))
                {
                    lNPS.setString("filename", uploadedFilename);
                    continue;
                }
                if (lParameters.containsKey(param))
                {
                    String lValue = lParameters.get(param)
                            .get(0);
                    try
                    {
                        lNPS.setString(param, lValue);
                    }
                    catch (IllegalArgumentException e)
                    {
                        String msg = "Failed to set parameter " + param;
                        log4j.warn(msg, e);
                    }
                }
                else
                {
                    // A parameter without a matching attribute is bound to an empty string rather
                    // than failing the query.
                    lNPS.setString(param, "");
                    log4j.warn("No value found for param " + param);
                }
            }
            log4j.info("SQL: " + lNPS.getStatement()
                    .toString());
            ResultSet lRS = lNPS.executeQuery();
            conn.commit();
            // Only the first row is read, and iParamReplacements is touched only when a row
            // exists. A SQL NULL in the second column gives P_DOC_ID "0", since getInt returns 0
            // for null.
            if (lRS.next())
            {
                iParamReplacements.put("P_DOC_ID", "" + lRS.getInt(2));
                return lRS.getString(1);
            }
            // No row gives null, not an exception.
            return null;
        }
        catch (Exception e)
        {
            // Every failure, including a bad parameter list, reaches the caller as
            // QueryUtilException.
            String msg = "Failed to get value by query";
            log4j.error(msg, e);
            throw new QueryUtilException(msg, e);
        }
        finally
        {
            // Closing the statement closes its result set too
            try
            {
                if (lNPS != null)
                {
                    lNPS.close();
                }
            }
            catch (SQLException ignore)
            {
            }
            // Runs on success and on failure, so the connection goes back to the pool either way.
            returnConnection(conn);
        }
    }

    /**
     * Exception raised by the query utility
     */
    public static class QueryUtilException extends Exception
    {
        /**
         * Exception with given message.
         * 
         * @param msg the error message
         */
        public QueryUtilException(String msg)
        {
            super(msg);
        }

        /**
         * Exception with given message and cause.
         * 
         * @param msg the error message
         * @param e the cause
         */
        public QueryUtilException(String msg, Exception e)
        {
            super(msg, e);
        }

    }
}
