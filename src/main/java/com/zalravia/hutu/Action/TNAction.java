/*
 * Dispatches named operations: regRunner and regResponder bind an ActionType to public methods
 * taking a TNAction, found by reflection. runActionAsync records the action in runningActions,
 * runs its runner on a cached thread pool, then posts to the main looper, where the action leaves
 * runningActions and every responder registered for that type receives it. Runners report through
 * finished or failed, which replace outputs. A runner may call runChildAction to run another
 * type's runner inline on its own thread.
 */
package com.zalravia.hutu.Action;

import android.os.Handler;
import android.os.Looper;

import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 动作：runner在线程池中执行（可阻塞），完成后在主线程通知该类型的所有responder。
 * runner和responder都是 public void 方法名(TNAction)，按名字反射调用。
 * 子动作（runChildAction）在runner的线程中同步执行，不通知responder。
 */
public class TNAction {
	private static final String TAG = "TNAction";

	public enum TNActionResult {
		Finished,
		Failed,
		Cancelled
	}

	public interface TNRunner {
		public void run();
	}

	private static class Target {
		Object target;
		Method method;

		Target(Object target, String methodName) {
			this.target = target;
			try {
				// getMethod finds only public methods, so a missing or non-public name fails here
				// at registration with IllegalArgumentException rather than when the action runs.
				this.method = target.getClass().getMethod(methodName, TNAction.class);
				this.method.setAccessible(true);
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(target.getClass().getName() + "." + methodName, e);
			}
		}

		void invoke(TNAction aAction) throws Exception {
			method.invoke(target, aAction);
		}
	}

	/**
	 * One runner per type; a later regRunner for the same type replaces the earlier one.
	 */
	private static final HashMap<ActionType, Target> runners = new HashMap<ActionType, Target>();
	private static final HashMap<ActionType, Vector<Target>> responders = new HashMap<ActionType, Vector<Target>>();
	/**
	 * Package-visible so ActionUtils can scan it; lock this Vector while iterating it.
	 */
	static final Vector<TNAction> runningActions = new Vector<TNAction>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public ActionType type;
	public Vector<Object> inputs;
	public Vector<Object> outputs = new Vector<Object>();
	/**
	 * Null until the runner calls finished or failed; a runner that returns without either leaves
	 * it null for the responders.
	 */
	public TNActionResult result;
	/**
	 * Holds only the most recent child, because each runChildAction overwrites it.
	 */
	public TNAction childAction;

	private TNAction(ActionType type, Object... inputs) {
		this.type = type;
		this.inputs = new Vector<Object>(Arrays.asList(inputs));
	}

	public static void regRunner(ActionType type, Object target, String methodName) {
		synchronized (runners) {
			runners.put(type, new Target(target, methodName));
		}
	}

	public static void regResponder(ActionType type, Object target, String methodName) {
		synchronized (responders) {
			Vector<Target> list = responders.get(type);
			if (list == null) {
				list = new Vector<Target>();
				responders.put(type, list);
			}
			// 同一对象的同一方法只注册一次（onCreate和onStart都会注册）
			for (Target t : list) {
				// The target is compared by identity, so two equal but distinct objects each get
				// their own entry.
				if (t.target == target && t.method.getName().equals(methodName)) {
					return;
				}
			}
			list.add(new Target(target, methodName));
		}
	}

	/**
	 * 去掉target注册的所有runner和responder
	 */
	public static void unregister(Object target) {
		synchronized (runners) {
			for (Iterator<Target> it = runners.values().iterator(); it.hasNext();) {
				if (it.next().target == target) {
					it.remove();
				}
			}
		}
		synchronized (responders) {
			for (Vector<Target> list : responders.values()) {
				for (Iterator<Target> it = list.iterator(); it.hasNext();) {
					if (it.next().target == target) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * 在线程池中执行runner，结束后在主线程通知responder
	 */
	public static void runActionAsync(ActionType type, Object... inputs) {
		final TNAction action = new TNAction(type, inputs);
		// Added before the task is queued, so isRunning reports true as soon as this method
		// returns.
		runningActions.add(action);
		executor.execute(new Runnable() {
			public void run() {
				action.run();
				action.notifyResponders();
			}
		});
	}

	/**
	 * 在当前线程中同步执行子动作，结果在childAction中
	 */
	public void runChildAction(ActionType type, Object... inputs) {
		childAction = new TNAction(type, inputs);
		// No responders are notified and runningActions is untouched; the caller reads
		// childAction.result and outputs after this returns.
		childAction.run();
	}

	public void finished(Object... outs) {
		result = TNActionResult.Finished;
		// Replaces outputs rather than appending, so the last finished or failed call wins.
		outputs = new Vector<Object>(Arrays.asList(outs));
	}

	public void failed(Object... outs) {
		result = TNActionResult.Failed;
		outputs = new Vector<Object>(Arrays.asList(outs));
	}

	private void run() {
		Target runner;
		synchronized (runners) {
			runner = runners.get(type);
		}
		if (runner == null) {
			Log.e(TAG, "no runner for " + type);
			failed(TaurenErrorCode.Unknow);
			return;
		}
		try {
			// Method.invoke wraps whatever the runner throws in InvocationTargetException, which
			// the Exception handler below catches.
			runner.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
			// If the runner threw after a child failed, the child's first output becomes the
			// parent's error. For example, a child failing with Net_Timeout makes the parent fail
			// with Net_Timeout instead of Unknow. childAction.outputs must then be non-empty.
			if (childAction != null && childAction.result == TNActionResult.Failed) {
				failed(childAction.outputs.get(0));
			} else {
				failed(TaurenErrorCode.Unknow);
			}
		}
	}

	private void notifyResponders() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Removed first, so the running flag clears even when no responder is registered
				// for this type.
				runningActions.remove(TNAction.this);
				Vector<Target> list;
				synchronized (responders) {
					Vector<Target> registered = responders.get(type);
					if (registered == null) {
						return;
					}
					// Responders are called on a copy outside the lock, so one may register or
					// unregister during the loop without disturbing the iteration.
					list = new Vector<Target>(registered);
				}
				for (Target responder : list) {
					try {
						responder.invoke(TNAction.this);
					} catch (InvocationTargetException e) {
						// A responder exception is rethrown on the main thread with its real
						// cause. This ends the loop and goes to the thread's uncaught-exception
						// handler.
						throw new RuntimeException(e.getCause());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
	}
}
