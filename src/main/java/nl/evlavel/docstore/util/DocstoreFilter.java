package nl.evlavel.docstore.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import nl.knowledgeplaza.servlets.log4j.InitServlet;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IteratorToEnumerationAdapter;
import nl.knowledgeplaza.util.RandomGUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

/**
 * Servlet filter that posts multipart post requests to the docstore.
 * 
 * Files which are uploaded are posted to the docstore and the post
 * parameters towards your servlet are updated (e.g. document name and id).
 * 
 * configuration properties:
 * baseurl: base url of the docstore server
 * DocstoreFilter.sessionparam: name of the session parameter (default sid)
 * DocstoreFilter.urls: grouped collection, each entry having
 *   app: path to match, relative to the context path
 *   docstore: path on the docstore, relative to base url
 *   pathQuery: query to set path of stored document (optional)
 *  
 * web.xml:
 *  <filter>
 *   <filter-name>Docstore</filter-name>
 *   <filter-class>nl.evlavel.docstore.util.DocstoreFilter</filter-class>
 *  </filter>
 *  <filter-mapping>
 *   <filter-name>Docstore</filter-name>
 *     <url-pattern>/*</url-pattern>
 *     <servlet-name>ActionServlet</servlet-name>
 *  </filter-mapping>
 */
public class DocstoreFilter implements Filter {
	/**
	 * $Revision$
	 */
	public final static String SOURCECODE_VERSION = "$Revision: 1.16 $";
	
    static Logger log4j = Logger.getLogger(DocstoreFilter.class.getName());

    /**
     * Name-to-value overrides applied when the forwarded parameters are built. The map is created
     * in doInit, so it is null until the first multipart request.
     */
    Map<String, String> iParamReplacements = null;

	/**
	 * @value baseurl for docstore mapping. base url should be
	 * full url found on docstore test environment (eg. https://localhost:8443/)
	 */
	private volatile String iBaseurl = null;

	/**
	 * @value urls array of urls describing which portion of the url space
	 * needs to be piped to the documentstore which url on the docstore
	 */
	private volatile Map<String, Properties> iUrls = null;
	
    private DiskFileItemFactory iFileItemFactory = null;

    File iRepository = null;
    
    /**
     * One client for all instances of this filter, created on first use under the class lock. Its
     * multi-threaded connection manager lets concurrent requests share it.
     */
    private static HttpClient client;
    
    /**
     * Set only after doInit() has finished, inside the lock in doFilter().
     */
    volatile boolean iInitialized = false;
    
    private ConfigurationProperties iConfigurationProperties = null;

    private String sessionParam = null;
    
    /**
     * Called when the filter is initialized.
     *
     * @param filterConfig filter configuration
     */
    public void init(FilterConfig filterConfig) throws ServletException {
 
    	// Only prepares upload parsing; configuration is read later by doInit() on the first
    	// multipart request.
    	InitServlet.setNDC(filterConfig.getServletContext());

    	if(log4j.isDebugEnabled()) {
    		log4j.debug("initializing "+getClass().getName());
    	}
    	
        iFileItemFactory = new DiskFileItemFactory();

        ServletContext servletContext = filterConfig.getServletContext();
        // This is the container's standard temp directory. The upload factory spills large items
        // there, and the per-upload copies are created there too.
        iRepository = (File) servletContext.getAttribute(ServletContext.TEMPDIR);
        iFileItemFactory.setRepository(iRepository);
    }
    
    /**
     * init the filter
     * done only when there are files uploaded (init may take
     * a while and is therefore not done when filter is constructed
     */
    @SuppressWarnings("unchecked")
	public void doInit() {
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("initializing "+getClass().getName());
    	}
    	
    	// Configuration is read once; later changes are not picked up because iInitialized stays
    	// true.
    	iConfigurationProperties = ConfigurationProperties.get();

