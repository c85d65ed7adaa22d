/*
 * Calls an HTTP web service and stores what it sends and gets back in a database table. It makes
 * one call, or one call per row of a loop query, and each call writes its request, response body
 * and status code to the target table. execute checks the action's target and web service source,
 * opens the target connection, and then either runs or only validates. To run, initWebservice
 * reads the connection settings, fills the shared header and request-parameter maps, builds the
 * HttpClient and may fetch a token. Then loopOverQuery substitutes row values, calls
 * callWebservice, which calls runRequest, and inserts the result. initWebservice must run before
 * any request, because runRequest uses the client field that it builds. The timing fields are
 * advanced from the shared startTime mark and reported as statistics at the end of execute.
 */
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.exception.DatasqillException;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * <p>
 * Title: SQTS
 * </p>
 * <p>
 * Description: WebService client module for SQTS
 * </p>
 * 
 */
public class DsModWebServiceClient implements datasqillProgram {

	private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");
	/**
	 * Names of the option groups read from the connection info: HTTP headers, query parameters
	 * added to GET URLs, and JVM system properties.
	 */
	private static final String HEADERLIST = "headerlist";
	private static final String REQUESTPARAMLIST = "requestparamlist";
	private static final String SYSPROPS = "sysprops";
	/**
	 * Canonical spellings of the JSSE key store and trust store properties;
	 * normalizeSystemPropertyKey maps keys from the connection options onto these.
	 */
	private static final String JAVA_SSL_KEYSTORE = "javax.net.ssl.keyStore";
	private static final String JAVA_SSL_KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
	private static final String JAVA_SSL_KEYSTORE_TYPE = "javax.net.ssl.keyStoreType";
	private static final String JAVA_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
	private static final String JAVA_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
	private static final String JAVA_SSL_TRUSTSTORE_TYPE = "javax.net.ssl.trustStoreType";

	// HTTP Client
	private HttpClient client;

	// Statistics
	private long startTime;
	/**
	 * Nanosecond counters. Each phase adds the time since startTime and then resets startTime, so
	 * consecutive phases split the elapsed time between them. callWebservice adds to javaMemory,
	 * and runRequest adds the HTTP send time to deleteDuration. execute does not reset these
	 * counters, so they keep adding up if the same instance runs again.
	 */
	private long readTime = 0;
	private long writeTime = 0;
	private long convertTime = 0;
	private long deleteTime = 0;
	/**
	 * rowsIns is reset at the start of each loop and sums the update counts of the inserts;
	 * rowsDel holds the count returned by dbDelete.
	 */
	private long rowsIns = 0;
	private long rowsDel = 0;
	private long javaMemory = 0;
	private long deleteDuration = 0;
	/**
	 * execute resets this to zero. It becomes 1 for a single call without a loop query, or counts
	 * the loop rows, and is published as the "iteration" variable for the triggers.
	 */
	private long iterations = 0;
	private List<TriggerStatement> trigStmt;
	private FmVariableManager variableManager;
	/**
	 * Collects the statistics added by the trigger runs and by execute; the list is attached to
	 * the answer only if it is not empty.
	 */
	private List<datasqillStatistic> statList = new ArrayList<>();

	// connection options
	private Map<String, String> headersFromConnection = new HashMap<>();
	/**
	 * Filled by initWebservice. The headers are copied into every callWebservice request, while
	 * the request parameters are appended to the query string only for GET.
	 */
	private Map<String, String> requestParamsFromConnection = new HashMap<>();

	/**
	 * Reads the connection "SQTS_DB_<databaseID>" and returns null when its URL is "dummy", in
	 * which case nothing else is set up. The method falls back from serviceMethod to the "method"
	 * parameter, then to the user, then to POST. The encoding falls back from the "encoding"
	 * parameter to the schema, then to UTF-8, and the media type defaults to text/xml. As side
	 * effects it fills the two connection maps, sets system properties, builds the client and, if
	 * an AuthenticationUrl is set, fetches a bearer token.
	 */
	protected WebServiceData initWebservice(long databaseID, String serviceName, String soapAction, String serviceMethod)
			throws DatasqillException {
		ConnectionInfo ci;
		try {
			ConnectionReader cr = ConnectionReader.getInstance();
			// For example, databaseID 42 reads the connection named "SQTS_DB_42". A failure to
			// read it is rethrown as a DatasqillException.
			ci = cr.readConnectionInfo("SQTS_DB_" + databaseID);
		} catch (SQLException e) {
			throw (new DatasqillException(e));
		}

		String url = ci.getUrl();
		// check for MOCK
		if ("dummy".equalsIgnoreCase(url)) {
			return null;
		}

		String method = serviceMethod;
		if (method == null || method.isEmpty()) {
			method = ci.getParam("method");
		}
		if (method == null || method.isEmpty()) {
			method = ci.getUser();
		}
		if (method == null || method.isEmpty()) {
			method = "POST";
		}

		String encoding = ci.getParam("encoding");
		if (encoding == null || encoding.isEmpty()) {
			encoding = ci.getSchema();
		}
		if (encoding == null || encoding.isEmpty()) {
			encoding = "UTF-8";
		}

		// The password is put after "Basic " exactly as stored; this method does not encode it.
		String basicUserPassword = ci.getPassword();
		String mediatype = ci.getParam("media_type");
		if (mediatype == null || mediatype.isEmpty()) {
			mediatype = "text/xml";
		}

		String httpsProxyHost = ci.getParam("https.proxyHost");
		String httpsProxyPort = ci.getParam("https.proxyPort");
		String delay = ci.getParam("loopDelay");

		// A loopDelay that cannot be parsed is only logged and stays null, which means no delay
		// between calls.
		Integer loopDelay = null;
		if (delay != null && delay.trim().length() != 0) {
			try {
				loopDelay = Integer.parseInt(delay);
			} catch (NumberFormatException e) {
				LOGGER.log(Level.FINER, e.getMessage(), e);
			}
		}

		LOGGER.finest("loopDelay=" + loopDelay);

		// store extended parameters as headers, request params and system properties
		Set<String> keySet = ci.getOptionKeys(HEADERLIST); // headerlist

		// Each headerlist entry becomes a default header. callWebservice applies its own headers
		// afterwards, so a later header with exactly the same key replaces this one.
		for (String key : keySet) {
			headersFromConnection.put(key, ci.getOptionValue(HEADERLIST, key));
		}

		keySet = ci.getOptionKeys(REQUESTPARAMLIST); // requestparamlist

		for (String key : keySet) {
			requestParamsFromConnection.put(key, ci.getOptionValue(REQUESTPARAMLIST, key));
		}

		keySet = ci.getOptionKeys(SYSPROPS); // sysprops

		// These properties apply to the whole JVM and stay set after this module returns. Entries
		// whose value is null are skipped.
		for (String key : keySet) {
			String value = ci.getOptionValue(SYSPROPS, key);
			if (value != null) {
				String normalizedKey = normalizeSystemPropertyKey(key);
				System.setProperty(normalizedKey, value);
				LOGGER.finer("Set system property from keyfile: " + normalizedKey);
			} else {
				LOGGER.finer("Ignore empty system property from keyfile: " + key);
			}
		}

		// Append the service name to the URL if one is given
		if (serviceName != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			if (serviceName.startsWith("/")) {
				serviceName = serviceName.substring(1);
			}
			url += serviceName;
		}

		// The client uses HTTP/1.1 and follows redirects under the NORMAL policy.
		HttpClient.Builder cb = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NORMAL);
		// A proxy is used only when both the host and the port are set. A port that is not numeric
		// throws NumberFormatException out of this method.
		if (httpsProxyHost != null && httpsProxyPort != null) {
			cb.proxy(ProxySelector.of(new InetSocketAddress(httpsProxyHost, Integer.parseInt(httpsProxyPort))));
		}
		// The client must exist before getAccessToken below, because the token request also goes
		// through runRequest.
		client = cb.build();

