/*
 * Runs the web service client module end to end through its main method against an HttpServer on a
 * loopback port and a local MariaDB database. Each test edits a request JSON tree and a keyfile
 * JSON tree, and run() writes both to files and passes their paths to main. It then parses the
 * JSON answer from captured stdout. The tests check three things: the calls the server recorded,
 * the rows in the ws_result table and the answer's error code and statistics. The shared server,
 * reply map, call list and database connection live for the whole class, and setUp() resets the
 * state that belongs to each test.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the module through main, as the datasqill server does, against a loopback web service and
 * MariaDB (started by setup-mariadb.sh).
 */
class DsModWebServiceClientTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String DB_URL = "jdbc:mariadb://localhost:3306/wsclient";

	/**
	 * One HTTP request as the server received it. The uri keeps the query string, and millis is
	 * the arrival time used to check the loop delay.
	 */
	record Call(String method, String uri, Headers headers, byte[] body, long millis) {
		String header(String name) {
			return headers.getFirst(name);
		}
	}

	/**
	 * A canned response; headers holds name/value pairs, so a non-empty array must have an even
	 * length.
	 */
	record Reply(int status, byte[] body, String... headers) {
	}

	/**
	 * The server's handler runs on its dispatcher thread, not the test thread, so recorded calls
	 * go into a thread-safe list.
	 */
	private static final List<Call> calls = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the request path without its query. A path with no entry gets status 200 and the
	 * body "[]".
	 */
	private static final Map<String, Reply> replies = new HashMap<>();
	private static HttpServer server;
	private static String base;
	private static Connection db;

	@TempDir
	static Path dir;

	private ObjectNode request;
	private ObjectNode keyfile;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			calls.add(new Call(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes(), System.currentTimeMillis()));
			Reply reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Reply(200, "[]".getBytes()));
			for (int i = 0; i < reply.headers().length; i += 2) {
				exchange.getResponseHeaders().add(reply.headers()[i], reply.headers()[i + 1]);
			}
			exchange.sendResponseHeaders(reply.status(), reply.body().length);
			exchange.getResponseBody().write(reply.body());
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One connection shared by every test, for setting up tables and reading the module's
		// results.
		db = DriverManager.getConnection(DB_URL, "wsclient", "wsclient");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(0);
		db.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		calls.clear();
		replies.clear();
		// The tables are dropped and recreated before every test so that rows from one test never
		// show up in another. ws_log is only created by the trigger test.
		sql("DROP TABLE IF EXISTS ws_result, items, ws_log");
		sql("CREATE TABLE ws_result (ws_request TEXT, ws_response TEXT, http_code INT, tag VARCHAR(50))");
		request = (ObjectNode) MAPPER.readTree("""
				{"requestId": 7, "command": "Run", "action": {"executingHostId": 1, "attributes": {},
				 "sources": [{"serverId": 1, "objectName": "items", "sqtsObjectTypeId": 8}],
				 "targets": [{"serverId": 2, "objectName": "ws_result", "sqtsObjectTypeId": 1}]}}""");
		// SQTS_DB_1 is the web service, whose URL is the loopback server plus "/api". SQTS_DB_2 is
		// the database. The numbers match the serverId of the source (1) and the target (2) in the
		// request.
		keyfile = (ObjectNode) MAPPER.readTree("""
				{"SQTS_DB_1": {"url": "%s/api", "params": {}, "options": {}},
				 "SQTS_DB_2": {"url": "%s", "user": "wsclient", "password": "wsclient"}}""".formatted(base, DB_URL));
	}

	private void sql(String sql) throws Exception {
		try (Statement statement = db.createStatement()) {
			statement.execute(sql);
		}
	}

	private List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement statement = db.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				rows.add(resultSet.getString(1));
			}
		}
		return rows;
	}

	private ObjectNode attributes() {
		// withObject creates the object when it is absent, so tests can add attributes without
		// checking first.
		return request.withObject("/action/attributes");
	}

	private ObjectNode source() {
		return (ObjectNode) request.at("/action/sources/0");
	}

	private ObjectNode service() {
		return (ObjectNode) keyfile.get("SQTS_DB_1");
	}

	private ObjectNode params() {
		return service().withObject("/params");
	}

	/**
	 * Takes alternating event and statement arguments. Each trigger targets database 2, the target
	 * database.
	 */
	private void triggers(String... eventAndStatement) {
		ArrayNode list = request.putArray("triggerStatementList");
		for (int i = 0; i < eventAndStatement.length; i += 2) {
			list.addObject().put("event", eventAndStatement[i]).put("databaseId", 2).put("statement",
					eventAndStatement[i + 1]);
		}
	}

	private JsonNode run() throws Exception {
		// The files are overwritten on each call, so one test can change the trees and call run()
		// again.
		Path requestFile = Files.writeString(dir.resolve("request.json"), request.toString());
		Path keyFile = Files.writeString(dir.resolve("keyfile.json"), keyfile.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// main prints the answer JSON to stdout. The stream is swapped for a buffer and restored
		// in finally, even when main throws.
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			DsModWebServiceClient.main(new String[] { requestFile.toString(), keyFile.toString() });
		} finally {
			System.setOut(stdout);
		}
		return MAPPER.readTree(out.toString(UTF_8));
	}

	private String failure() {
		// Failures that main reports by throwing come out as IllegalStateException, and only the
		// message is compared.
		return assertThrows(IllegalStateException.class, this::run).getMessage();
	}

	private static long statistic(JsonNode answer, String name) {
		// The answer's statistics are a list of name/value objects. A name that is absent reads as
		// 0.
		for (JsonNode statistic : answer.get("statistics")) {
			if (name.equals(statistic.get("name").asText())) {
				return statistic.get("value").asLong();
			}
		}
		return 0;
	}

	private Call lastCall() {
		// Throws IndexOutOfBoundsException when no call was made, so use it only where a call is
		// expected.
		return calls.get(calls.size() - 1);
	}

	@Test
	void startPrintsTheAnswerOrFailsWithTheMessage() throws Exception {
		JsonNode answer = run();
		assertEquals(7, answer.get("requestId").asLong());
		assertEquals(0, answer.get("errorCode").asLong());

		keyfile.remove("SQTS_DB_1");
		// Without the web service entry in the keyfile, the run must fail with a message that
		// names the missing key.
		assertTrue(failure().contains("SQTS_DB_1"));
	}

	@Test
	void callStoresRequestResponseAndStatus() throws Exception {
		attributes().put("Request", "<hello/>");
		// With no Loop Query and no custom action, one POST goes to /api plus the objectName, and
		// one row is stored.
		replies.put("/api/items", new Reply(201, "<done/>".getBytes()));

		JsonNode answer = run();

		assertEquals("POST", lastCall().method());
		assertEquals("/api/items", lastCall().uri());
		assertEquals("<hello/>", new String(lastCall().body(), UTF_8));
		assertEquals(List.of("<hello/>|<done/>|201"),
				rows("SELECT CONCAT_WS('|', ws_request, ws_response, http_code) FROM ws_result"));
		assertEquals(1, answer.get("rowsProcessed").asLong());
		assertEquals(1, statistic(answer, "rows_ins"));
		assertEquals(1, statistic(answer, "iterations"));
	}

	@Test
	void customInsertQueryInsertsRowsParsedFromTheResponse() throws Exception {
		replies.put("/api/items", new Reply(200, "[{\"name\":\"apple\"},{\"name\":\"pear\"}]".getBytes()));
		// ${ws_response} stands for the stored response row. The expected rows show that the
		// SELECT's columns decide what is inserted into ws_result, here one tag per JSON array
		// element.
		request.with("action").put("action", "SELECT j.tag FROM ${ws_response} r, JSON_TABLE(r.ws_response,"
				+ " '$[*]' COLUMNS(tag VARCHAR(50) PATH '$.name')) j;\n");

		JsonNode answer = run();

		assertEquals(List.of("apple", "pear"), rows("SELECT tag FROM ws_result ORDER BY tag"));
		assertEquals(2, statistic(answer, "rows_ins"));
	}

	@Test
	void loopQueryCallsAndInsertsOncePerRow() throws Exception {
		sql("CREATE TABLE items (id INT, note VARCHAR(20))");
		sql("INSERT INTO items VALUES (1, 'a b'), (2, NULL)");
		// objectName supplies the URL path, objectOwner the SOAPAction header and objectPartition
		// the HTTP method. Each of these may hold ${column} placeholders taken from the loop row.
		source().put("objectName", "items/${id}?q=${note}").put("objectOwner", "urn:${id}").put("objectPartition",
				"${m}");
		attributes().put("Loop Query", "SELECT id, note, 'PUT' m FROM items ORDER BY id")
				.put("Request", "id=${id}&note=${note}").put("Request Property", "{\"X-Note\":\"${note}\"}");
		params().put("media_type", "application/x-www-form-urlencoded").put("loopDelay", "300");
		request.with("action").put("action", "SELECT r.*, '${note}' tag FROM ${ws_response} r");

		JsonNode answer = run();

		assertEquals(2, calls.size());
		assertEquals("PUT", calls.get(0).method());
		// Worked case for row 1: note 'a b' is URL-encoded to a+b in the URL, the header and the
		// form body. For row 2 the NULL note becomes an empty string, giving "/api/items/2?q=".
		assertEquals("/api/items/1?q=a+b", calls.get(0).uri());
		assertEquals("urn:1", calls.get(0).header("SOAPAction"));
		assertEquals("a+b", calls.get(0).header("X-Note"));
		assertEquals("id=1&note=a+b", new String(calls.get(0).body(), UTF_8));
		assertEquals("/api/items/2?q=", calls.get(1).uri());
		assertEquals("id=2&note=", new String(calls.get(1).body(), UTF_8));
		// The two calls must arrive at least 150 ms apart, with loopDelay set to 300.
		assertTrue(calls.get(1).millis() - calls.get(0).millis() >= 150);
		// The custom action inserts the raw value, not the encoded one: row 1 gives the tag "a b"
		// and row 2 gives "". In sort order "" comes first.
		assertEquals(List.of("", "a b"), rows("SELECT tag FROM ws_result ORDER BY tag"));
		assertEquals(2, answer.get("rowsProcessed").asLong());
		assertEquals(2, statistic(answer, "iterations"));

		attributes().put("Loop Query", "SELECT id FROM items WHERE id < 0").put("Error if Loop Query empty", "Y");
		// A loop query with no rows, combined with the empty-check flag, must end in error code
		// -119.
		assertEquals(-119, run().get("errorCode").asLong());
	}

	@Test
	void getMergesRequestParametersIntoTheUrlsQuery() throws Exception {
		source().put("objectName", "items?key=abc").put("objectPartition", "GET");
		service().withObject("/options/requestparamlist").put("lang", "en");
		params().put("media_type", "");

		run();

		assertEquals("GET", lastCall().method());
		// Parameters from requestparamlist are appended after the query string already in the
		// objectName.
		assertEquals("/api/items?key=abc&lang=en", lastCall().uri());
		// An empty media_type must lead to an accept header of text/xml.
		assertEquals("text/xml", lastCall().header("accept"));
	}

	@Test
	void methodFallsBackFromPartitionToParamToUserToPost() throws Exception {
		source().put("objectPartition", "PUT");
		params().put("method", "PATCH");
		service().put("user", "DELETE");
		List<String> methods = new ArrayList<>();
		// Each pass runs first and then removes one more setting. The run sees PUT from the
		// partition, then PATCH from the "method" param, then DELETE from the user field, then
		// nothing, which gives POST. Removing "" after the last run has no effect.
		for (String unset : List.of("objectPartition", "method", "user", "")) {
			run();
			methods.add(lastCall().method());
			source().remove(unset);
			params().remove(unset);
			service().remove(unset);
		}
		assertEquals(List.of("PUT", "PATCH", "DELETE", "POST"), methods);

		source().put("objectPartition", "FOO");
		assertTrue(failure().contains("Method FOO not supported by Web Service Client module"));
	}

	@Test
	void headersComeFromConnectionSourceAndRequestProperty() throws Exception {
		service().put("password", "secret").put("schema", "ISO-8859-1");
		service().withObject("/options/headerlist").put("X-Client", "demo");
		params().put("media_type", "application/json");
		source().put("objectOwner", "urn:act");
		attributes().put("Request", "ä").put("Request Property", "{\"X-Prop\":\"p\"}");

		run();

		assertEquals("demo", lastCall().header("X-Client"));
		assertEquals("application/json", lastCall().header("media_type"));
		// The keyfile password is sent after "Basic " exactly as it is stored.
		assertEquals("Basic secret", lastCall().header("Authorization"));
		assertEquals("urn:act", lastCall().header("SOAPAction"));
		assertEquals("p", lastCall().header("X-Prop"));
		// The keyfile schema field sets the charset, so "ä" goes out as the single ISO-8859-1 byte
		// 0xE4.
		assertEquals("application/json;charset=ISO-8859-1", lastCall().header("Content-Type"));
		assertArrayEquals(new byte[] { (byte) 0xE4 }, lastCall().body());

		attributes().put("Request Property", "X-Prop: p");
		// A Request Property that is not JSON must fail, with the JSON parser's exception named in
		// the message.
		assertTrue(failure().contains("JsonParseException"));
	}

	@Test
	void tokenLoginSendsTheTokenAsBearer() throws Exception {
		replies.put("/token", new Reply(200, "{\"access_token\":\"abc\"}".getBytes()));
		params().put("AuthenticationUrl", base + "/token").put("AuthenticationMethod", "POST")
				.put("AuthenticationRequest", "grant=x")
				.put("AuthenticationRequestContentType", "application/x-www-form-urlencoded")
				.put("AuthenticationTokenPattern", ".*\"access_token\":\"([^\"]+)\".*");

		run();

		assertEquals("/token", calls.get(0).uri());
		assertEquals("grant=x", new String(calls.get(0).body(), UTF_8));
		assertEquals("application/x-www-form-urlencoded", calls.get(0).header("Content-Type"));
		assertEquals("Bearer abc", lastCall().header("Authorization"));
	}

	@Test
	void tokenLoginErrors() throws Exception {
		params().put("AuthenticationUrl", base + "/token").put("AuthenticationMethod", "POST")
				.put("AuthenticationRequest", "grant=x").put("AuthenticationTokenPattern", "token=(\\w+)");
		replies.put("/token", new Reply(200, "unmatched".getBytes()));
		run();
		// When the token pattern does not match, the whole token response body is used as the
		// bearer token.
		assertEquals("Bearer unmatched", lastCall().header("Authorization"));

		replies.put("/token", new Reply(401, "denied".getBytes()));
		assertTrue(failure().contains("Cannot aquire a token: Error code=401, Message=denied"));

		// Each step removes one more setting, yet the last message reports the most recently
		// removed one. So the checks run in this order: method, then request, then pattern.
		params().remove("AuthenticationTokenPattern");
		assertTrue(failure().contains("Missing authentification token pattern"));
		params().remove("AuthenticationRequest");
		assertTrue(failure().contains("Missing authentification request"));
		params().remove("AuthenticationMethod");
		assertTrue(failure().contains("Missing method (POST / GET) for authentification"));
	}

	@Test
	void responseIsUnpackedAndDecodedWithItsCharset() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("<a>ä</a>".getBytes(ISO_8859_1));
		}
		// The response is gzip-compressed ISO-8859-1. It must be unpacked and decoded with the
		// quoted charset from Content-Type before it is stored.
		replies.put("/api/items", new Reply(200, gzip.toByteArray(), "Content-Encoding", "gzip", "Content-Type",
				"text/xml; charset=\"ISO-8859-1\""));

		run();

		assertEquals(List.of("<a>ä</a>"), rows("SELECT ws_response FROM ws_result"));
	}

	@Test
	void failOnErrorFailsOnAnErrorStatusOrStoresIt() throws Exception {
		replies.put("/api/items", new Reply(500, "boom".getBytes()));
		attributes().put("Fail On Error", "Y");
		assertTrue(failure().contains("http-error 500:boom"));
		// With Fail On Error set to Y, a 500 must fail the run and leave no row. With N, the
		// status is stored as an ordinary result.
		assertEquals(List.of(), rows("SELECT http_code FROM ws_result"));

		attributes().put("Fail On Error", "N");
		run();
		assertEquals(List.of("500"), rows("SELECT http_code FROM ws_result"));
	}

	@Test
	void truncateBeforeEmptiesTheTargetTable() throws Exception {
		sql("INSERT INTO ws_result (tag) VALUES ('old'), ('old')");
		attributes().put("Truncate Before", "Y");

		JsonNode answer = run();

		assertEquals(List.of("200"), rows("SELECT http_code FROM ws_result"));
		// The two old rows count as deleted, and only the new row from the call remains.
		assertEquals(2, statistic(answer, "rows_del"));
	}

	@Test
	void dummyUrlMocksTheService() throws Exception {
		service().put("url", "dummy");

		JsonNode answer = run();

		// The "dummy" URL makes no HTTP call, stores nothing and reports zero rows processed.
		assertEquals(List.of(), calls);
		assertEquals(List.of(), rows("SELECT http_code FROM ws_result"));
		assertEquals(0, answer.get("rowsProcessed").asLong());
	}

	@Test
	void validateChecksTheLoopQuery() throws Exception {
		sql("CREATE TABLE items (id INT)");
		request.put("command", "Validate");
		attributes().put("Loop Query", "SELECT id FROM items");
		triggers("Before Validate", "INSERT INTO ws_result (tag) VALUES ('before')", "After Validate",
				"INSERT INTO ws_result (tag) VALUES ('after')");

		JsonNode answer = run();

		assertEquals(List.of(), calls);
		// Validate makes no call. It reports the tables that the Loop Query reads as dependencies
		// and still runs both Validate triggers.
		assertEquals("[\"items\"]", answer.get("dependencies").toString());
		assertEquals(List.of("after", "before"), rows("SELECT tag FROM ws_result ORDER BY tag"));

		attributes().put("Loop Query", "SELECT nope FROM items");
		answer = run();
		// An invalid column must give a negative error code and a message that names the column,
		// instead of throwing.
		assertTrue(answer.get("errorCode").asLong() < 0);
		assertTrue(answer.get("errorMessage").asText().contains("nope"));
	}

	@Test
	void requestChecksAnswerErrorCodeMinusOne() throws Exception {
		ArrayNode targets = (ArrayNode) request.at("/action/targets");
		ArrayNode sources = (ArrayNode) request.at("/action/sources");
		JsonNode target = targets.get(0);
		List<String> errors = new ArrayList<>();
		// The same target node is added twice, making two database targets. Each invalid shape
		// must give -1 before any HTTP call.
		targets.add(target);
		errors.add(error(run()));
		targets.removeAll();
		errors.add(error(run()));
		targets.add(target);
		sources.add(sources.get(0));
		errors.add(error(run()));
		sources.removeAll();
		errors.add(error(run()));

		assertEquals(List.of("-1 Missing target table or too many database targets given",
				"-1 Missing target table or too many database targets given",
				"-1 Too many Web Service object sources given", "-1 Missing Web Service object source"), errors);
		assertEquals(List.of(), calls);
	}

	private static String error(JsonNode answer) {
		return answer.get("errorCode").asLong() + " " + answer.get("errorMessage").asText();
	}

	@Test
	void connectionSettingsSetSystemPropertiesAndTheProxy() throws Exception {
		service().put("url", "http://ws.invalid/api");
		service().withObject("/options/sysprops").put("javax.net.ssl.truststoretype", "PKCS12");
		// The proxy settings send traffic for the unresolvable host to the loopback server. The
		// Host header shows which URL was requested, and the default reply makes the stored status
		// 200.
		params().put("https.proxyHost", "127.0.0.1").put("https.proxyPort", "" + server.getAddress().getPort());

		run();

		// System properties last for the whole JVM, so this setting remains visible to the tests
		// that run later.
		assertEquals("PKCS12", System.getProperty("javax.net.ssl.trustStoreType"));
		assertEquals("ws.invalid", lastCall().header("Host"));
		assertEquals(List.of("200"), rows("SELECT http_code FROM ws_result"));
	}

	@Test
	void triggersRunAtEachEvent() throws Exception {
		sql("CREATE TABLE ws_log (n INT AUTO_INCREMENT PRIMARY KEY, event VARCHAR(40))");
		List<String> events = List.of("After Target Open", "Before Loop", "Before Iteration", "After Iteration",
				"After Loop", "Before Commit", "After Commit");
		List<String> list = new ArrayList<>();
		for (String event : events) {
			list.add(event);
			// Only the Before Iteration statement carries ${iteration}, which becomes 1 and then
			// 2. This shows the iteration number each trigger sees.
			list.add("INSERT INTO ws_log (event) VALUES ('" + event
					+ (event.equals("Before Iteration") ? " ${iteration}" : "") + "')");
		}
		triggers(list.toArray(new String[0]));
		attributes().put("Loop Query", "SELECT 1 id UNION SELECT 2");

		run();

		assertEquals(List.of("After Target Open", "Before Loop", "Before Iteration 1", "After Iteration",
				"Before Iteration 2", "After Iteration", "After Loop", "Before Commit", "After Commit"),
				rows("SELECT event FROM ws_log ORDER BY n"));
	}

	@Test
	void replaceStringReplacesOnlyOutsideDelimiters() {
		DsModWebServiceClient module = new DsModWebServiceClient();
		// Worked cases: text between a pair of delimiters is left alone. After an unpaired opening
		// delimiter nothing is replaced. A delimiter may be any string, such as "|".
		assertEquals("X'a'X", module.replaceString("a'a'a", "a", "X", "'"));
		assertEquals("X'a", module.replaceString("a'a", "a", "X", "'"));
		assertEquals("a|b|c", module.replaceString("a|b|c", "b", "X", "|"));
		assertEquals("x:''", module.replaceString("x=''", "=", ":", "'"));
	}
}