    	iBaseurl = iConfigurationProperties.get2(this, "baseurl");
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("Baseurl="+iBaseurl);
    	}
    	
    	iUrls = new HashMap<String, Properties>();
    	Properties lProperties = iConfigurationProperties.getGroupedCollection("DocstoreFilter.urls");
    	// Each key is an entry id; its Properties hold "app", "docstore" and the optional
    	// "pathQuery".
    	for (Object lKey : lProperties.keySet()) {
    		iUrls.put((String)lKey, (Properties)lProperties.get(lKey));
    	}
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("Urls="+iUrls);
    	}
    	
    	sessionParam = iConfigurationProperties.get2(this, "DocstoreFilter.sessionparam");
    	if (sessionParam == null || sessionParam.isEmpty()) {
    		sessionParam = "sid";
    	}
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("Sessionparam="+sessionParam);
    	}
        
    	iParamReplacements = new HashMap<String, String>();
    	
    }

    /**
     * The actual filter mehtod.
     *
     * @param request given request
     * @param response given response
     * @param chain filter chain
     * @throws IOException thrown in case of error reading/writing to/form disk
     * @throws ServletException same
     */
    @SuppressWarnings("unchecked")
	@Override
    public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Anything other than a multipart POST passes through untouched.
        if (!(request instanceof HttpServletRequest) || !isMultipartContent((HttpServletRequest) request)) {
        	if(log4j.isDebugEnabled()) {
        		log4j.debug("Not a file upload, pushing request up the chain");
        	}
            chain.doFilter(request, response);
        	if(log4j.isDebugEnabled()) {
        		log4j.debug("request is back from the chain");
        	}
            return;
        }
        
        HttpServletRequest lRequest = (HttpServletRequest) request;
        final HttpServletResponse lResponse = (HttpServletResponse) response;
        
        // The check sits inside the lock so doInit() runs only once, even when the first uploads
        // arrive together. Every multipart request takes this lock.
        synchronized (this) {
			if (!iInitialized) {
				doInit();
				iInitialized = true;
			}
		}
        
        if (iParamReplacements != null) {
        	// Dropped before each upload so no stored P_DOC_ID override applies to this request.
        	iParamReplacements.remove("P_DOC_ID");
        }
        // Read before the body is parsed. For a multipart POST these are normally only the query
        // string parameters, since the container does not turn multipart bodies into parameters.
        Map<String, List<String>> lParameters = getParametersFromRequest(lRequest);
        
        // After this the request body has been consumed, so the application sees parameters only
        // through the wrapper built below.
        if (!saveToDocstore(lRequest, lResponse, lParameters)) {
        	// the failure is answered, the application's servlet is not called
        	return;
        }
        // getDocstoreUrl(), called from saveToDocstore(), has already filled P_DOC_NAME, P_DOC_ID
        // and sid, so the copy built here carries those values.
        final Map<String, String[]> lParameters2 = createArrayVersionOfParameters(lParameters);
        
        HttpServletRequestWrapper lHttpServletRequestWrapper = createAnonymousRequestWrapper(lRequest, lParameters, lParameters2);
        
        if(log4j.isDebugEnabled()) {
        	log4j.debug("File upload handled, now pushing request up the chain");
        }
        chain.doFilter(lHttpServletRequestWrapper, lResponse);
        if(log4j.isDebugEnabled()) {
        	log4j.debug("request is back from the chain");
        }
        
    }
    
	private boolean saveToDocstore(HttpServletRequest lRequest, final HttpServletResponse lResponse, Map<String, List<String>> lParameters) throws IOException, ServletException {
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("POST request="+lRequest);
    	}
    	
    	// Check that we have a file upload request
    	boolean isMultipart = ServletFileUpload.isMultipartContent(lRequest);
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("Is multipart="+isMultipart);
    	}

    	ServletFileUpload upload = new ServletFileUpload(iFileItemFactory);

    	List<Part> lParts = new ArrayList<Part>();
    	List<File> lFiles = new ArrayList<File>();
    	// With several files, the last one's name is the one passed on to the path query.
    	String lUploadedFilename = null;
    	try {
    		List<FileItem> items = upload.parseRequest(lRequest);
    		if(log4j.isDebugEnabled()) {
    			log4j.debug("Request parsed="+items);
    		}
    		Iterator<FileItem> iter = items.iterator();
    		while (iter.hasNext()) {
    			FileItem item = iter.next();

    			if(log4j.isDebugEnabled()) {
    				log4j.debug("File item="+item);
    			}
    			
    			if (!item.isFormField()) {
    				String lFileName = item.getName();
    				// Create a new file of its own in the repository, so uploads with the same name do not meet;
    				// the docstore gets the last path segment of the name
    				File uploadedFile = File.createTempFile("upload", null, iRepository);
    				lFiles.add(uploadedFile);
    				item.write(uploadedFile);

    				// The part carries only the last segment of the client name, e.g. "dir/a.pdf"
    				// becomes "a.pdf", while the parameter below keeps the full name as sent.
    				lParts.add(new FilePart(lFileName, new FilePartSource(new File(lFileName).getName(), uploadedFile), item.getContentType(), null));
    				
    				// A file field's parameter value becomes its file name; addValueToParameters
    				// skips a null name.
    				addValueToParameters(lParameters, item.getFieldName(), lFileName);
    				lUploadedFilename = lFileName;
    			}
    			else {
    				// item is not a file
    				handleParameter(lParameters, item);
    				
    				StringPart lPart = new StringPart(item.getFieldName(), item.getString());
    				lParts.add(lPart);
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any parse or write failure is answered with 500 and no body, and the copies made so
    		// far are removed; the chain is not called.
    		log4j.warn("Error parsing request", e);
    		for (File lFile : lFiles) {
    			lFile.delete();
    		}
    		lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		return false;
    	}
    	
    	// Now that we got hold of all data, post the data to the docstore; the client is shared by all threads
    	synchronized (DocstoreFilter.class) {
    		if (client == null) {
    			client = new HttpClient(new MultiThreadedHttpConnectionManager());
    		}
    	}
		
		// Placeholders are filled first and the whole URL is encoded afterwards, so parameter
		// values end up escaped in it.
		String lPath = URIUtil.encodePathQuery( getDocstoreUrl(lRequest, lParameters, lUploadedFilename));
		PostMethod post = new PostMethod(lPath);
		
		
		if(log4j.isDebugEnabled()) {
			log4j.debug("Call docstore with path:"+lPath);
		}
		
		post.setRequestEntity(
				new MultipartRequestEntity(lParts.toArray(new Part[0]), post.getParams()));
		try {
			// An IOException here propagates to the container; the finally block still releases
			// the connection and removes the temp copies.
			int postStatus = client.executeMethod(post);
			
			// Both 200 and 302 count as success. Any other status is logged with its body and
			// answered with 500.
			if (postStatus != HttpServletResponse.SC_OK && postStatus != HttpServletResponse.SC_FOUND) {
				log4j.warn("Error send request to docstore, statuscode: "+postStatus);
				log4j.warn("Post returned: "+post.getResponseBodyAsString());
				
				lResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return false;
			}
		}
		finally {
			// cleanup
			post.releaseConnection();
			for (File lFile : lFiles) {
				lFile.delete();
			}
		}
		return true;
	}

	/**
	 * Copies the overridden first value back into the list map so getParameter() and
	 * getParameterValues() agree. For example, values ["a","b"] with override "x" give "x" and
	 * ["x"].
	 */
	private HttpServletRequestWrapper createAnonymousRequestWrapper(HttpServletRequest lRequest, final Map<String, List<String>> lParameters, final Map<String, String[]> lParameters2) {
		for (String lKey : lParameters2.keySet()) {
    		if (lParameters.containsKey(lKey)) {
				lParameters.get(lKey).set(0, lParameters2.get(lKey)[0]);
			}
    	}
    	HttpServletRequestWrapper lHttpServletRequestWrapper = new HttpServletRequestWrapper(lRequest){
    		public String getParameter(String name) {
    			List<String> lValues = lParameters.get(name);
    			return lValues == null ? null : lValues.get(0);
    		}

    		public java.util.Map<String,String[]> getParameterMap(){
    			return Collections.unmodifiableMap(lParameters2);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Enumeration<String> getParameterNames() {
				// Names come from a TreeMap, so they are returned in sorted order.
				Iterator<String> lIterator = lParameters.keySet().iterator();
				return new IteratorToEnumerationAdapter(lIterator);
			}

			@Override
			public String[] getParameterValues(String name) {
				return lParameters2.get(name);
			}

			@Override
			public String getContentType() {
				// A plain body of length zero makes isMultipartContent() and similar checks
				// further down the chain return false.
				return "TEXT/PLAIN";
			}
			
			public int getContentLength() {
				return 0;
			}

			@Override
			public javax.servlet.ServletInputStream getInputStream() {
				return new ServletInputStream() {
					@SuppressWarnings("synthetic-access")
					@Override
					public int read() throws IOException {
						return 0;
					}};
			}
    		
    	};
		return lHttpServletRequestWrapper;
	}

	/**
	 * A replaced parameter becomes a one-element array, while the others keep all their values in
	 * order. The TreeMap keeps keys sorted.
	 */
	private Map<String, String[]> createArrayVersionOfParameters(Map<String, List<String>> lParameters) {
		Map<String, String[]> lParameters2 = new TreeMap<String, String[]>();
    	for (String lName : lParameters.keySet()) {
			if (iParamReplacements.containsKey(lName)) {
				lParameters2.put(lName, new String[]{iParamReplacements.get(lName)});
				if(log4j.isDebugEnabled()) {
					log4j.debug("Replace "+lName+" with "+iParamReplacements.get(lName));
				}
			}
			else {
				lParameters2.put(lName, lParameters.get(lName).toArray(new String[0]));
				if(log4j.isDebugEnabled()) {
					log4j.debug("Keep "+lName+" with "+lParameters.get(lName));
				}
			}
		}
		return lParameters2;
	}

	private void addValueToParameters(Map<String, List<String>> lParameters, String lName, String lValue) {
		if (lValue != null) {
    		if (!lParameters.containsKey(lName)) {
				lParameters.put(lName, new ArrayList<String>());
			}
			lParameters.get(lName).add(lValue);
    	}
	}

	private void handleParameter(Map<String, List<String>> lParameters, FileItem lPart) throws UnsupportedEncodingException {
		if (lPart.isFormField()) {
			String lName = lPart.getFieldName();
			String lValue = lPart.getString();
			
			if(log4j.isDebugEnabled()) {
				log4j.debug("param; name="+lName+", value="+lValue);
			}
			if (!lParameters.containsKey(lName)) {
				lParameters.put(lName, new ArrayList<String>());
			}
			lParameters.get(lName).add(lValue);
		}
	}

	private Map<String, List<String>> getParametersFromRequest(ServletRequest request) {
		@SuppressWarnings("unchecked")
		Map<String, List<String>> lParameters = new TreeMap<String, List<String>>();
    	
    	Enumeration<String> lEnum = request.getParameterNames();
    	while (lEnum.hasMoreElements()) {
			String lName = lEnum.nextElement();
			
			String[] lValues = null;
			
			// The session parameter's value is swapped for the server's own session id, so
			// "?sid=abc" forwards the current session id instead of "abc". getSession() creates a
			// session when none exists.
			if (lName.equals(sessionParam) && request instanceof HttpServletRequest) {
				// <put session parameter into docstore>
				HttpServletRequest lRequest = (HttpServletRequest) request;
				String sessionId = lRequest.getSession().getId();
				lValues = new String[]{ sessionId };
				if(log4j.isDebugEnabled()) {
					log4j.debug("session parameter intercepted; name="+lName+", value="+sessionId);
				}
			}
			else {
				lValues = request.getParameterValues(lName);
			}
			
			if(log4j.isDebugEnabled()) {
				log4j.debug("queryparam; name="+lName+", value="+Arrays.asList(lValues));
			}
			if (!lParameters.containsKey(lName)) {
				lParameters.put(lName, new ArrayList<String>());
			}
			// Values under the same name are appended. Multipart fields are added later, so a
			// query string value stays first and wins in getParameter().
			lParameters.get(lName).addAll(Arrays.asList(lValues));
		}
		return lParameters;
	}

	/**
     * Called when the filter is being destroyed.
     */
    public void destroy() {
    }

    class DocstoreThreadFactory implements ThreadFactory {
    	
		@Override
		public Thread newThread(Runnable r) {
        	// Threads are named "DocstoreServlet " plus the default name and marked daemon, so
        	// they do not keep the JVM running.
        	Thread lThread = new Thread(r);
        	lThread.setName("DocstoreServlet "+lThread.getName());
        	lThread.setDaemon(true);
        	return lThread;
		}
    }

    /**
     * @param request request whose uri determines the docstore url
     * @param parameters parameters (modified with the determined path and document id)
     * @param uploadedFilename upload filename can be used to set path in docstore
     * @return docstore url with the parameters filled in
     */
    private String getDocstoreUrl(HttpServletRequest request, Map<String, List<String>> parameters, String uploadedFilename) {
    
    	// The path after the context, not URL-decoded: "/ctx/upload" with context "/ctx" gives
    	// "/upload". It must equal an entry's "app" exactly.
    	String lAppUrl = request.getRequestURI().substring( request.getContextPath().length());
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("PIPE: Determining DOCSTORE url for: "+lAppUrl);
    	}
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("PIPE: Determining DOCSTORE using: "+iUrls);
    	}
    	
    	String lDocstoreUrl = null;
    	String lDbQString = null;
    	boolean getPath = false;
    	String pathName = "";
    	
    	// If several entries share the same "app", the last one in HashMap order wins, and that
    	// order is unspecified. With no match, the url and query stay null.
    	for (String lId : iUrls.keySet()) {
			
    		// Every entry needs "app"; a missing one makes the equals() below throw.
    		String lCandidateAppUrl = iUrls.get(lId).getProperty("app");
    		String lCandidateDocstoreUrl = iUrls.get(lId).getProperty("docstore");
    		String lCandidateDbQuery = iUrls.get(lId).getProperty("pathQuery");
    		if (lCandidateDbQuery == null) {
				lCandidateDbQuery = "";
			}
    		
    		if (lCandidateAppUrl.equals(lAppUrl)) {
				lDocstoreUrl = lCandidateDocstoreUrl;
				lDbQString = lCandidateDbQuery;
			}
    		
		}
		
		// The docstore url may contain %NAME% placeholders, filled from the first value of each
		// parameter below.
		String lUrl = iBaseurl+lDocstoreUrl;
    	
		if(log4j.isDebugEnabled()) {
			log4j.debug("PIPE: Full docstore url: "+lUrl);
		}
		
		log4j.debug("PIPE: DB query: "+lDbQString);
		
		// P_DOC_ID counts as missing only when the key is absent. P_DOC_NAME also counts as
		// missing when its list or first value is null or empty.
		boolean missingDocId = (!parameters.containsKey("P_DOC_ID"));
		boolean missingDocName = (!parameters.containsKey("P_DOC_NAME") || (parameters.get("P_DOC_NAME") == null) || parameters.get("P_DOC_NAME").isEmpty() || parameters.get("P_DOC_NAME").get(0) == null || parameters.get("P_DOC_NAME").get(0).isEmpty());
    	// A parameter whose first value starts with WEET_NIET is the one to fill by query. If
    	// several do, the last in sorted key order wins.
    	for (String lName : parameters.keySet()) {
			String lValue = parameters.get(lName).get(0);

			if (isWeetNietValue(lValue)) {
				getPath = true;
				pathName = lName;
			}
		}

    	// Precedence is an explicit WEET_NIET value first, then a missing P_DOC_NAME, then a
    	// missing P_DOC_ID.
    	if (!getPath && missingDocName) {
    		// P_DOC_NAME not set, but needed for upload
			getPath = true;
			pathName = "P_DOC_NAME";
			if (!parameters.containsKey(pathName)) {
				addValueToParameters(parameters, pathName, "WEET_NIET");
			}
			else if ((parameters.get(pathName) == null) || parameters.get(pathName).isEmpty() || parameters.get(pathName).get(0) == null ||  parameters.get(pathName).get(0).isEmpty()) {
				parameters.get(pathName).clear();
				parameters.get(pathName).add("WEET_NIET");
			}
		}
    	
    	// Reached only when P_DOC_NAME already has a value, so WEET_NIET is appended as a second
    	// value. The list is replaced after the query below.
    	if (!getPath && missingDocId) {
			getPath = true;
			pathName = "P_DOC_NAME";
			addValueToParameters(parameters, pathName, "WEET_NIET");
			addValueToParameters(parameters, "P_DOC_ID", "");
		}
    	
    	// Add application server session id to the parameter list
    	if (!parameters.containsKey("sid")) {
			// Uses the literal name "sid", not the configured session parameter.
			addValueToParameters(parameters, "sid", request.getSession().getId());
		}
    	
    	for (String lName : parameters.keySet()) {
			String lValue = parameters.get(lName).get(0);

			// do not pre-replace a path and docid if we are going to replace them using query next
			if (isWeetNietValue(lValue) || (getPath && lName.equals("P_DOC_ID"))) {
				continue;
			}
    		if(log4j.isDebugEnabled()) {
    			log4j.debug("PIPE: replace %"+lName+"% with '"+lValue+"'");
    		}
    		// Replaces every occurrence literally; values go in unescaped here.
    		lUrl = lUrl.replace("%"+lName+"%", lValue);
    	}
    	
    	log4j.info("Do i need to query database for path: "+getPath);
    	
    	if (getPath) {
    		String lValue = "";
    		try {
				// A null result or a failing query falls back to a RandomGUID value, so the upload
				// continues either way.
				String tmpValue = getValueByQuery(lDbQString, parameters, uploadedFilename);
				if (tmpValue != null) {
					lValue = tmpValue;
				}
				else {
					lValue = new RandomGUID().toString();
				}
			} catch (QueryUtil.QueryUtilException e) {
				String msg = "Failed to get value by query";
				log4j.error(msg, e);
				lValue = new RandomGUID().toString();
			}
    		
    		if(log4j.isDebugEnabled()) {
    			log4j.debug("PIPE: replace %"+pathName+"% with '"+lValue+"'");
    		}
    		lUrl = lUrl.replace("%"+pathName+"%", lValue);
	
    		// opvullen van doc_id
    		String docId = "";
    		if (parameters.containsKey("P_DOC_ID") && !parameters.get("P_DOC_ID").isEmpty()) {
    			docId = parameters.get("P_DOC_ID").get(0);
    			if (docId == null) {
    				docId = "";
    			}
    		}
    		// quoteReplacement keeps "$" and "\" in the id literal. The id may have just been set
    		// by the query in getValueByQuery().
    		lUrl = lUrl.replaceAll("%P_DOC_ID%", Matcher.quoteReplacement(docId));

    		// opvullen van naam
			if(log4j.isDebugEnabled()) {
				log4j.debug("PIPE: in "+pathName+" replace 'WEET_NIET' with '"+lValue+"'");
			}
			if (!parameters.containsKey(pathName)) {
				parameters.put(pathName, new ArrayList<String>());
			}
			else {
				parameters.get(pathName).clear();
			}
			// The forwarded parameter gets the computed value in place of WEET_NIET.
			parameters.get(pathName).add(lValue);

			if (iParamReplacements != null) {
				// Dropping the override lets the computed value reach the forwarded request.
				iParamReplacements.remove(pathName);
			}
    	}
    	
    	
    	if(log4j.isDebugEnabled()) {
    		log4j.debug("PIPE: Full docstore url after replace: "+lUrl);
    	}
    	
    	// remove remaining symbolic names
    	lUrl = lUrl.replaceAll("%[A-Za-z_][A-Za-z0-9_]*%", "");
    	
    	return lUrl;
	}
    
    /**
     * Surrounding whitespace and leading slashes are ignored: "  //WEET_NIET_1" matches,
     * "a/WEET_NIET" does not.
     */
    private boolean isWeetNietValue(String value) {
    	if (value == null) {
			return false;
		}
    	
    	String v = value.trim();
    	
    	while (v.startsWith("/")) {
			v = v.substring(1);
		}
    	
		return v.startsWith("WEET_NIET");
    }
    
    /**
     * Get value by query.
     * A P_DOC_ID provided by the query is stored into the parameters.
     * @param lDbQString query to use to get the value
     * @param lParameters parameters used to prepare the query
     * @param lUploadedFilename filename of file to upload
     * @return value determined by the query
     * @throws QueryUtil.QueryUtilException connection problem, SQL errors and the like..
     */
	public String getValueByQuery(String lDbQString, Map<String, List<String>> lParameters, String lUploadedFilename) throws QueryUtil.QueryUtilException {
		
		QueryUtil lQueryUtil = new QueryUtil();

		Map<String, String> lTmpReplacements = new HashMap<String, String>();
		// Out-values of the query come back in lTmpReplacements. A P_DOC_ID among them replaces
		// all values of that parameter.
		String lValue = lQueryUtil.getValueByQuery(lDbQString, lParameters, lUploadedFilename, lTmpReplacements);
		
		
		// post process, here out parameters are processed
		
		// DRI type replacements
				String lDocId = lTmpReplacements.get("P_DOC_ID");
				
				if (lDocId != null) {
					if (!lParameters.containsKey("P_DOC_ID")) {
						lParameters.put("P_DOC_ID", new ArrayList<String>());
					}
					else {
						lParameters.get("P_DOC_ID").clear();
					}
					lParameters.get("P_DOC_ID").add(lDocId);
				}
		
		return lValue;
	}
	
	/**
	 * Check that the request is a POST checks if the content type is multipart/
	 * @param request
	 * @return true when the request should be handled via multipart filetype
	 */
	public static final boolean isMultipartContent(HttpServletRequest request) {
		// The method is compared case-insensitively, and the content type only by its "multipart/"
		// prefix.
		if (!"post".equals(request.getMethod().toLowerCase())) {
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null) {
			return false;
		}
		if (contentType.toLowerCase().startsWith("multipart/")) {
	        return true;
	    }
	    return false;
	
	}

}
