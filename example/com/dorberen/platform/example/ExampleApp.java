/*
 * Drives the SDK from start to finish as an app would. It gets the service, starts a session,
 * saves a named user, runs an activity with one scored action, logs an event, checks a class code
 * and stops. Each call gets a callback that prints its answer and counts it. The answers arrive
 * later, so run() keeps idling Robolectric's main looper until all nine have come.
 */
package com.dorberen.platform.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorberen.platform.sdk.DorberenFactory;
import com.dorberen.platform.sdk.DorberenService;
import com.dorberen.platform.sdk.ZZAction;
import com.dorberen.platform.sdk.ZZActivity;
import com.dorberen.platform.sdk.ZZCallback;
import com.dorberen.platform.sdk.ZZUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What an app does with the SDK, with Robolectric standing in for the app: run it against the
 * platform stand-in as the README shows. It prints each callback's status and data.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/**
	 * The wait loop in run() reads this count to know when every call has answered.
	 */
	private final AtomicInteger answered = new AtomicInteger();

	private ZZCallback print(String call) {
		return (status, data) -> {
			System.out.println(call + " -> " + status + " " + data);
			answered.incrementAndGet();
		};
	}

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		DorberenService dorberen = DorberenFactory.getInstance(context, "example-app", print("getInstance"));
		dorberen.start(print("start"));

		ZZUser user = dorberen.getUser("student-1");
		user.setName("Ada");
		user.save(print("user.save"));

		ZZActivity activity = user.createActivity("fractions-quiz");
		activity.setGroupCode("AB1");
		activity.start(print("activity.start"));
		ZZAction action = activity.createAction("question-1").correct(true).score(1.0f).attempts(1);
		action.save(print("action.save"));
		activity.stop(print("activity.stop"));

		HashMap<String, String> meta = new HashMap<>();
		meta.put("screen", "results");
		dorberen.logEvent("viewed", meta, print("logEvent"));
		dorberen.validateClassCode("AB1", print("validateClassCode"));
		dorberen.stop(print("stop"));

		// Nine is the number of calls above that were given a print callback. Idling the main
		// looper lets callbacks posted to it run. The cap of 1000 rounds of 10 ms ends the wait
		// after roughly ten seconds, and the test then returns without failing, whatever the
		// count.
		for (int i = 0; i < 1000 && answered.get() < 9; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
