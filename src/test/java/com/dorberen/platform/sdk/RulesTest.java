/*
 * Checks SDK rules that run locally: class codes failing the check digit are refused, the request
 * queue hands requests out in a set order, and action and activity maps hold only the fields that
 * are set. No server runs, and refused codes never reach the network.
 */
package com.dorberen.platform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorberen.platform.sdk.util.ZZJsonService;
import com.dorberen.platform.sdk.util.ZZWebRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Rules the jobs rest on that need no server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void classCodeWithoutItsCheckDigitIsRefusedWithoutARequest() {
		DorberenService dorberen = DorberenFactory.getInstance(context, "app-1", null);
		// "AB1" would pass: ('A' + 'B') % 10 == 1
		for (String code : new String[] {null, "A", "AB2", "ABC"}) {
			Answers answers = new Answers();
			dorberen.validateClassCode(code, answers);
			// Answered at once: no request was started
			assertEquals(1, answers.got.size());
			assertEquals(Dorberen.STATUS_ERROR, answers.got.get(0)[0]);
			assertEquals("Invalid Class Code", answers.got.get(0)[1]);
		}
	}

	@Test
	public void queueTakesOldestFirstAndBufferedRequestsGoFirst() {
		ZZJsonService queue = new ZZJsonService(context);
		// Trace: save(a) on an empty queue returns a itself, and b is then buffered. save(c)
		// returns b and keeps c. d is buffered, and save(null) returns d ahead of the older c,
		// then c, then null once nothing is left.
		assertEquals("a", queue.save(new ZZWebRequest("a", "{}")).getPath());
		queue.buffer(new ZZWebRequest("b", "{}"));
		assertEquals("b", queue.save(new ZZWebRequest("c", "{}")).getPath());
		queue.buffer(new ZZWebRequest("d", "{\"x\":1}"));
		ZZWebRequest next = queue.save(null);
		// Compared whole, so the json string also comes back unchanged.
		assertEquals(new ZZWebRequest("d", "{\"x\":1}"), next);
		assertEquals("c", queue.save(null).getPath());
		assertNull(queue.save(null));
	}

	@Test
	public void actionSendsOnlyTheFieldsThatAreSet() {
		// A null service suffices because building the map calls nothing on it.
		ZZAction action = new ZZAction(null, "action-1");
		action.setName("q1");
		// With only a name, the map holds just a definition whose type is that name.
		assertEquals(Map.of("definition", Map.of("type", "q1")), action.getTincanAction());

		action.correct(false).attempts(2).setProficiency(80);
		Map<String, Object> sent = action.getTincanAction();
		assertEquals(false, sent.get("correct"));
		// attempts stays an Integer 2 here, not a double, since no JSON round trip is involved.
		assertEquals(2, sent.get("attempts"));
		assertEquals(Map.of("proficiency", 80), sent.get("state"));
		assertFalse(sent.containsKey("score") || sent.containsKey("duration") || sent.containsKey("response"));

		// With proficiency cleared and one attribute set, the state holds only the attributes map.
		action.setProficiency(null);
		action.getAttributes().put("hint", "used");
		assertEquals(Map.of("attributes", Map.of("hint", "used")), action.getTincanAction().get("state"));
	}

	@Test
	public void activitySendsItsDefinitionOnlyWithANameAndStateOnlyWhenSet() {
		ZZActivity activity = new ZZActivity(null, "activity-1");
		activity.setCount(3);
		// No name: no definition, so the count is dropped too; no proficiency or attributes: no state
		assertEquals(Map.of(), activity.getObject());

		// Once the activity is named, the count joins the definition as the string "3", and the
		// attribute gives a state.
		activity.setName("quiz");
		activity.getAttributes().put("level", "2");
		assertEquals(Map.of("definition", Map.of("type", "quiz", "count", "3"),
				"state", Map.of("attributes", Map.of("level", "2"))), activity.getObject());
	}
}