		// Authentication
		String authenticationUrl = ci.getParam("AuthenticationUrl");
		String authenticationMethod = ci.getParam("AuthenticationMethod");
		String authenticationRequest = ci.getParam("AuthenticationRequest");
		String authenticationRequestContentType = ci.getParam("AuthenticationRequestContentType");
		String authenticationTokenPattern = ci.getParam("AuthenticationTokenPattern");
		String token = null;

		// Token authentication needs a method and a token pattern. A request body is also
		// required, but only when the method is exactly "POST".
		if (!(authenticationUrl == null || authenticationUrl.isEmpty())) {
			// check the required authentication settings
			if (authenticationMethod == null || authenticationMethod.isEmpty()) {
				throw new DatasqillException("Missing method (POST / GET) for authentification");
			}
			if ("POST".equals(authenticationMethod)
					&& (authenticationRequest == null || authenticationRequest.isEmpty())) {
				throw new DatasqillException("Missing authentification request");
			}
			if (authenticationTokenPattern == null || authenticationTokenPattern.isEmpty()) {
				throw new DatasqillException("Missing authentification token pattern");
			}

			// The token is fetched once here and reused in the Authorization header of every call
			// in the loop.
			token = getAccessToken(authenticationUrl, authenticationMethod, authenticationRequest,
					authenticationRequestContentType, authenticationTokenPattern, basicUserPassword, encoding);
		}

