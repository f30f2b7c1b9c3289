/*
 * Exercises each SDK job end to end against an in-process HTTP server. Before every test the
 * server starts on a free port knowing only class code AB1, and system properties point the API
 * and web URLs at it. A service is then obtained for app-1. Tests make public SDK calls, wait on
 * Answers for the callbacks, then read the server's received requests in order to check method,
 * path, X-Api-Key and JSON body. Sign-in is done by posting the login form directly over HTTP, as
 * a browser would.
 */
package com.dorberen.platform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.dorberen.platform.stubs.PlatformStub;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One test a job of JOBS.md, through the SDK as an app calls it, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * This id is also the X-Api-Key header that body() expects on every request.
	 */
	private static final String APP_ID = "app-1";
	/**
	 * Each context extension key is this prefix plus a name, for example EXTENSION + "groupCode".
	 */
	private static final String EXTENSION = "http://www.dorberen.com/context/extension/";

	private final Context context = RuntimeEnvironment.getApplication();
	private PlatformStub stub;
	private Dorberen dorberen;

	@Before
	public void startStandIn() throws IOException {
		// Port 0 lets the system pick a free port, which is why url() is read only after
		// construction. AB1 is the one class code the server knows at first.
		stub = new PlatformStub(0, "AB1");
		// Set before getInstance so the service sends here. Tests that change the property later
		// rely on it being read again for later requests.
		System.setProperty("dorberen.apiBaseUrl", stub.url());
		System.setProperty("dorberen.webUrl", stub.url());
		dorberen = (Dorberen) DorberenFactory.getInstance(context, APP_ID, null);
	}

	@After
	public void stopStandIn() {
		// Each test gets a new server, so received holds only that test's requests, starting at
		// index 0.
		stub.stop();
	}

	@Test
	public void startsOneInstancePerContext() {
		// A ContextWrapper is a distinct Context object, so getInstance treats it as a new
		// context.
		Context other = new ContextWrapper(context);
		Answers answers = new Answers();
		DorberenService service = DorberenFactory.getInstance(other, APP_ID, answers);
		// Read without waiting: creating the instance answers at once, with status OK and null
		// data.
		assertAnswer(answers.got.get(0), Dorberen.STATUS_OK, null);
		// Asking again for the same context returns the same object and adds no answer, and the
		// no-argument getInstance gives that object too.
		assertSame(service, DorberenFactory.getInstance(other, APP_ID, answers));
		assertSame(service, DorberenFactory.getInstance());
		assertEquals(1, answers.got.size());

		// An empty app id is answered with an error whose message starts with "Must provide", and
		// the call also throws NullPointerException.
		assertThrows(NullPointerException.class, () -> DorberenFactory.getInstance(context, "", answers));
		assertEquals(Dorberen.STATUS_ERROR, answers.got.get(1)[0]);
		assertTrue(((String) answers.got.get(1)[1]).startsWith("Must provide"));
	}

	@Test
	public void sessionStartAndStopAreSentAsEvents() {
		Answers answers = new Answers();
		// Each call is awaited before the next, which also fixes the order of the two requests the
		// server sees.
		dorberen.start(answers);
		assertEquals(Dorberen.STATUS_OK, answers.await(1)[0]);
		dorberen.stop(answers);
		assertEquals(Dorberen.STATUS_OK, answers.await(2)[0]);

		// Request 0 is the START event and request 1 the END event. Each is tagged ANDROID and
		// carries the app id both in the body and in X-Api-Key.
		for (int i = 0; i < 2; i++) {
			Map<String, Object> event = body(i, "POST", "/statements/events");
			assertEquals(i == 0 ? "START" : "END", event.get("action"));
			assertEquals("ANDROID", event.get("platform"));
			assertEquals(APP_ID, event.get("appId"));
			assertEquals(APP_ID, stub.received.get(i).apiKey);
		}
	}

	@Test
	public void customEventCarriesItsMap() {
		Answers answers = new Answers();
		// Map.of is immutable and logEvent takes a HashMap, hence the copy. Gson reads meta back
		// as a map equal to the one sent.
		dorberen.logEvent("hint", new HashMap<>(Map.of("level", "2")), answers);
		assertEquals(Dorberen.STATUS_OK, answers.await(1)[0]);
		Map<String, Object> event = body(0, "POST", "/statements/events");
		assertEquals("hint", event.get("action"));
		assertEquals(Map.of("level", "2"), event.get("meta"));
	}

	@Test
	public void savedUserIsSentAndStaysCurrent() {
		ZZUser user = dorberen.getUser("user-1");
		user.setName("Ada");
		Answers answers = new Answers();
		user.save(answers);
		assertAnswer(answers.await(1), Dorberen.STATUS_OK, null);
		// The profile body is exactly uuid and name, with no other keys.
		assertEquals(Map.of("uuid", "user-1", "name", "Ada"), body(0, "POST", "/profiles"));
		assertEquals("user-1", dorberen.getCurrentUser().getUuid());
		// An instance for another context still reports user-1, so the current user outlives the
		// instance that saved it.
		Dorberen later = (Dorberen) DorberenFactory.getInstance(new ContextWrapper(context), APP_ID, null);
		assertEquals("user-1", later.getCurrentUser().getUuid());
	}

	@Test
	public void activityStatementsCarryActorVerbObjectAndContext() {
		ZZUser user = dorberen.getUser("user-1");
		user.setName("Ada");
		ZZActivity activity = user.createActivity("quiz");
		activity.setGroupCode("AB1");
		activity.setCount(3);
		activity.setAssignmentId("assignment-1");
		Answers answers = new Answers();
		activity.start(answers);
		assertAnswer(answers.await(1), Dorberen.STATUS_OK, null);
		activity.stop(answers);
		// stop's answer is awaited so the statements stay in order, but it is not checked.
		answers.await(2);
		activity.cancel(answers);
		assertAnswer(answers.await(3), Dorberen.STATUS_OK, null);

		// The three statements arrive in call order with these verbs. Each has the same actor and
		// the activity's uuid as id. The count 3 arrives as the string "3". The context extensions
		// hold group code, device id, session id and assignment id.
		String[] verbs = {"start", "complete", "cancel"};
		for (int i = 0; i < 3; i++) {
			Map<String, Object> statement = body(i, "POST", "/statements");
			assertEquals(Map.of("uuid", "user-1", "name", "Ada"), statement.get("actor"));
			assertEquals(Map.of("id", "http://activitystrea.ms/schema/1.0/" + verbs[i]), statement.get("verb"));
			assertEquals(activity.getUuid(), statement.get("id"));
			assertEquals(Map.of("definition", Map.of("type", "quiz", "count", "3")), statement.get("object"));
			assertEquals(Map.of("extensions", Map.of(EXTENSION + "groupCode", "AB1",
					EXTENSION + "deviceId", dorberen.getDeviceId(), EXTENSION + "sessionId", dorberen.getSessionId(),
					EXTENSION + "assignmentId", "assignment-1")), statement.get("context"));
		}
	}

	@Test
	public void actionIsSentInItsActivitysStatement() {
		ZZActivity activity = dorberen.getUser("user-1").createActivity("quiz");
		// Chained setters fill the action, and each returns the action itself.
		ZZAction action = activity.createAction("question-1").correct(true).score(0.5f).duration(1200L)
				.attempts(2).proficiency(80).response("B");
		Answers answers = new Answers();
		action.save(answers);
		assertAnswer(answers.await(1), Dorberen.STATUS_OK, null);
		// Sends the same action a second time through the lower-level API. Its callback maps the
		// raw reply to an OK answer, so both paths can be compared.
		DorberenAPI.sendMessage(dorberen, action, (d, response) -> answers.processResponse(Dorberen.STATUS_OK, null));
		answers.await(2);
		// Gson reads every number as a double, so attempts 2, proficiency 80 and duration 1200L
		// are compared as 2.0, 80.0 and 1200.0. 0.5f is exactly 0.5 as a double. The action sits
		// in a one-element actions list under the activity's uuid.
		for (int i = 0; i < 2; i++) {
			Map<String, Object> statement = body(i, "POST", "/statements");
			assertEquals(activity.getUuid(), statement.get("id"));
			assertEquals(List.of(Map.of("definition", Map.of("type", "question-1"), "correct", true, "score", 0.5,
					"duration", 1200.0, "attempts", 2.0, "state", Map.of("proficiency", 80.0), "response", "B")),
					statement.get("actions"));
		}
	}

	@Test
	public void classCodeIsValidatedByThePlatform() {
		Answers answers = new Answers();
		dorberen.validateClassCode("AB1", answers);
		assertAnswer(answers.await(1), Dorberen.STATUS_OK, Map.of("groupCode", "AB1"));
		// The code travels in the path of a GET with no body, so only the request line is checked.
		assertEquals("GET /statements/groups/validate/AB1", requestLine(0));

		// A good check digit ('A' + 'C') % 10 == 2, but a group the platform doesn't know
		dorberen.validateClassCode("AC2", answers);
		// The server's 400 message becomes the error answer's data.
		assertAnswer(answers.await(2), Dorberen.STATUS_ERROR, "Unknown class code");
	}

	@Test
	public void loginTokenIsMadeAndGivesItsSignedInUser() throws IOException {
		Answers answers = new Answers();
		dorberen.dorberenLogin(answers);
		// The first answer's data is the new token id, and the service keeps the same id.
		String tokenId = (String) answers.await(1)[1];
		assertEquals(tokenId, dorberen.getTokenId());
		// Called only for its checks that request 0 was the token POST with the right key.
		body(0, "POST", "/profiles/tokens");
		// Signs the token in over HTTP, so the next GET of the token finds a user.
		signIn(stub.url() + "account/applogin?token=" + tokenId, "Ada", "AB1");

		dorberen.getToken(answers);
		ZZToken token = (ZZToken) answers.await(2)[1];
		assertEquals("Ada", token.getName());
		assertEquals("AB1", token.getAttributes().get("groupCode"));
		assertNotNull(token.getUuid());
		// The index is 2 because request 1 was the sign-in form post, which the server also
		// records.
		assertEquals("GET /profiles/tokens/" + tokenId, requestLine(2));

		// The platform refuses to make a token
		System.setProperty("dorberen.apiBaseUrl", stub.url() + "refused/");
		dorberen.dorberenLogin(answers);
		// The new base URL applies to the very next request. The server answers 400 for the
		// unknown path, and its message becomes the error data.
		assertAnswer(answers.await(3), Dorberen.STATUS_ERROR, "Not found: POST /refused/profiles/tokens");
	}

	@Test
	public void webLoginMakesTheSignedInUserCurrent() throws IOException {
		Answers answers = new Answers();
		dorberen.dorberenLogin(answers);
		answers.await(1);
		// Needs the token made above; the page loaded is the sign-in page for that token with
		// &student=true added.
		WebView webView = dorberen.initWebView(context, answers);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertEquals(stub.url() + "account/applogin?token=" + dorberen.getTokenId() + "&student=true", page);

		// Sent back before the token is signed in
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "dorberen://login"));
		// Returning false leaves the WebView to load the URL itself. The answer is the server's
		// message for a token that has no user yet.
		assertAnswer(answers.await(2), Dorberen.STATUS_ERROR, "Token is unknown or not signed in");

		HttpURLConnection form = http("GET", page, null);
		// The sign-in page is fetched over plain HTTP only to confirm that it holds a form.
		assertTrue(read(form.getInputStream()).contains("<form"));
		// Posting the form signs the token in. The Location of the 302 is the link that is handed
		// to the client next.
		String redirect = signIn(page, "Ada", "AB1");
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		// The third answer carries the signed-in user. The service then makes that user current,
		// takes its class code, and saves its profile as the last request.
		ZZUser user = (ZZUser) answers.await(3)[1];
		assertEquals("Ada", user.getName());
		assertEquals(user.getUuid(), dorberen.getCurrentUser().getUuid());
		assertEquals("AB1", dorberen.getClassCode());
		assertEquals(Map.of("uuid", user.getUuid(), "name", "Ada"), body(stub.received.size() - 1, "POST", "/profiles"));
	}

	@Test
	public void appLinkLoginGivesTheTokensUser() throws IOException {
		// Makes a token on the server directly, outside the SDK, and reads its id from the JSON
		// payload.
		HttpURLConnection made = http("POST", stub.url() + "profiles/tokens", "{}");
		String tokenId = (String) new Gson().fromJson(read(made.getInputStream()), Map.class).get("payload");
		signIn(stub.url() + "account/applogin?token=" + tokenId, "Ada", "AB1");

		Answers answers = new Answers();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dorberen://login?token=" + tokenId));
		DorberenService service = DorberenFactory.initWithToken(new ContextWrapper(context), APP_ID, intent, answers);
		// initWithToken answers more than once, and the second answer carries the signed-in user,
		// so the test waits for exactly two.
		Answers.waitUntil(() -> answers.got.size() == 2);
		ZZUser user = (ZZUser) answers.got.get(1)[1];
		assertEquals("Ada", user.getName());
		assertEquals("AB1", service.getClassCode());

		// A link without a token
		DorberenFactory.initWithToken(new ContextWrapper(context), APP_ID, new Intent(Intent.ACTION_VIEW,
				Uri.parse("dorberen://login")), answers);
		// This error is the fourth answer because the second initWithToken call answers before it.
		// Its text matches the server's message for an unknown token.
		assertAnswer(answers.await(4), Dorberen.STATUS_ERROR, "Token is unknown or not signed in");
	}

	@Test
	public void unsentStatementsAreKeptAndSentFirstOldestFirst() throws IOException {
		// Unsent requests are kept in this file in the app's files dir, one per line, which is how
		// lines() counts them.
		File kept = new File(context.getFilesDir(), "DORBEREN_JSON");
		// The .invalid domain never resolves, so every send fails and the request is kept.
		System.setProperty("dorberen.apiBaseUrl", "http://nohost.invalid/");
		dorberen.getUser("first").save(null);
		Answers.waitUntil(() -> lines(kept) == 1);
		dorberen.getUser("second").save(null);
		Answers.waitUntil(() -> lines(kept) == 2);
		System.setProperty("dorberen.apiBaseUrl", stub.url());
		Answers answers = new Answers();
		// With the server reachable again, this save first sends the two kept requests, oldest
		// first, and then its own, so exactly three requests arrive.
		dorberen.getUser("third").save(answers);
		assertAnswer(answers.await(1), Dorberen.STATUS_OK, null);
		for (int i = 0; i < 3; i++)
			assertEquals(new String[] {"first", "second", "third"}[i], body(i, "POST", "/profiles").get("uuid"));
		assertEquals(3, stub.received.size());

		System.setProperty("dorberen.apiBaseUrl", "http://nohost.invalid/");
		dorberen.getUser("fourth").save(null);
		Answers.waitUntil(() -> lines(kept) == 1);
		// One failed save leaves one kept line; reset then removes the file entirely.
		dorberen.reset();
		assertFalse(kept.exists());
		// An event is kept too, also when nothing was kept before it
		dorberen.logEvent("hint", null, null);
		Answers.waitUntil(() -> lines(kept) == 1);
	}

	/**
	 * Gives zero when the file does not exist, so a wait can start before the first failure writes
	 * it.
	 */
	private static int lines(File file) {
		try {
			return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void assertAnswer(Object[] answer, int status, Object data) {
		assertEquals(status, answer[0]);
		assertEquals(data, answer[1]);
	}

	/** The body of the i-th request the stand-in got, after checking its method, path and X-Api-Key. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> body(int i, String method, String path) {
		assertEquals(method + " " + path, requestLine(i));
		assertEquals(APP_ID, stub.received.get(i).apiKey);
		// Gson reads JSON into a plain Map with every number as a double, hence the doubles in the
		// expected maps above.
		return new Gson().fromJson(stub.received.get(i).body, Map.class);
	}

	private String requestLine(int i) {
		return stub.received.get(i).method + " " + stub.received.get(i).path;
	}

	/** Submits the sign-in page's form as a browser would; answers where the page sends the browser. */
	private static String signIn(String page, String name, String classCode) throws IOException {
		// The fields are not URL-encoded, so name and class code must need no encoding, as Ada and
		// AB1 do not.
		HttpURLConnection submit = http("POST", page, "name=" + name + "&classCode=" + classCode);
		assertEquals(302, submit.getResponseCode());
		return submit.getHeaderField("Location");
	}

	private static HttpURLConnection http(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are off so that signIn sees the 302 and its Location instead of a followed
		// request.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			// With doOutput set, writing the body makes this a request with a body. The request is
			// sent when a response is first read.
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
