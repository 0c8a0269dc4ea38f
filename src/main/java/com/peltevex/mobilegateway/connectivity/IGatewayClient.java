/*
 * Declares the operations a mobile gateway client offers against the print server: user checks and
 * creation, job listing, deletion and printing, printer lookup, and release and server
 * configuration reads. Every operation except makeRequest and getClientVersion returns a parsed
 * result object (XmlResult or one of the XmlResult* types). Each of them may throw IOException for
 * transport failures or XmlResultParseException for a reply that cannot be parsed. In
 * GatewayClient each of these operations builds a parameter map and funnels it through
 * makeRequest, which returns the raw reply text.
 */
package com.peltevex.mobilegateway.connectivity;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface IGatewayClient {

	/**
	 * Low-level hook the other operations build on. It takes the full parameter map, action
	 * included, plus an optional body stream, and returns the server reply unparsed. In
	 * GatewayClient a non-null stream requires a binarysize entry in the map.
	 */
	public abstract String makeRequest(Map<String, String> params, InputStream data) throws IOException;

	public abstract XmlResult validateUser(String username, String password)  throws IOException, XmlResultParseException;

	public abstract XmlResult validateUsername(String username)  throws IOException, XmlResultParseException;

	public abstract XmlResult balanceForUser(String username)  throws IOException, XmlResultParseException;

	public abstract XmlResult usernameForEmail(String email)  throws IOException, XmlResultParseException;

	public abstract XmlResultJobs printJobsForUser(String username)  throws IOException, XmlResultParseException;

	public abstract XmlResultJobs printJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException;

	public abstract XmlResultJobs historyPrintJobsForUser(String username)  throws IOException, XmlResultParseException;

	public abstract XmlResultJobs historyPrintJobsForReleaseCode(String releaseCode)  throws IOException, XmlResultParseException;

	public abstract XmlResult deletePrintJob(String jobid)  throws IOException, XmlResultParseException;
	
	/**
	 * No-argument form. GatewayClient sends it with empty username, password and email, and empty
	 * values are dropped from the request body, so only the action is sent.
	 */
	public abstract XmlResultUserInfo createUser()  throws IOException, XmlResultParseException;
	
	public abstract XmlResultUserInfo createUser(String username, String password, String email)  throws IOException, XmlResultParseException;

	public abstract XmlResultReleaseConfig2 releaseConfiguration2()  throws IOException, XmlResultParseException;
	
	public abstract XmlResult authenticateMobileJob(String username)  throws IOException, XmlResultParseException;
	
	public abstract XmlResultPendingJobs pendingJobs()  throws IOException, XmlResultParseException;

	/**
	 * binarySize is sent as a parameter and also decides how the stream is written. GatewayClient
	 * treats -1 as an unknown length and switches to chunked streaming.
	 */
	public abstract XmlResult printDocument(String fileName, String mimeType, int binarySize, InputStream inputStream, String username, String printerId)  throws IOException, XmlResultParseException;
	
	/**
	 * The options overloads here and for printUrl and printJobToPrinter add only the output
	 * settings whose values pass GatewayClient's filters. The shorter forms pass a new
	 * PrintOutputOptions.
	 */
	public abstract XmlResult printDocument(String fileName, String mimeType, int binarySize, InputStream inputStream, String username, String printerId, PrintOutputOptions printOutputOptions)  throws IOException, XmlResultParseException;
	
	public abstract XmlResult printUrl(String url, String jobTitle, String username, String printerId)  throws IOException, XmlResultParseException;
	
	public abstract XmlResult printUrl(String url, String jobTitle, String username, String printerId, PrintOutputOptions printOutputOptions)  throws IOException, XmlResultParseException;

	public abstract XmlResult printJobToPrinter(String jobId, String printerId)  throws IOException, XmlResultParseException;
		
	public abstract XmlResult printJobToPrinter(String jobId, String printerId, PrintOutputOptions printOutputOptions)  throws IOException, XmlResultParseException;
	
	/**
	 * The overloads without a username send an empty one, which GatewayClient leaves out of the
	 * request body.
	 */
	public abstract XmlResultPrinters getAllPrinters()  throws IOException, XmlResultParseException;
	
	public abstract XmlResultPrinters getAllPrinters(String username)  throws IOException, XmlResultParseException;
		
	public abstract XmlResultPrinters getPrintersForMobile()  throws IOException, XmlResultParseException;
	
	public abstract XmlResultPrinters getPrintersForMobile(String username)  throws IOException, XmlResultParseException;
		
	/**
	 * printContext goes over the wire as its contextName() value.
	 */
	public abstract XmlResultPrinter printerWithId(String printerId, PrintContext printContext)  throws IOException, XmlResultParseException;
	
	public abstract XmlResult logoutMobileAuth(String username)  throws IOException, XmlResultParseException;
	
	public abstract XmlResultServerConfig getServerConfig()  throws IOException, XmlResultParseException;
	
	/**
	 * Reported to the server in the ClientAppVersion header of every request.
	 */
	public abstract String getClientVersion();
}