		return (new WebServiceData(url, method, mediatype, encoding, basicUserPassword, soapAction, token, loopDelay));
	}

	/**
	 * Compares the key with the six SSL property names ignoring case and returns the canonical
	 * spelling. For example, "JAVAX.NET.SSL.TRUSTSTORE" becomes "javax.net.ssl.trustStore". Any
	 * other key is returned unchanged, and null gives null.
	 */
	private String normalizeSystemPropertyKey(String key) {
		if (key == null) {
			return null;
		}
		if (JAVA_SSL_KEYSTORE.equalsIgnoreCase(key)) {
			return JAVA_SSL_KEYSTORE;
		}
		if (JAVA_SSL_KEYSTORE_PASSWORD.equalsIgnoreCase(key)) {
			return JAVA_SSL_KEYSTORE_PASSWORD;
		}
		if (JAVA_SSL_KEYSTORE_TYPE.equalsIgnoreCase(key)) {
			return JAVA_SSL_KEYSTORE_TYPE;
		}
		if (JAVA_SSL_TRUSTSTORE.equalsIgnoreCase(key)) {
			return JAVA_SSL_TRUSTSTORE;
		}
		if (JAVA_SSL_TRUSTSTORE_PASSWORD.equalsIgnoreCase(key)) {
			return JAVA_SSL_TRUSTSTORE_PASSWORD;
		}
		if (JAVA_SSL_TRUSTSTORE_TYPE.equalsIgnoreCase(key)) {
			return JAVA_SSL_TRUSTSTORE_TYPE;
		}
		return key;
	}

	/**
	 * Holds the status, the headers and the raw body of one response. A null body is stored as an
	 * empty array, so bodyBytes and bodyAsString never work on null.
	 */
	static class WebServiceResponse {
		private final int statusCode;
		private final HttpHeaders headers;
		private final byte[] bodyBytes;

		WebServiceResponse(int statusCode, HttpHeaders headers, byte[] bodyBytes) {
			this.statusCode = statusCode;
			this.headers = headers;
			this.bodyBytes = bodyBytes == null ? new byte[0] : bodyBytes;
		}

		int statusCode() {
			return statusCode;
		}

		HttpHeaders headers() {
			return headers;
		}

		byte[] bodyBytes() {
			return bodyBytes;
		}

		/**
		 * Decompresses the body when the Content-Encoding header mentions gzip, then decodes it
		 * with the charset from Content-Type. A body that is not valid gzip makes GZIPInputStream
		 * throw IOException. Each call decompresses and decodes again.
		 */
		String bodyAsString() throws IOException {
			byte[] decodedBytes = bodyBytes;
			if (isGzipEncoded()) {
				try (ByteArrayInputStream bais = new ByteArrayInputStream(bodyBytes);
						GZIPInputStream gis = new GZIPInputStream(bais);
						ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					gis.transferTo(baos);
					decodedBytes = baos.toByteArray();
				}
			}
			return new String(decodedBytes, resolveCharset());
		}

		private boolean isGzipEncoded() {
			// A missing header gives "", which is not gzip. The test uses contains, so any value
			// containing "gzip" counts.
			String contentEncoding = headers.firstValue("Content-Encoding").orElse("");
			return contentEncoding.toLowerCase(Locale.ROOT).contains("gzip");
		}

		/**
		 * Splits Content-Type on ";" and uses the first charset parameter it finds. With no such
		 * parameter, or no Content-Type header at all, the result is UTF-8.
		 */
		private Charset resolveCharset() {
			String contentType = headers.firstValue("Content-Type").orElse("");
			String[] tokens = contentType.split(";");
			for (String token : tokens) {
				String trimmed = token.trim().toLowerCase(Locale.ROOT);
				if (trimmed.startsWith("charset=")) {
					// The name is matched case-insensitively, but its value is taken from the
					// untrimmed original token. For example, "text/xml; Charset=ISO-8859-1" gives
					// ISO-8859-1. Quotes around the name are ignored; names that cannot be resolved
					// fall back to UTF-8.
					String charsetName = token.substring(token.indexOf('=') + 1).replace("\"", "").trim();
					try {
						return Charset.forName(charsetName);
					} catch (Exception e) {
						LOGGER.log(Level.FINER, e.getMessage(), e);
						return StandardCharsets.UTF_8;
					}
				}
			}
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * Sends the request synchronously and returns the status, headers and body for any status
	 * code. A status of 300 or more is only logged here, and callers decide what to do with it.
	 * IOException and InterruptedException are wrapped in DatasqillException.
	 */
	protected WebServiceResponse runRequest(String url, String request, String method, Map<String, String> headers,
			String encoding) throws DatasqillException {

		try {
			HttpRequest httpRequest = buildHttpRequest(url, request, method, headers, encoding,
					requestParamsFromConnection);

			LOGGER.fine("Before Request");
			HttpResponse<byte[]> response = client.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
			LOGGER.fine("After Request");

			// The time since the last mark, which covers building and sending the request, is
			// added to deleteDuration and is later reported as "delete_duration".
			deleteDuration += System.nanoTime() - startTime;
			startTime = System.nanoTime();

			if (response.statusCode() >= 300) {// debug outputs in case of error
				LOGGER.fine("Response Error path httpCode=" + response.statusCode());
				LOGGER.fine("Response Error path getHeaderFields=" + response.headers());
			}

			return new WebServiceResponse(response.statusCode(), response.headers(), response.body());

		} catch (IOException | InterruptedException e) {
			throw new DatasqillException(e);
		}
	}

	protected HttpRequest buildHttpRequest(String url, String request, String method, Map<String, String> headers,
			String encoding, Map<String, String> requestParameters) throws DatasqillException {
		try {
			String query = null;
			URI uri;

			if (request == null) {
				request = "";
			}

			uri = new URI(url);
			LOGGER.finest("Url: " + url);
			query = uri.getQuery();

			if ("GET".equals(method)) { // Parameter for GET in uri
				LOGGER.finest("Query found: " + query);

				StringBuilder queryBuilder = new StringBuilder();
				for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
					if (queryBuilder.length() > 0) {
						queryBuilder.append("&");
					}
					queryBuilder.append(entry.getKey());
					queryBuilder.append("=");
					queryBuilder.append(entry.getValue());
				}

				// If the URL has no query and there are no parameters, query stays null and the
				// rebuilt URI has no "?".
				if (query != null) {
					if (queryBuilder.length() > 0) {
						queryBuilder.insert(0, "&");
					}
					queryBuilder.insert(0, query);
				}

				if (queryBuilder.length() > 0) {
					query = queryBuilder.toString();
				}
			}

			// For GET, the merged query is used. Other methods keep the URL's own query. The
			// multi-argument URI constructor quotes characters that are not legal in a URI.
			uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());

			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.header("User-Agent", "SQTS Web Service Client 2.0").uri(uri);

			// Headers are added, not replaced. HttpRequest.Builder throws IllegalArgumentException
			// for restricted names such as Host or Content-Length, and that exception ends up
			// wrapped in the catch below.
			for (String key : headers.keySet()) {
				requestBuilder.header(key, headers.get(key));
			}

			LOGGER.fine("Method - " + method);
			// The method names are compared case-sensitively, so "post" is rejected. GET and
			// DELETE send no body, so the request text is ignored for them.
			if ("GET".equals(method)) { // Parameter for GET in uri
				requestBuilder.GET();
			} else if ("POST".equals(method)) {
				// The body is encoded with the configured encoding. A charset name that cannot be
				// resolved throws and is wrapped.
				requestBuilder.POST(HttpRequest.BodyPublishers.ofString(request, Charset.forName(encoding)));

			} else if ("PUT".equals(method)) {
				requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(request, Charset.forName(encoding)));

			} else if ("PATCH".equals(method)) {
				requestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(request, Charset.forName(encoding)));

			} else if ("DELETE".equals(method)) {
				requestBuilder.DELETE();

			} else {
				throw new DatasqillException("Method " + method + " not supported by Web Service Client module");
			}

			return requestBuilder.build();

		} catch (Exception e) {
			throw new DatasqillException(e);
		}
	}

	/**
	 * Uses the method and SOAP action stored in webServiceData, without loop substitution.
	 */
	protected WebServiceResponse callWebservice(String url, WebServiceData webServiceData, String request,
			String requestProperty) throws DatasqillException {
		return callWebservice(url, webServiceData, request, requestProperty, webServiceData.getMethod(),
				webServiceData.getSoapAction());
	}

	/**
	 * Builds the headers in this order: the connection headers, media_type, Authorization,
	 * SOAPAction, the fields of requestProperty, and then accept or Content-Type. Later puts
	 * replace earlier ones with exactly the same key. For example, an "Authorization" field in
	 * requestProperty replaces the bearer header. The keys are case-sensitive, so "content-type"
	 * and "Content-Type" would both be sent.
	 */
	protected WebServiceResponse callWebservice(String url, WebServiceData webServiceData, String request,
			String requestProperty, String method, String soapAction) throws DatasqillException {
		try {

			// The time since the previous mark is counted as javaMemory and reported as
			// "java_memory".
			javaMemory += System.nanoTime() - startTime;
			startTime = System.nanoTime();

			// Prepare header values
			Map<String, String> headers = new HashMap<>(headersFromConnection);

			if (LOGGER.isLoggable(Level.FINER)) {
				for (String headerKey : headers.keySet()) {
					LOGGER.finer("Header - " + headerKey + ": " + "*****");
				}
			}

			String mediatype = webServiceData.getMediatype();
			String encoding = webServiceData.getEncoding();
			String token = webServiceData.getToken();
			String basicUserPassword = webServiceData.getBasicUserPassword();

			headers.put("media_type", mediatype);
			LOGGER.finer("Header - media_type" + ": " + mediatype);

			// A bearer token takes precedence, and Basic is used only when there is no token.
			if (token != null) {
				headers.put("Authorization", "Bearer " + token);
				LOGGER.finer("Header - Authorization" + ": Bearer " + "******");

			} else if (basicUserPassword != null && basicUserPassword.length() != 0) {
				headers.put("Authorization", "Basic " + basicUserPassword);
				LOGGER.finer("Header - Authorization" + ": Basic " + "******");
			}
			if (soapAction == null || soapAction.length() == 0) {
				// nothing to do
			} else {
				headers.put("SOAPAction", soapAction);
				LOGGER.finer("Header - SOAPAction" + ": " + soapAction);
			}

			// requestProperty must be a JSON object, and each top-level field becomes a header.
			// asText gives "" for nested objects or arrays, and a top-level array has no field
			// names. Invalid JSON throws JsonProcessingException, which is wrapped.
			if (requestProperty != null && !requestProperty.isEmpty()) {

				ObjectMapper objectMapper = new ObjectMapper();
				JsonNode jsonNode = objectMapper.readTree(requestProperty);
				Iterator<String> fieldNamesIterator = jsonNode.fieldNames();

				while (fieldNamesIterator.hasNext()) {
					String fieldName = fieldNamesIterator.next();
					JsonNode fieldValue = jsonNode.get(fieldName);
					headers.put(fieldName, fieldValue.asText());
					LOGGER.finer("Header - " + fieldName + ": " + fieldValue.asText());
				}
			}

			// GET sends an accept header with the media type. Every other method, DELETE included,
			// sends Content-Type with the charset, such as "application/json;charset=UTF-8".
			if ("GET".equals(method)) {
				headers.put("accept", mediatype);
				LOGGER.finer("Header - accept" + ": " + mediatype);
			} else {
				headers.put("Content-Type", mediatype + ";charset=" + encoding);
				LOGGER.finer("Header - Content-Type" + ": " + mediatype + ";charset=" + encoding);
			}

			return runRequest(url, request, method, headers, encoding);

		} catch (JsonProcessingException e) {
			throw new DatasqillException(e);
		}
	}

	/**
	 * Sends the authentication request with only Content-Type and Basic headers, without the
	 * connection headers. For GET, runRequest still appends the connection's request parameters. A
	 * status of 300 or more throws with the decoded body in the message.
	 */
	protected String getAccessToken(String authenticationUrl, String authenticationMethod, String authenticationRequest,
			String authenticationRequestContentType, String authenticationTokenPattern, String basicUserPassword,
			String encoding) throws DatasqillException {
		Map<String, String> headers = new HashMap<>();

		LOGGER.fine("Header - authenticationUrl=" + authenticationUrl);
		LOGGER.fine("Header - authenticationMethod=" + authenticationMethod);
		LOGGER.fine("Header - authenticationRequest=" + "******");
		LOGGER.fine("Header - Content-Type=" + authenticationRequestContentType);

		if (authenticationRequestContentType != null && !authenticationRequestContentType.isEmpty()) {
			headers.put("Content-Type", authenticationRequestContentType);
		}

		if (basicUserPassword != null && basicUserPassword.length() != 0) {
			headers.put("Authorization", "Basic " + basicUserPassword);
			LOGGER.finer("Header - Authorization" + ": Basic " + "******");
		}

		WebServiceResponse response = runRequest(authenticationUrl, authenticationRequest, authenticationMethod,
				headers, encoding);
		if (response.statusCode() >= 300) {
			String body = "";
			try {
				body = response.bodyAsString();
			} catch (IOException e) {
				// Ignore: treat as empty body
				LOGGER.log(Level.FINER, e.getMessage(), e);
			}
			throw new DatasqillException(
					"Cannot aquire a token: Error code=" + response.statusCode() + ", Message=" + body);
		}

		try {
			// The token is the whole body with every match of the pattern replaced by group 1, so
			// the pattern must cover the entire body and contain a capture group. For example, the
			// body {"access_token":"abc","x":1} with the pattern .*"access_token":"([^"]*)".*
			// gives abc. If nothing matches, the whole body is returned. "." does not match line
			// breaks unless the pattern starts with (?s).
			return response.bodyAsString().replaceAll(authenticationTokenPattern, "$1");
		} catch (IOException e) {
			throw new DatasqillException(e);
		}
	}

	/**
	 * Replaces pPattern only in the parts of pString that are not enclosed in
	 * pDelimiter.
	 */
	protected String replaceString(final String pString, final String pPattern, final String pReplaceWith,
			final String pDelimiter) {
		// Splits on the delimiter: even-indexed pieces lie outside delimiters and get the
		// replacement, and odd-indexed pieces are wrapped in the delimiter again. For example,
		// "a-'a'-a" with delimiter "'" and pattern "a" becomes "b-'a'-b".
		StringBuilder lString = new StringBuilder();
		// An empty pDelimiter makes this divide by zero. The delimiter is taken literally, and
		// trailing empty sections are kept.
		int countDelimiters = ((pString.length() - pString.replace(pDelimiter, "").length()) / pDelimiter.length());
		String[] split = pString.split(Pattern.quote(pDelimiter), -1);

		for (int i = 0; i < split.length; i++) {
			if (i % 2 == 0) {
				split[i] = split[i].replace(pPattern, pReplaceWith);
			} else {
				split[i] = (pDelimiter + split[i] + pDelimiter);
			}
		}
		for (String s : split) {
			lString.append(s);
		}

		// With an odd delimiter count, the last piece has no closing delimiter, but the loop
		// wrapped it in one anyway. For example, "x'y" splits into ["x","y"] and builds "x'y'",
		// and this step trims it back to "x'y". The unclosed "y" is left unreplaced.
		if ((countDelimiters % 2 != 0) && (split.length % 2 == 0)) {
			lString = new StringBuilder(lString.substring(0, lString.length() - pDelimiter.length()));
		}

		return lString.toString();
	}

	protected String replaceVariables(DsProxyConnection dbCon, String where, ResultSetMetaData variableMetaData,
			ResultSet variableResultSet, boolean isUrlEncoded) throws DatasqillException {
		try {
			// A null template returns null. Each column of the current row replaces its
			// placeholder by plain text, column after column. For example, column ORDER_ID with
			// value 17 turns "${order_id}" into "17".
			if (where != null) {
				// Column names are lower-cased, so templates must use ${name} in lower case. A SQL
				// NULL value replaces its ${name} with an empty string.
				for (int colNo = 0; colNo < variableMetaData.getColumnCount(); colNo++) {
					String columnName = variableMetaData.getColumnName(colNo + 1).toLowerCase();
					String valueString = Objects.toString(variableResultSet.getString(colNo + 1), "");
					if (isUrlEncoded) {
						// URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
						valueString = URLEncoder.encode(valueString, StandardCharsets.UTF_8);
					}
					where = where.replace("${" + columnName + "}", valueString);
				}
			}
			return where;
		} catch (SQLException e) {
			throw new DatasqillException(e);
		}
	}

	/**
	 * Decides whether the response is stored as bytes or as a CLOB. Null parameter metadata, or an
	 * SQLException from drivers that do not support it, gives false and so the CLOB path.
	 */
	protected boolean isBinaryParameter(PreparedStatement statement, int parameterIndex) {
		try {
			ParameterMetaData parameterMetaData = statement.getParameterMetaData();
			if (parameterMetaData == null) {
				return false;
			}
			int parameterType = parameterMetaData.getParameterType(parameterIndex);
			return parameterType == Types.BINARY
					|| parameterType == Types.VARBINARY
					|| parameterType == Types.LONGVARBINARY
					|| parameterType == Types.BLOB;
		} catch (SQLException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Prepares an INSERT ... SELECT whose SELECT carries the request, the response and the HTTP
	 * status as parameters. The statement makes one call per loop row, or one call when there is
	 * no loop query, and inserts and commits after each call. Returns the number of calls made. An
	 * empty loop query can set error code -119 on the answer instead of throwing, depending on
	 * errorIfLoopEmpty.
	 */
	protected long loopOverQuery(DsProxyConnection dbTargetDb, String loopQuery, String targetSchema,
			String targetTable, WebServiceData webServiceData, String requestTemplate, String insertQuery,
			boolean failOnError, String requestProperty, datasqillTransformationAnswer response,
			boolean errorIfLoopEmpty) throws DatasqillException {
		try {

			// Without an action query, this SELECT is the whole source of the insert.
			// getDummyFromClause supplies the FROM part from the connection.
			String requestQuery = "SELECT ${ws_request} ws_request, ${ws_response} ws_response, ${http_code} http_code"
					+ dbTargetDb.getDummyFromClause();
			if (insertQuery != null && insertQuery.length() != 0) {
				// The action query can use ${ws_response} as a derived table. For example, "SELECT
				// r.ws_response FROM ${ws_response} r" becomes "SELECT r.ws_response FROM (SELECT
				// ${ws_request} ws_request, ...) r". The statement is later bound by position 1 to
				// 3 in the order request, response, status. The final text must therefore have
				// exactly those three placeholders, in that order.
				requestQuery = insertQuery.replace("${ws_response}", "(" + requestQuery + ")");
			}

			long rowsProcessed = 0;
			PreparedStatement loopStatement = null;
			PreparedStatement insertStatement = null;
			ResultSet loopResultSet = null;
			ResultSetMetaData loopMetaData = null;
			try {

				// Replaces the loop columns with NULL and the placeholders with literals. The
				// statement can then be prepared only to read its result column names, which
				// become the INSERT column list.
				String validateQuery = requestQuery;
				if (loopQuery != null && !loopQuery.isEmpty()) {
					loopStatement = dbTargetDb.prepareStatement(loopQuery);
					loopStatement.setFetchSize(10000);
					loopResultSet = loopStatement.executeQuery();
					loopMetaData = loopResultSet.getMetaData();

					int loopColumnCount = loopMetaData.getColumnCount();
					for (int colNo = 0; colNo < loopColumnCount; colNo++) {
						String columnName = loopMetaData.getColumnName(colNo + 1).toLowerCase();
						validateQuery = validateQuery.replace("${" + columnName + "}", "NULL");
					}
				}
				validateQuery = validateQuery.replace("${ws_request}", "''");
				validateQuery = validateQuery.replace("${ws_response}", "''");
				validateQuery = validateQuery.replace("${http_code}", "0");

				LOGGER.fine("validateQuery=" + validateQuery);
				PreparedStatement validateStatement = dbTargetDb.prepareStatement(validateQuery);
				ResultSetMetaData insertMetaData = validateStatement.getMetaData();

				// With the default query this builds "INSERT INTO schema.table(ws_request,
				// ws_response, http_code)" followed by the SELECT. A null schema omits the prefix.
				StringBuilder insertSQL = new StringBuilder("INSERT INTO "
						+ (targetSchema == null ? "" : dbTargetDb.identifierToLower(targetSchema) + ".")
						+ dbTargetDb.identifierToLower(targetTable) + "(");

				for (int colNo = 0; colNo < insertMetaData.getColumnCount(); colNo++) {
					insertSQL.append("\n     ").append(colNo == 0 ? "  " : ", ")
							.append(dbTargetDb.identifierToLower(insertMetaData.getColumnName(colNo + 1)));
				}
				insertSQL.append(")\n").append(requestQuery);
				validateStatement.close();

				long currentInvocationTime;
				// Starting at 0 means the first call never waits.
				long lastInvocationTime = 0;
				long waitTime;
				boolean hasLoopQuery = (loopQuery != null && !loopQuery.isEmpty());

				// The while loop then runs exactly once, ending when rowsProcessed reaches 1.
				if (!hasLoopQuery) {
					iterations = 1;
				}

				DatabaseRuntimeInterface.runTrigger(dbTargetDb, "Before Loop", dbTargetDb.getDatabaseID(), trigStmt,
						variableManager, statList);

				rowsIns = 0;
				while (hasLoopQuery ? loopResultSet != null && loopResultSet.next() : rowsProcessed < 1) {

					if (hasLoopQuery) {
						iterations++;
					}
					variableManager.addVariable(new Variable("iteration", "Long", iterations));
					DatabaseRuntimeInterface.runTrigger(dbTargetDb, "Before Iteration", dbTargetDb.getDatabaseID(),
							trigStmt, variableManager, statList);

					String varRequest = requestTemplate;
					String varRequestProperty = requestProperty;
					String varInsertSQL = insertSQL.toString();
					String urlStringReplaced = webServiceData.getUrl();
					String methodReplaced = webServiceData.getMethod();
					String soapActionReplaced = webServiceData.getSoapAction();
					if (hasLoopQuery) {
						// Each call fills its own copies of the templates. The request body is
						// URL-encoded only for the form-urlencoded media type. The URL and
						// requestProperty are always encoded, and the insert SQL, the method and
						// the SOAP action are used as they are. After substitution, the method
						// must still be one of the upper-case names that buildHttpRequest accepts.
						varRequest = replaceVariables(dbTargetDb, requestTemplate, loopMetaData, loopResultSet,
								webServiceData.getMediatype().equalsIgnoreCase("application/x-www-form-urlencoded"));
						// Encoding here changes the header values themselves; for example, a value
						// "x y" is sent as "x+y".
						varRequestProperty = replaceVariables(dbTargetDb, requestProperty, loopMetaData, loopResultSet,
								true);
						varInsertSQL = replaceVariables(dbTargetDb, insertSQL.toString(), loopMetaData, loopResultSet,
								false);
						urlStringReplaced = replaceVariables(dbTargetDb, webServiceData.getUrl(), loopMetaData,
								loopResultSet, true);
						methodReplaced = replaceVariables(dbTargetDb, webServiceData.getMethod(), loopMetaData,
								loopResultSet, false);
						if (webServiceData.getSoapAction() != null) {
							soapActionReplaced = replaceVariables(dbTargetDb, webServiceData.getSoapAction(),
									loopMetaData, loopResultSet, false);
						}
					}

					// keep consecutive calls at least loopDelay milliseconds apart
					if (webServiceData.getLoopDelay() != null) {
						currentInvocationTime = new Date().getTime();
						// The +1 makes the gap strictly longer than loopDelay. For example,
						// loopDelay 500, last 10000 and now 10200 give a wait of 301 ms. The mark
						// is taken before the call, so time spent in the call counts toward the
						// delay.
						waitTime = lastInvocationTime + webServiceData.getLoopDelay() + 1 - currentInvocationTime;

						LOGGER.finer("Wait time: " + waitTime);

						if (waitTime > 0) {
							LOGGER.finest("Before loopDelay");
							// An interrupt during the sleep is caught by the outer catch and
							// rethrown wrapped.
							Thread.sleep(waitTime);
							LOGGER.finest("After loopDelay");
						}
						lastInvocationTime = new Date().getTime();

					}

					// convertTime covers substitution and any sleep since the last mark.
					convertTime += System.nanoTime() - startTime;
					startTime = System.nanoTime();

					WebServiceResponse httpResponse = callWebservice(urlStringReplaced, // post-processing url
							webServiceData, varRequest, varRequestProperty, methodReplaced,
							// post-processing method and
							// soap action
							soapActionReplaced);

					// callWebservice and runRequest have already reset the mark, so readTime only
					// gets the time after the send.
					readTime += System.nanoTime() - startTime;
					startTime = System.nanoTime();

					// Without failOnError, error responses are stored with their status like any
					// other. With it, the call throws, but rows committed in earlier iterations
					// stay committed.
					if (failOnError && httpResponse.statusCode() >= 300) {
						throw (new Exception(
								"http-error " + httpResponse.statusCode() + ":" + httpResponse.bodyAsString()));
					}

					// The placeholders become "?" only after the row substitution, so a literal
					// placeholder text in a loop value also becomes a parameter marker.
					varInsertSQL = varInsertSQL.replace("${ws_request}", "?");
					varInsertSQL = varInsertSQL.replace("${ws_response}", "?");
					varInsertSQL = varInsertSQL.replace("${http_code}", "?");
					LOGGER.fine("varInsertSQL=" + varInsertSQL);

					// The statement is prepared for every row because its SQL text changes with
					// the row values.
					insertStatement = dbTargetDb.prepareStatement(varInsertSQL);

					Clob clobRequest = dbTargetDb.createClob();
					if (varRequest != null) {
						clobRequest.setString(1, varRequest);
						insertStatement.setClob(1, clobRequest);
					} else {
						insertStatement.setNull(1, Types.CLOB);
					}
					// A binary column gets the raw body bytes, still gzip-compressed if the server
					// sent them that way. Otherwise the decoded text is stored as a CLOB.
					if (isBinaryParameter(insertStatement, 2)) {
						insertStatement.setBytes(2, httpResponse.bodyBytes());
					} else {
						Clob clobResponse = dbTargetDb.createClob();
						clobResponse.setString(1, httpResponse.bodyAsString());
						insertStatement.setClob(2, clobResponse);
					}

					insertStatement.setLong(3, httpResponse.statusCode());

					rowsIns += insertStatement.executeUpdate();
					insertStatement.close();
					// Each row is committed on its own, so a later failure does not undo the
					// earlier calls.
					dbTargetDb.commit();
					// rowsProcessed counts calls, while rowsIns sums executeUpdate counts; an
					// INSERT ... SELECT may insert zero or several rows per call.
					rowsProcessed++;

					writeTime += System.nanoTime() - startTime;
					startTime = System.nanoTime();

					DatabaseRuntimeInterface.runTrigger(dbTargetDb, "After Iteration", dbTargetDb.getDatabaseID(),
							trigStmt, variableManager, statList);

				}

				DatabaseRuntimeInterface.runTrigger(dbTargetDb, "After Loop", dbTargetDb.getDatabaseID(), trigStmt,
						variableManager, statList);

				// execute reset iterations to 0, so it is still 0 here only when the loop query
				// returned no rows.
				if (hasLoopQuery && iterations == 0L && errorIfLoopEmpty) {
					response.setErrorCode(-119L);
					response.setErrorMessage("The loop query returned no rows.");
				}
			} finally {
				// Closing again an insertStatement that was already closed in the loop has no
				// effect under JDBC.
				if (loopQuery != null && !loopQuery.isEmpty() && loopResultSet != null) {
					loopResultSet.close();
				}
				if (loopStatement != null) {
					loopStatement.close();
				}
				if (insertStatement != null) {
					insertStatement.close();
				}

			}
			return rowsProcessed;
		} catch (Exception e) {
			throw new DatasqillException(e);
		}

	}

	/** {@inheritDoc} */
	public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws DatasqillException {
		// Checks the target and the source and reads the action's attributes. It then opens the
		// target connection and either runs the calls, for the "Run" command, or validates rights
		// and dependencies. At the end it collects the non-zero counters as statistics. Setup
		// problems return an answer with error code -1 instead of throwing, and any exception is
		// wrapped in DatasqillException.
		try {
			LOGGER.fine("Started");

			// This mark is the base from which every timing field is advanced.
			startTime = System.nanoTime();
			long overallTime = startTime;
			iterations = 0;

			datasqillTransformationAnswer response = new datasqillTransformationAnswer(request.getRequestId(), 0L,
					"WebServiceClient Module", null, 0L, null, -1L, null, null);

			trigStmt = request.getTriggerStatementList();
			variableManager = new FmVariableManager(getVariableManager(request));

			String query = request.getAction().getAction();
			if (query != null) {
				// Strips trailing spaces, tabs, line breaks and semicolons; for example, "SELECT
				// 1;\n" becomes "SELECT 1". A query left empty becomes null.
				query = query.replaceAll("( |\n|\r|\t|;)+$", "");
			}
			if (query != null && query.length() == 0) {
				query = null;
			}

			ObjectDs target = request.getAction().getSingleTargetObject(1L);
			if (target == null) {
				response.setErrorCode(-1L);
				response.setErrorMessage("Missing target table or too many database targets given");
				return (response);
			}
			Long targetDatabaseID = target.getServerId();
			String targetSchema = target.getObjectOwner();
			String targetTable = target.getObjectName();

			List<ObjectDs> sourceList = request.getAction().getSources();
			ObjectDs source = null;

			// Exactly one source of type 8 is required, and sources of other types are ignored
			// here.
			if (sourceList != null) {
				for (ObjectDs obj : sourceList) {
					if (obj.getSqtsObjectTypeId().equals(8L)) { // 8 = Web Service Object
						if (source == null) {
							source = obj;
						} else {
							response.setErrorCode(-1L);
							response.setErrorMessage("Too many Web Service object sources given");
							return (response);
						}
					}
				}
			}
			if (source == null) {
				response.setErrorCode(-1L);
				response.setErrorMessage("Missing Web Service object source");
				return (response);
			}
			// The source object's owner is used as the SOAP action, its name as the service path,
			// and its partition as the HTTP method.
			Long sourceDatabaseID = source.getServerId();
			String soapAction = source.getObjectOwner();
			String serviceName = source.getObjectName();
			String serviceMethod = source.getObjectPartition();

			// Only the character 'Y' turns these flags on, and a missing attribute counts as 'N'.
			boolean doDelete = request.getAction().getAttributesChar("Truncate Before", 'N') == 'Y';
			boolean failOnError = request.getAction().getAttributesChar("Fail On Error", 'N') == 'Y';
			String webserviceRequest = request.getAction().getAttributesString("Request", null);
			String loopQuery = request.getAction().getAttributesString("Loop Query", null);
			String requestProperty = request.getAction().getAttributesString("Request Property", null);
			boolean errorIfLoopEmpty = request.getAction().getAttributesChar("Error if Loop Query empty", 'N') == 'Y';

			if (loopQuery != null && !loopQuery.isEmpty()) {
				loopQuery = loopQuery.replaceAll("( |\n|\r|\t|;)+$", "");
			}
			if (loopQuery != null && loopQuery.isEmpty()) {
				loopQuery = null;
			}

			LOGGER.fine("Before Open Target DB");
			// The connection is closed when the block ends. A null connection skips both the run
			// and the validation, but statistics are still collected.
			try (DsProxyConnection dbConTargetDb = DsProxyConnection.createConnection(targetDatabaseID)) {
				
				if (dbConTargetDb != null) {

					DatabaseRuntimeInterface.setCommonVariables(request, variableManager, null, dbConTargetDb);

					DatabaseRuntimeInterface.runTrigger(dbConTargetDb, "After Target Open", targetDatabaseID, trigStmt,
							variableManager, statList);

					LOGGER.fine("After Open Target DB");

					// Any command other than "Run" only validates.
					if ("Run".equals(request.getCommand())) {
						// Everything is ok - let's go

						final WebServiceData webServiceData = initWebservice(sourceDatabaseID, serviceName, soapAction,
								serviceMethod);

						// For a "dummy" URL there is no delete, no call and no commit triggers,
						// and rowsProcessed is left unchanged.
						if (webServiceData != null) { // Web Service Object may be mocked

							if (doDelete) {
								LOGGER.fine("before delete");

								rowsDel = DatabaseRuntimeInterface.dbDelete(dbConTargetDb, "", targetSchema,
										targetTable, null, trigStmt, variableManager, statList);

								LOGGER.fine("after delete");
							}

							// The action's own query is passed as the insert query that wraps the
							// request SELECT.
							response.setRowsProcessed(loopOverQuery(dbConTargetDb, loopQuery, targetSchema, targetTable,
									webServiceData, webserviceRequest, query, failOnError, requestProperty, response,
									errorIfLoopEmpty));

							LOGGER.fine("Before Commit");

							DatabaseRuntimeInterface.runTrigger(dbConTargetDb, "Before Commit", targetDatabaseID,
									trigStmt, variableManager, statList);

							// The rows are already committed one by one. This commit also covers
							// the delete when the loop made no calls.
							dbConTargetDb.commit();

							DatabaseRuntimeInterface.runTrigger(dbConTargetDb, "After Commit", targetDatabaseID,
									trigStmt, variableManager, statList);

							LOGGER.fine("After Commit");
						}

					} else {

						DatabaseRuntimeInterface.runTrigger(dbConTargetDb, "Before Validate", targetDatabaseID,
								trigStmt, variableManager, statList);

						if (loopQuery != null && !loopQuery.isEmpty()) {
							DatabaseRuntimeInterface.applyObjectRights(request.getAction().getSources(), dbConTargetDb,
									false);
						}
						DatabaseRuntimeInterface.applyObjectRights(request.getAction().getTargets(), dbConTargetDb,
								true);

						// The && stops early, so the dependency is recorded only after the loop
						// query validates.
						if (loopQuery != null && !loopQuery.isEmpty()
								&& datasqillDBValidate.validateSQLStatement(dbConTargetDb, response, loopQuery)) {
							datasqillDBValidate.setStatementDependency(dbConTargetDb, response, loopQuery);
						}

						DatabaseRuntimeInterface.runTrigger(dbConTargetDb, "After Validate", targetDatabaseID, trigStmt,
								variableManager, statList);
					}
				}
			}

			long hostId = request.getAction().getExecutingHostId();

			// Each statistic is added only when it is not zero. deleteTime and deleteDuration are
			// both reported under "delete_duration".
			overallTime = System.nanoTime() - overallTime;

			if (writeTime != 0) {
				statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));
			}

			if (convertTime != 0) {
				statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));
			}

			if (readTime != 0) {
				statList.add(new datasqillStatistic(hostId, "read_duration", readTime));
			}

			if (deleteTime != 0) {
				statList.add(new datasqillStatistic(hostId, "delete_duration", deleteTime));
			}

			if (rowsIns != 0) {
				// rows_ins is keyed by the target database ID, while the other statistics use the
				// executing host ID.
				statList.add(new datasqillStatistic(targetDatabaseID, "rows_ins", rowsIns));
			}

			if (javaMemory != 0) {
				statList.add(new datasqillStatistic(hostId, "java_memory", javaMemory));
			}

			if (deleteDuration != 0) {
				statList.add(new datasqillStatistic(hostId, "delete_duration", deleteDuration));
			}

			if (overallTime != 0) {
				statList.add(new datasqillStatistic(hostId, "module_duration", overallTime));
			}

			if (rowsDel != 0) {
				statList.add(new datasqillStatistic(hostId, "rows_del", rowsDel));
			}

			if (iterations != 0) {
				statList.add(new datasqillStatistic(hostId, "iterations", iterations));
			}

			if (statList.size() != 0) {
				response.setStatistics(statList);
			}

			LOGGER.fine("Finished");

			return (response);
		} catch (Exception e) {
			throw new DatasqillException(e);
		}
	}

	/**
	 * Main function
	 *
	 * @param args Command line attributes
	 */
	public static void main(String[] args) {

		// Passes the command-line arguments and a new instance of this module to
		// datasqillProgramStart.init.
		datasqillProgramStart.init(args, new DsModWebServiceClient());
	}

}
