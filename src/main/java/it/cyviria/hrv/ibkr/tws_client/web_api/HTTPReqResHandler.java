/*
 * Holds one HTTP exchange: the caller sets the URL, method, headers, body and timeouts, calls
 * exec() once, then reads the response code, the response body and any captured exception. exec()
 * never throws for network or protocol failures; instead it stores a negative responseCode and the
 * exception. The static helpers build JSON header maps, TLS socket factories and a hostname
 * verifier. The socket factory and hostname verifier are passed to the constructors and applied
 * only to HTTPS connections. Logging flags control whether headers and bodies are written at debug
 * level.
 */
package it.cyviria.hrv.ibkr.tws_client.web_api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPReqResHandler {

	protected Logger logger = null;
	
	/**
	 * Milliseconds; a negative value leaves the connection's default timeout in place.
	 */
	protected int connectionTimeout=-1;
	protected int readTimeout=-1;
	
	protected String httpUrl;
	protected String httpMethod;
	/**
	 * Header name to value; each entry becomes one request property, in the map's iteration order.
	 */
	protected Map<String,String> hrs;
	protected byte[] reqBody;

	/**
	 * After exec(), this is the HTTP status or a negative failure code. -2 means the connection
	 * was refused. -3 is a timeout before a POST body was fully written, which covers every
	 * non-POST request. -5 is a timeout after the POST body was sent. -1 is any other exception.
	 */
	protected int responseCode;
	/**
	 * Stays null when no stream is read, for example on a 3xx status or when exec() fails before
	 * the response.
	 */
	protected byte[] resBody;
	/**
	 * The exception caught by exec(); remains null on success.
	 */
	protected Exception ex;
	
	/**
	 * When true, a POST body is sent in fixed-length streaming mode, so Content-Length equals
	 * reqBody.length.
	 */
	protected boolean doSetContentLength = true;
	
	/**
	 * Set at the very start of exec(), so a second call throws even if the first one failed;
	 * setConsumed(false) allows another call, but the previous response fields are not cleared.
	 */
	private boolean consumed = false;
	private boolean logRawRequest = false;
	private boolean logRawResponse = false;
	private boolean logHeaders = false;

	/**
	 * A null socket factory or hostname verifier leaves the connection's own defaults in place.
	 */
	private SSLSocketFactory socketFactory;
	private HostnameVerifier hostnameVerifier;

	public HTTPReqResHandler() {
		this(LoggerFactory.getLogger(HTTPReqResHandler.class), null, null);
	}

	public HTTPReqResHandler(Logger logger) {
		this(logger, null);
	}

	public HTTPReqResHandler(Logger logger, SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier) {
		if (logger == null) throw new IllegalArgumentException("Logger null");
		this.logger = logger;
		this.socketFactory = socketFactory;
		this.hostnameVerifier = hostnameVerifier;
	}

	public HTTPReqResHandler(Logger logger, SSLSocketFactory socketFactory) {
		this(logger, socketFactory, null);
	}

	public void exec() {
		if (consumed) throw new IllegalStateException("HttpReqRes already consumed");
		// Marked before any work, so a request that fails still counts as consumed.
		consumed = true;
		String logPrefix="exec:";
		logger.debug(logPrefix+httpMethod+" "+httpUrl);
		// Becomes true only once a POST body is fully written; the timeout handler uses it to
		// choose between -5 and -3.
		boolean reqDone=false;
		try {
			URL obj = new URL(httpUrl);
			HttpURLConnection con = (HttpURLConnection)obj.openConnection();
			con.setDefaultUseCaches(false);
			con.setUseCaches(false);
			// -1 means not set: keep the connection's default timeouts
			if (connectionTimeout >= 0) con.setConnectTimeout(connectionTimeout);
			if (readTimeout >= 0) con.setReadTimeout(readTimeout);
			con.setRequestMethod(httpMethod);

			// TLS settings are applied only when the URL yields an HTTPS connection; they are
			// ignored for plain HTTP.
			if ((con instanceof HttpsURLConnection)) {
				if (socketFactory != null) {
					((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
				}
				if (hostnameVerifier != null) {
					((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
				}				
			}
			
			if (hrs != null) {
				Set<Map.Entry<String,String>> hrSet = hrs.entrySet();
				Iterator<Map.Entry<String,String>> it = hrSet.iterator();
				while (it.hasNext()) {
					Map.Entry<String,String> en= it.next();
					con.setRequestProperty(en.getKey(), en.getValue());
				}
			}
			// Only a POST with a non-empty body writes a body; for any other method, such as PUT,
			// reqBody is not sent.
			if ("POST".equals(httpMethod) && reqBody != null && reqBody.length > 0) {
				logger.debug(logPrefix+"writing "+reqBody.length+" bytes");
				// For best performance, you should call either setFixedLengthStreamingMode(int) when the body length is known in advance, or setChunkedStreamingMode(int) when it is not. 
				if (doSetContentLength) con.setFixedLengthStreamingMode(reqBody.length);
				con.setDoOutput(true);
				if (logHeaders) {
					StringBuilder sb = new StringBuilder(1024);
					sb.append(logPrefix).append(" >>> [headers]\r\n"); 
					appendHeaders(sb, con.getRequestProperties());
					logger.debug(sb.toString());
				}
				if (logRawRequest) try {logger.debug(logPrefix+" >>> [body]\r\n"+new String(reqBody,"utf-8"));}catch(Exception ex) {};
				// Obtaining the output stream opens the connection; the finally block closes it
				// even if the write fails.
				OutputStream os = con.getOutputStream();
				try {
					os.write(reqBody);
					os.flush();
				} finally {
					os.close();
				}
				reqDone=true;
			} else {
				if (logHeaders) {
					StringBuilder sb = new StringBuilder(1024);
					sb.append(logPrefix).append(" >>> [headers]\r\n"); 
					appendHeaders(sb, con.getRequestProperties());
					logger.debug(sb.toString());
				}				
			}

			// For requests without a body, this call is what actually sends the request and waits
			// for the status.
			responseCode = con.getResponseCode();
			logger.debug(logPrefix+"responseCode="+responseCode);
			logger.debug(logPrefix+"contentLenght="+con.getContentLength());
			InputStream is = null;
			// Status below 300 reads the normal input stream. 300 to 399 reads nothing. 400 and
			// above reads the error stream, which can be null, and then resBody stays null.
			if (responseCode >= 300) {
				if (responseCode >= 400) {
					is = con.getErrorStream();
				}
			} else {
				is = con.getInputStream();
			}
			int totRead = 0;
			if (is != null) {
				byte[] inBuffer = new byte[8192];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(16384);
				int read=-1;
				try {
					// Copies until end of stream; for example 20000 bytes arrive as reads of at
					// most 8192 each, such as 8192, 8192 and 3616, giving totRead 20000.
					while ( (read=is.read(inBuffer)) > -1 ) {
						bos.write(inBuffer, 0, read);
						totRead += read;
					}
				} finally {
					is.close();
				}
				resBody = bos.toByteArray();
				bos.close();
			}
			logger.debug(logPrefix+"read "+totRead+" bytes");
			if (logHeaders) {
				StringBuilder sb = new StringBuilder(1024);
				sb.append(logPrefix).append(" <<< [headers]\r\n"); 
				appendHeaders(sb, con.getHeaderFields());
				logger.debug(sb.toString());
			}
			// Error responses (status 300 or above) always have their body logged; successful ones
			// only when logRawResponse is set.
			if (resBody != null && resBody.length > 0 && (responseCode >= 300 || logRawResponse)) {			
				try {
					logger.debug(logPrefix+"<<< [body]\r\n"+new String(resBody,"utf-8"));
				} catch (Exception ex) {};
			}
		} catch (ConnectException ce) {
			responseCode = -2;
			ex=ce;
			logger.error(logPrefix+"ConnectException:"+ce.getMessage()+", rc:"+responseCode);
		} catch (SocketTimeoutException te) {
			responseCode = reqDone ? -5 : -3;
			ex=te;
			logger.error(logPrefix+"SocketTimeoutException:"+te.getMessage()+", rc:"+responseCode);
		} catch (Exception e) {
			responseCode = -1;
			ex=e;
			logger.error(logPrefix+"Exception: "+e.getClass().getName()+", msg="+e.getMessage()+"; rc:"+responseCode);
		}
	}
	
	/**
	 * Writes one line per header as "Key:v1,v2" followed by CRLF, for example Accept with values a
	 * and b becomes "Accept:a,b". A null key, such as the status line in a response header map, is
	 * written without "Key:". A null builder is replaced by a new one, and a null map adds
	 * nothing.
	 */
	public static StringBuilder appendHeaders(StringBuilder sb, Map<String,List<String>> headerFields) {
		if (sb==null) sb = new StringBuilder(1024);
		if (headerFields != null) {
			Iterator<Map.Entry<String, List<String>>> hrIt = headerFields.entrySet().iterator();
			while (hrIt.hasNext()) {
				Map.Entry<String,List<String>> entry = hrIt.next();
				List<String> vl = entry.getValue();
				String k = entry.getKey();
				if (k != null) sb.append(k).append(":");
				if (vl != null) {
					for (int i=0,sz=vl.size(); i < sz; i++) {
						if (i>0) sb.append(",");
						sb.append(vl.get(i));
					}
				}
				sb.append("\r\n");
			}
		}
		return sb;
	}

	/**
	 * A LinkedHashMap keeps the headers in insertion order; Authorization is added only for a
	 * non-empty token, so token "abc" gives "Bearer abc".
	 */
	public static Map<String,String> defaultJsonHeaders(String bearerToken) {
		Map<String,String> hrs = new LinkedHashMap<String, String>();
		hrs.put("Content-Type", "application/json");
		hrs.put("Accept", "application/json");
		hrs.put("Accept-Charset", "utf-8");
		if (bearerToken != null && bearerToken.length()>0) {
			hrs.put("Authorization", "Bearer "+bearerToken);
		}
		return hrs;
	}

	/**
	 * Create a socket factory using the platform default trust managers
	 */
	public static SSLSocketFactory defaultTrustSocketFactory() throws Exception {
		// null trust managers: the platform default trust store validates certificate chains
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		return sc.getSocketFactory();
	}

	/**
	 * Create a socket factory from the given client key store and trust store
	 */
	public static SSLSocketFactory sslSocketFactory(KeyStore clientKeyStore, String clientKeyPwd, KeyStore clientTrustStore) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// At least one store is required. Key managers are built only when both the key store and
		// the password are given. A null trust store leaves trust to the platform default.
		if (clientKeyStore == null && clientTrustStore == null) throw new IllegalArgumentException("keystore and truststore null");
		KeyManager[] km = null;
		if (clientKeyStore != null && clientKeyPwd != null) {
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); 
			keyFactory.init(clientKeyStore, clientKeyPwd.toCharArray());
			km = keyFactory.getKeyManagers();
		}
		TrustManager[] tm = null;
		if (clientTrustStore != null) {
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(clientTrustStore);
			tm = trustFactory.getTrustManagers();
		}

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(km, tm, new SecureRandom());
		return sc.getSocketFactory();
	}

	/**
	 * Create a socket factory from the given client key store, using the platform default trust managers
	 */
	public static SSLSocketFactory sslSocketFactoryDefaultTrust(KeyStore clientKeyStore, String clientKeyPwd) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// The key store is required here, so the password check below decides alone whether key
		// managers are built.
		if (clientKeyStore == null) throw new IllegalArgumentException("keystore null");
		KeyManager[] km = null;
		if (clientKeyStore != null && clientKeyPwd != null) {
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); 
			keyFactory.init(clientKeyStore, clientKeyPwd.toCharArray());
			km = keyFactory.getKeyManagers();
		}
		// null trust managers: the platform default trust store validates certificate chains
		TrustManager[] tm = null;
		System.out.println("sslSocketFactoryDefaultTrust():");

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(km, tm, new SecureRandom());
		return sc.getSocketFactory();
	}

	/**
	 * Return the platform default hostname verifier
	 */
	public static HostnameVerifier defaultHostnameVerifier() {
		// Passing this value to a constructor gives the same hostname checking as leaving the
		// verifier null.
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	public void setConnectionTimeout(int value) {
		connectionTimeout=value;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setReadTimeout(int value) {
		readTimeout=value;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setHttpUrl(String value) {
		httpUrl=value;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpMethod(String value) {
		httpMethod=value;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHrs(Map<String,String> value) {
		hrs=value;
	}

	public Map<String,String> getHrs() {
		return hrs;
	}

	public void setResponseCode(int value) {
		responseCode=value;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setEx(Exception value) {
		ex=value;
	}

	public Exception getEx() {
		return ex;
	}

	public boolean isDoSetContentLength() {
		return doSetContentLength;
	}

	public void setDoSetContentLength(boolean doSetContentLength) {
		this.doSetContentLength = doSetContentLength;
	}

	public boolean isConsumed() {
		return consumed;
	}

	/**
	 * Resetting to false lets exec() run again on the same instance.
	 */
	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public byte[] getReqBody() {
		return reqBody;
	}

	public void setReqBody(byte[] reqBody) {
		this.reqBody = reqBody;
	}
	
	/**
	 * Encodes as UTF-8; a null string gives a null body, and then no body is written by exec().
	 */
	public void setReqBody(String s) throws UnsupportedEncodingException {
		setReqBody(s,"utf-8");
	}
	
	public void setReqBody(String s, String charset) throws UnsupportedEncodingException {
		setReqBody(s==null ? null : s.getBytes(charset));
	}
	public byte[] getResBody() {
		return resBody;
	}
	
	public String getResString() throws UnsupportedEncodingException {
		return getResBody("utf-8");
	}

	/**
	 * Returns null when no response body was read, for example after a 3xx status or a failed
	 * exchange.
	 */
	public String getResBody(String charset) throws UnsupportedEncodingException {
		return resBody==null ? null : new String(resBody, charset);
	}

	public void setResBody(byte[] resBody) {
		this.resBody = resBody;
	}

	public boolean isLogRawResponse() {
		return logRawResponse;
	}

	public void setLogRawResponse(boolean logRawResponse) {
		this.logRawResponse = logRawResponse;
	}

	public boolean isLogHeaders() {
		return logHeaders;
	}

	public void setLogHeaders(boolean logHeaders) {
		this.logHeaders = logHeaders;
	}
}
