/*
 * Implements the gateway operations as HTTP(S) POSTs to a single endpoint URL fixed at
 * construction. Each operation fills a HashMap with an action name plus its own parameters, hands
 * it to makeRequest, and passes the returned text to the matching XmlResult* parser. makeRequest
 * opens a fresh connection per call and writes the URL-encoded parameter line from
 * requestParamsToString, then any attached binary stream. It then checks for HTTP 200 and reads
 * the reply into one string. Subclasses only have to supply getClientVersion, which is sent as a
 * header on every request. The optional accept-any-certificate TLS setup is kept in instance
 * fields and applied only to this client's own connections.
 */
package com.peltevex.mobilegateway.connectivity.http;

import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.request.PrintContext;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPendingJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPrinter;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPrinters;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo;
import com.peltevex.mobilegateway.util.IOUtil;
import com.peltevex.utils.LogSanitizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GatewayClient implements IGatewayClient {

	/**
	 * Endpoint every request is posted to. It is never changed after construction, and each
	 * makeRequest call opens a new connection to it.
	 */
	protected final URL url;
	/**
	 * Appended after host and port by the host/port constructor. It is an instance field, but its
	 * initializer runs before the constructor body, so it is already set when the URL is built.
	 * The URL-taking constructors do not add it, so the given URL must already contain it.
	 */
	public final String PATH_COMPONENT = "/gateway/"; //don't change without reason!
	
	/**
	 * Values of the action parameter. Each operation method puts one of these under
	 * ActionParamName to select the server operation.
	 */
	public static final String CreateUserAction = "createuser";
	public static final String LogoutMobileAuthenticationAction = "logoutmobileauth";
	public static final String ValidateUserAction = "validateuser";
	public static final String ValidateUsernameAction = "validateusername";
	public static final String GetUserBalanceAction = "getuserbalance";
	public static final String GetUsernameForEmailAction = "getusernameforemail";
	public static final String GetPrintJobsForUsernameAction = "getprintjobsforusername";
	public static final String GetPrintJobsForReleaseCodeAction = "getprintjobsforreleasecode";
	public static final String GetHistoryPrintJobsForUsernameAction = "gethistoryprintjobsforusername";
	public static final String GetHistoryPrintJobsForReleaseCodeAction = "gethistoryprintjobsforreleasecode";
	public static final String DeletePrintJobAction = "deleteprintjob";
	public static final String GetReleaseConfig2Action = "getreleaseconfig2";
	public static final String AuthenticateMobileJobAction = "authenticatemobilejob";
	public static final String GetPendingJobsAction = "getpendingjobs";
	public static final String PrintDocumentAction = "printdocument";
	public static final String PrintUrlAction = "printurl";
	public static final String GetAllPrintersAction = "getallprinters";
	public static final String GetPrinterAction = "getprinter";
	public static final String GetServerConfigAction = "getserverconfig";
	public static final String PrintJobToPrinterAction = "printjobtoprinter";
	public static final String GetPrintersForMobileAction = "getprintersformobile";
	
	/**
	 * Request parameter keys, written unencoded as the left side of key=value pairs by
	 * requestParamsToString. PasswordParamName is the one key whose value is masked in the debug
	 * log.
	 */
	public static final String ActionParamName = "action";
	public static final String UserNameParamName = "username";
	public static final String EmailParamName = "email";
	public static final String PasswordParamName = "password";
	public static final String ReleaseCodeParamName = "releasecode";
	public static final String JobIdParamName = "jobid";
	public static final String PrintContextParamName = "printcontext";
	public static final String FileNameParamName = "filename";
	public static final String MimeTypeParamName = "mimetype";
	public static final String BinarySizeParamName = "binarysize";
	public static final String PrinterIdParamName = "printerid";
	public static final String UrlParamName = "url";
	public static final String CopiesParamName = "copies";
	public static final String GreyscaleParamName = "greyscale";
	public static final String JobTitleParamName = "jobtitle";
	public static final String DuplexParamName = "duplex";
	public static final String PageFromParamName = "pagefrom";
	public static final String PageToParamName = "pageto";
	
	/**
	 * Named after the runtime class, so log output shows the concrete subclass.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Sent as the X-Api-Key header on every request made through makeRequest.
	 */
	protected final String apiKey;

	/**
	 * Set only by trustAllCerts. While it is null, makeRequest leaves the connection's default TLS
	 * socket factory and hostname verifier in place.
	 */
	private SSLSocketFactory trustAllSocketFactory;
	/**
	 * Accepts any hostname. makeRequest applies it only when trustAllSocketFactory is also
	 * non-null.
	 */
	private HostnameVerifier trustAllHostnameVerifier;

	/**
	 *
	 * @param host server hostname
	 * @param port server port number
	 * @param ssl do we use SSL?
	 * @param trustAll if SSL is used, should we trust all server certs?
	 * @param apiKey API key used for all requests
	 * @throws MalformedURLException
	 */
	public GatewayClient(String host, int port, boolean ssl, boolean trustAll, String apiKey) throws MalformedURLException {
		String protocol;
		// trustAll is consulted only when ssl is true; for plain http it has no effect.
		if (ssl) {
			if (trustAll) this.trustAllCerts();
			protocol = "https";
		} else {
			protocol = "http";
		}

		this.apiKey = apiKey;
		// Builds scheme, then host, a colon and the port, followed by PATH_COMPONENT. For example,
		// ssl=true with port 8443 gives an https URL on port 8443 whose path is /gateway/.
		this.url = new URL(String.format("%s://%s:%d%s", protocol, host, port, PATH_COMPONENT));
	}

	/**
	 * Create a client from URL. The URL must contain 'gateway/' path component.
	 * @param url SaaSGateway server URL
	 * @param trustAll trust server certs, ignored for HTTP
	 */
	public GatewayClient(URL url, boolean trustAll, String apiKey) {
		this.apiKey = apiKey;
		this.url = url;
		// The accept-any setup is applied only when the given URL uses https; for an http URL the
		// flag is ignored.
		if (url.getProtocol().equals("https") && trustAll) {
			this.trustAllCerts();
		}
	}

	/**
	 * Create a client from URL. The URL must contain 'gateway/' path component.
	 * @param url SaaSGateway server URL
	 * @param apiKey API key used for requests
	 */
	public GatewayClient(URL url, String apiKey) {
		// Delegates with trustAll false, so normal certificate and hostname checks stay in effect.
		this(url, false, apiKey);
	}

	/**
	 * Same delegation for the host/port form: trustAll false.
	 */
	public GatewayClient(String host, int port, boolean ssl, String apiKey) throws MalformedURLException {
		this(host, port, ssl, false, apiKey);
	}
	

	/**
	 * Builds a TLS context whose trust manager accepts any server chain, plus a verifier that
	 * accepts any hostname. Both are stored in fields rather than installed process-wide, so other
	 * HTTPS connections in the JVM keep their default checks.
	 */
	private void trustAllCerts() {
		log.debug("Installing all trusting certificate manager.");
		
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) { }
				// Empty body: no exception is thrown, so every server chain passes.
				public void checkServerTrusted(X509Certificate[] certs, String authType) { }
			}
		};
		 
		// Keep the all-trusting trust manager for this client's own connections
		try {
			// Assigned before the SSLContext is created. If context setup fails below, this
			// verifier stays set while trustAllSocketFactory remains null; makeRequest checks only
			// the factory, so neither object is then applied.
			trustAllHostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			
		    SSLContext sc = SSLContext.getInstance("TLS");
		    // Null key managers mean no client certificate is presented. The custom trust manager
		    // replaces default chain validation.
		    sc.init(null, trustAllCerts, new java.security.SecureRandom());
		    trustAllSocketFactory = sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			// Failure is only printed, not rethrown, so construction still succeeds and
			// connections use default TLS checks.
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only abstract member. Its value goes into the ClientAppVersion header; null or empty
	 * triggers a warning and an empty header value.
	 */
	@Override
	public abstract String getClientVersion();

	/**
	 * The password is masked only in the debug log line built by requestParamsToString. The real
	 * request body carries it URL-encoded.
	 */
	@Override
	public XmlResult validateUser(String username, String password)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, ValidateUserAction);
		params.put(UserNameParamName, username);
		params.put(PasswordParamName, password);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult validateUsername(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, ValidateUsernameAction);
		params.put(UserNameParamName, username);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult balanceForUser(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetUserBalanceAction);
		params.put(UserNameParamName, username);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult usernameForEmail(String email)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetUsernameForEmailAction);
		params.put(EmailParamName, email);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	/**
	 * This and the next three job-list lookups differ only in the action name and whether they key
	 * on username or releasecode. Each reply goes through XmlResultJobs.resultFromXmlString.
	 */
	@Override
	public XmlResultJobs printJobsForUser(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetPrintJobsForUsernameAction);
		params.put(UserNameParamName, username);
		
		return XmlResultJobs.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultJobs printJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetPrintJobsForReleaseCodeAction);
		params.put(ReleaseCodeParamName, releaseCode);
		
		return XmlResultJobs.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultJobs historyPrintJobsForUser(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetHistoryPrintJobsForUsernameAction);
		params.put(UserNameParamName, username);
		
		return XmlResultJobs.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultJobs historyPrintJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetHistoryPrintJobsForReleaseCodeAction);
		params.put(ReleaseCodeParamName, releaseCode);
		
		return XmlResultJobs.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult deletePrintJob(String jobid)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, DeletePrintJobAction);
		params.put(JobIdParamName, jobid);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}
	
	/**
	 * The empty strings are dropped by requestParamsToString, so the body carries only
	 * action=createuser.
	 */
	@Override
	public XmlResultUserInfo createUser()  throws IOException, XmlResultParseException{
		return createUser("","","");
	}

	@Override
	public XmlResultUserInfo createUser(String username, String password, String email)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, CreateUserAction);
		params.put(UserNameParamName, username);
		params.put(PasswordParamName, password);
		params.put(EmailParamName, email);
		
		return XmlResultUserInfo.resultFromXmlString(makeRequest(params, null));
	}
	
	@Override
	public XmlResultReleaseConfig2 releaseConfiguration2()  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetReleaseConfig2Action);
		
		return XmlResultReleaseConfig2.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult authenticateMobileJob(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, AuthenticateMobileJobAction);
		params.put(UserNameParamName, username);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}
	
	@Override
	public XmlResultPendingJobs pendingJobs()  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetPendingJobsAction);
		
		return XmlResultPendingJobs.resultFromXmlString(makeRequest(params, null));
	}

	/**
	 * Passes a fresh PrintOutputOptions, so which output settings are sent depends on that
	 * object's initial values.
	 */
	@Override
	public XmlResult printDocument(String fileName, String mimeType, int binarySize,
			InputStream inputStream, String username, String printerId)  throws IOException, XmlResultParseException {
		return printDocument(fileName, mimeType, binarySize, inputStream, username, printerId, new PrintOutputOptions());
	}
	
	@Override
	public XmlResult printDocument(String fileName, String mimeType, int binarySize,
			InputStream inputStream, String username, String printerId, PrintOutputOptions printOutputOptions)
					throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, PrintDocumentAction);
		params.put(FileNameParamName, fileName);
		params.put(MimeTypeParamName, mimeType);
		// Always present, which satisfies makeRequest's rule that an attached stream needs
		// binarysize. A value of -1 makes makeRequest switch to chunked streaming.
		params.put(BinarySizeParamName, String.valueOf(binarySize));
		params.put(UserNameParamName, username);
		params.put(PrinterIdParamName, printerId);
		// An option is sent only when its value is 0 or higher, and greyscale is sent only as
		// true, never as false. For example, copies 2 and pageFrom -1 add copies=2 and no pagefrom
		// key.
		if (printOutputOptions.getCopies() > -1)	params.put(CopiesParamName, printOutputOptions.getCopies().toString());
		if (printOutputOptions.getDuplex() > -1)	params.put(DuplexParamName, printOutputOptions.getDuplex().toString());
		if (printOutputOptions.getGreyScale())	params.put(GreyscaleParamName, "true");
		if (printOutputOptions.getPageFrom() > -1)	params.put(PageFromParamName, printOutputOptions.getPageFrom().toString());
		if (printOutputOptions.getPageTo() > -1)	params.put(PageToParamName, printOutputOptions.getPageTo().toString());
		// The only operation that passes a stream, so its body is the parameter line followed by
		// the document bytes.
		return XmlResult.resultFromXmlString(makeRequest(params, inputStream));
	}

	@Override
	public XmlResult printUrl(String url, String jobTitle, String username, String printerId)
					throws IOException, XmlResultParseException {
		return printUrl(url, jobTitle, username, printerId, new PrintOutputOptions());
	}
	
	@Override
	public XmlResult printUrl(String url, String jobTitle, String username, String printerId, PrintOutputOptions printOutputOptions)
					throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, PrintUrlAction);
		// The URL to print travels as an ordinary URL-encoded parameter; no stream is attached.
		params.put(UrlParamName, url);
		params.put(JobTitleParamName, jobTitle);
		params.put(UserNameParamName, username);
		params.put(PrinterIdParamName, printerId);
		if (printOutputOptions.getCopies() > -1)	params.put(CopiesParamName, printOutputOptions.getCopies().toString());
		if (printOutputOptions.getDuplex() > -1)	params.put(DuplexParamName, printOutputOptions.getDuplex().toString());
		if (printOutputOptions.getGreyScale())	params.put(GreyscaleParamName, "true");
		if (printOutputOptions.getPageFrom() > -1)	params.put(PageFromParamName, printOutputOptions.getPageFrom().toString());
		if (printOutputOptions.getPageTo() > -1)	params.put(PageToParamName, printOutputOptions.getPageTo().toString());
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResult printJobToPrinter(String jobId, String printerId)  throws IOException, XmlResultParseException {
		return printJobToPrinter(jobId, printerId, new PrintOutputOptions());
	}
	
	@Override
	public XmlResult printJobToPrinter(String jobId, String printerId, PrintOutputOptions printOutputOptions)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, PrintJobToPrinterAction);
		params.put(JobIdParamName, jobId);
		params.put(PrinterIdParamName, printerId);
		// Same option filtering as printDocument: values below 0 are omitted and greyscale is sent
		// only when true.
		if (printOutputOptions.getCopies() > -1)	params.put(CopiesParamName, printOutputOptions.getCopies().toString());
		if (printOutputOptions.getDuplex() > -1)	params.put(DuplexParamName, printOutputOptions.getDuplex().toString());
		if (printOutputOptions.getGreyScale())	params.put(GreyscaleParamName, "true");
		if (printOutputOptions.getPageFrom() > -1)	params.put(PageFromParamName, printOutputOptions.getPageFrom().toString());
		if (printOutputOptions.getPageTo() > -1)	params.put(PageToParamName, printOutputOptions.getPageTo().toString());
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultPrinters getAllPrinters()  throws IOException, XmlResultParseException {
		// The empty username is omitted from the body by requestParamsToString, so the request
		// carries only action=getallprinters.
		return getAllPrinters("");
	}
	
	@Override
	public XmlResultPrinters getAllPrinters(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetAllPrintersAction);
		params.put(UserNameParamName, username);		
		
		return XmlResultPrinters.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultPrinters getPrintersForMobile()  throws IOException, XmlResultParseException {
		// As with getAllPrinters, the empty username is omitted, leaving only the action.
		return getPrintersForMobile("");
	}
	
	@Override
	public XmlResultPrinters getPrintersForMobile(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetPrintersForMobileAction);
		params.put(UserNameParamName, username);
		
		return XmlResultPrinters.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultPrinter printerWithId(String printerId, PrintContext printContext)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetPrinterAction);
		params.put(PrinterIdParamName, printerId);
		// The wire value comes from contextName(), so a null printContext fails here before any
		// request is sent.
		params.put(PrintContextParamName, printContext.contextName());
		
		return XmlResultPrinter.resultFromXmlString(makeRequest(params, null));
	}
	
	@Override
	public XmlResult logoutMobileAuth(String username)  throws IOException, XmlResultParseException {
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, LogoutMobileAuthenticationAction);
		params.put(UserNameParamName, username);
		
		return XmlResult.resultFromXmlString(makeRequest(params, null));
	}

	@Override
	public XmlResultServerConfig getServerConfig()  throws IOException, XmlResultParseException{
		Map<String, String> params = new HashMap<>();
		params.put(ActionParamName, GetServerConfigAction);
		
		return XmlResultServerConfig.resultFromXmlString(makeRequest(params, null));
	}

	/**
	 * Makes a 'general' HTTP request including some optional data.
	 * @param params Map of all the parameters of this request.
	 * @param stream Optional - attached binary data which requires "binarysize" present as parameter.
	 * @return HTTP server response a string
	 * @throws IOException
	 */
	@Override
	public String makeRequest(Map<String, String> params,
			InputStream stream) throws IOException {
		// A new connection per call. Nothing is shared between requests except the stored TLS
		// objects.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Applies the accept-any TLS objects only to this connection, and only when it is https.
		if (trustAllSocketFactory != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(trustAllSocketFactory);
			((HttpsURLConnection) conn).setHostnameVerifier(trustAllHostnameVerifier);
		}
		// Only the connect phase is bounded, at 5000 ms; this method sets no read timeout.
		conn.setConnectTimeout(5000);
		conn.setDoInput(true);
		// Output is enabled because every request sends its parameters in the body, even without a
		// stream. This also makes HttpURLConnection send a POST.
		conn.setDoOutput(true);

		String version = getClientVersion();
		if (version == null || version.isEmpty()) {
			log.warn("Unable to retrieve packager implementation version!");
			version = "";
		}

		conn.addRequestProperty("ClientAppVersion", version);
		conn.addRequestProperty("X-Api-Key", apiKey);

		// binaryLength stays -1 when no stream is attached. With a stream it takes the binarysize
		// value, where -1 means the length is unknown.
		boolean binary = false;
		int binaryLength = -1;
		
		if (stream != null) {
			binary = true;
			// A stream without binarysize fails before anything is sent, so callers must add it,
			// as printDocument does.
			if (!params.containsKey(BinarySizeParamName)) throw new IOException("Binary file size is necessary as request parameter!");
			// A non-numeric binarysize makes Integer.parseInt throw NumberFormatException, which
			// is not an IOException.
			binaryLength = Integer.parseInt(params.get(BinarySizeParamName));
			log.debug("of size: " + binaryLength);
			if (binaryLength == -1) {
				//unknown binary size
				final int bufSize = 1024;
				// Chunked mode lets the body be sent without a Content-Length. It must be set
				// before getOutputStream connects, which is why it happens here rather than during
				// the write.
				conn.setChunkedStreamingMode(bufSize);
			}
		}

		// The log text is built with the password masked, then passed through LogSanitizer. The
		// body below is built again, unmasked.
		log.debug(new LogSanitizer().sanitize("request params: " + requestParamsToString(params, true)));

		//send!
		OutputStream out = conn.getOutputStream();
		// The parameter line ends in CRLF, and any binary bytes follow directly after it, so the
		// body is one text line followed by raw data.
		out.write(requestParamsToString(params, false).getBytes(Charset.forName("UTF-8")));

		if (binary) {
			log.debug("writing binary...");
			// An unknown size uses the two-argument IOUtil.copy. A known size passes binaryLength
			// to the three-argument form.
			if (binaryLength == -1) {
				IOUtil.copy(stream, out);
			} else {
				IOUtil.copy(stream, out, binaryLength);
			}
		}

		// Closing the output stream completes the request body. The response is requested only
		// after this.
		out.flush();
		out.close();

		// Blocks until the status arrives. Any status other than 200, including other 2xx codes,
		// becomes an IOException carrying the server's reason phrase.
		int responseCode = conn.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String msg = "Received error response code: " + conn.getResponseMessage();
			log.warn(msg);
			throw new IOException(msg);
		}
				
		//read response and convert to string
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine strips line terminators and the lines are appended with no separator, so a
		// multi-line reply becomes one line. For example, the lines <a> and </a> give <a></a>.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();

		return sb.toString();
	}

	/**
	 * Method to turn request parameters into a string used in HTTP request directly. Parameters are separated by "&".
	 * Key and value should be separated by "=". Of course the value will be URL-encoded. At the end the string will be terminated with "\r\n".
	 * @param params Parameters to turn into the request.
	 * @param obfuscateSecretValue Should the value of 'secret' parameters be obfuscated? Used for request logging.
	 * @return Request parameters appended with "\r\n".
	 */
	public String requestParamsToString(Map<String, String> params, boolean obfuscateSecretValue) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Iterates in HashMap key order, not insertion order, so the order of pairs in the body
		// can differ from the order the operations put them.
		for (String key : params.keySet()) {
			String value = params.get(key);
			// A null value is treated like an empty one. Empty values are left out entirely, key
			// included.
			if (value == null) value = "";
			if (!value.isEmpty()) {
				try {
					// UTF-8 form encoding: for example, a b&c becomes a+b%26c. Keys are written
					// unencoded.
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error(e.getMessage(), e);
				}
				// Masking happens after encoding and only for a non-empty password. The log then
				// shows password=<filtered> while the body keeps the encoded value.
				if (obfuscateSecretValue && key.equals(PasswordParamName)) {
					value = "<filtered>";
				}
				sb.append(String.format("%s=%s", key, value));
				// i counts every key, including skipped empty ones, and & follows an entry
				// whenever later keys remain.
				if (i + 1 < params.size()) {
					sb.append("&");
				}
			}
			i++;
		}
		// The CRLF is always appended, even when every value was empty, so such a map yields just
		// CRLF. makeRequest writes any binary data right after it.
		sb.append("\r\n");
		return sb.toString();
	}
}
