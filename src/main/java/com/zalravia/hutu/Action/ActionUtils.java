/*
 * Answers whether an action of a type is in flight by scanning TNAction.runningActions under its
 * lock; an action counts from runActionAsync until its responders are about to be called on the
 * main thread.
 */
package com.zalravia.hutu.Action;

/**
 * 查询异步执行中的action（runner未结束或responder未通知）
 */
public class ActionUtils {
	public static boolean isRunning(ActionType type) {
		synchronized (TNAction.runningActions) {
			for (TNAction action : TNAction.runningActions) {
				if (action.type == type) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 同类型并且第inputIndex个输入等于value
	 */
	public static boolean isRunning(ActionType type, int inputIndex, Object value) {
		synchronized (TNAction.runningActions) {
			for (TNAction action : TNAction.runningActions) {
				// Precondition: value is non-null, and every running action of this type has more
				// than inputIndex inputs, otherwise Vector.get throws.
				if (action.type == type && value.equals(action.inputs.get(inputIndex))) {
					return true;
				}
			}
		}
		return false;
	}
}
