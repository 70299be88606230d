/*
 * Checks the action layer through TNAction's static registries. A runner and a responder are
 * registered per ActionType as an object plus a method name, an action is run, and the test reads
 * the finished TNAction's result and outputs. Probe records which thread each callback ran on, so
 * the dispatch threads can be compared with the main looper's. The paging case reads the local
 * cache through TaurenDataUtils after each GetPictures run.
 */
package com.zalravia.hutu;

import android.os.Looper;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Action.TNAction.TNActionResult;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.HttpService.TaurenHttpService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: action dispatch, error mapping, settings and paging. */
public class CoreRulesTest extends AppTestBase {
	/**
	 * Registered by method name, so run, fail and respond must stay public and take one TNAction.
	 * The fields are volatile because a worker thread writes runnerThread while the test thread
	 * reads it.
	 */
	public static class Probe {
		volatile Thread runnerThread;
		volatile Thread responderThread;
		volatile TNAction answer;

		public void run(TNAction action) {
			runnerThread = Thread.currentThread();
			// The value passed to finished is what the responder later finds as outputs.get(0).
			action.finished("done");
		}

		public void fail(TNAction action) {
			throw new IllegalStateException("runner broke");
		}

		public void respond(TNAction action) {
			responderThread = Thread.currentThread();
			answer = action;
		}
	}

	@Test
	public void runnersRunOffTheMainThreadAndRespondersOnIt() throws Exception {
		Probe probe = new Probe();
		TNAction.regRunner(ActionType.GetSplashes, probe, "run");
		TNAction.regResponder(ActionType.GetSplashes, probe, "respond");
		TNAction.runActionAsync(ActionType.GetSplashes);
		waitFor("the responder", () -> probe.answer != null);
		assertNotSame(Looper.getMainLooper().getThread(), probe.runnerThread);
		assertSame(Looper.getMainLooper().getThread(), probe.responderThread);
		assertEquals("done", probe.answer.outputs.get(0));

		// After unregister(probe) the old probe must get no answer: the new run gets time on its
		// worker thread and the main looper is drained, so any stray response would have set
		// answer again.
		probe.answer = null;
		TNAction.unregister(probe);
		TNAction.regRunner(ActionType.GetSplashes, new Probe(), "run");
		TNAction.runActionAsync(ActionType.GetSplashes);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(probe.answer);
	}

	@Test
	public void aThrowingRunnerFailsWithItsChildsErrorOrUnknown() throws Exception {
		// logged out: the server answers 401, which the child maps; the runner then breaks on it
		TaurenSettings.getInstance().accessToken = "";
		TNAction changed = run(ActionType.ChangePassword, "a", "b");
		assertEquals(TNActionResult.Failed, changed.result);
		assertEquals(TaurenErrorCode.User_NotLogin, changed.outputs.get(0));

		TNAction.regRunner(ActionType.GetSplashes, new Probe(), "fail");
		TNAction broken = run(ActionType.GetSplashes);
		assertEquals(TaurenErrorCode.Unknow, broken.outputs.get(0));
	}

	@Test
	public void openUrlMapsStatusAndConnectionFailures() throws Exception {
		TNAction unknownEndpoint = run(ActionType.OpenUrl, "POST", "noSuchEndpoint");
		assertEquals(TaurenErrorCode.Net_UnknowError, unknownEndpoint.outputs.get(0));
		// Port 1 on the loopback refuses the connection, and the action reports that as
		// Net_Timeout rather than as a status error.
		TaurenHttpService.HOST = "http://127.0.0.1:1/";
		TNAction refused = run(ActionType.OpenUrl, "POST", "getSplashes");
		assertEquals(TaurenErrorCode.Net_Timeout, refused.outputs.get(0));
	}

	@Test
	public void theFirstPageReplacesACachedListAndLaterPagesAppend() throws Exception {
		String token = TaurenSettings.getInstance().clientToken;
		// A fromValue above any timestamp asks for the first page. first.outputs.get(0) is then
		// the cursor for the next page, so the second run appends 10 to make 20, and asking for
		// the first page again brings the cache back to 10.
		TNAction first = run(ActionType.GetPictures, 0L, "hotCount", 9999999999999L, 10, token);
		assertEquals(10, TaurenDataUtils.getPictures(0L, 0, "hotCount").size());
		run(ActionType.GetPictures, 0L, "hotCount", first.outputs.get(0), 10, token);
		assertEquals(20, TaurenDataUtils.getPictures(0L, 0, "hotCount").size());
		run(ActionType.GetPictures, 0L, "hotCount", 9999999999999L, 10, token);
		assertEquals(10, TaurenDataUtils.getPictures(0L, 0, "hotCount").size());
	}
}
