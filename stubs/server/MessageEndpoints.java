// Stand-in replacement of the app's backend server: the inbox (messages from the server's own events and from
// replies), reply threads, and sending a reply.
package server;

import static server.HutuServer.*;

import com.alibaba.fastjson.JSONArray;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class MessageEndpoints {
	private final State s;

	MessageEndpoints(State s) {
		this.s = s;
	}

	void register(Map<String, Handler> r) {
		r.put("getMessages", this::getMessages);
		r.put("addMessage", this::addMessage);
	}

	/** A user's inbox: the messages addressed to them (replyId 0), newest first. */
	static List<State.Message> inbox(State s, long userId) {
		return s.messages.values().stream().filter(m -> m.ownerId == userId && m.replyId == 0)
				.sorted(Comparator.comparingLong((State.Message m) -> m.createTime).reversed()).collect(Collectors.toList());
	}

	/** Without replyId the inbox, paged by createTime; with it the replies under that inbox message, oldest first. Both are read then. */
	Object getMessages(Req r) {
		long me = s.need(r).id, replyId = r.lng("replyId", 0);
		List<State.Message> list;
		if (replyId == 0) {
			list = inbox(s, me);
		} else {
			State.Message root = s.messages.get(replyId);
			if (root == null || root.ownerId != me || root.replyId != 0)
				throw new Fail(E_NOT_FOUND);
			root.isNew = false;
			list = s.messages.values().stream().filter(m -> m.replyId == replyId).collect(Collectors.toList());
		}
		State.Page<State.Message> pg = State.page(list, r, replyId == 0 ? m -> m.createTime : null);
		JSONArray out = new JSONArray();
		for (State.Message m : pg.items) {
			out.add(s.json(m));
			m.isNew = false;
		}
		return State.ok().fluentPut("messages", out).fluentPut("messageCount", list.size()).fluentPut("nextFromValue", pg.next);
	}

	/**
	 * targetUserId, content, replyId: a reply under one of my inbox messages; the target gets it in their inbox
	 * (and a push). content with messageType and no target is a message to the service itself.
	 */
	Object addMessage(Req r) {
		State.User me = s.need(r);
		String content = r.need("content");
		long target = r.lng("targetUserId", 0), replyId = r.lng("replyId", 0);
		if (target == 0) {
			s.message(0, me.id, me.id, 0, "[" + r.str("messageType", "") + "] " + content, true);
			return State.ok();
		}
		s.user(target);
		State.Message root = replyId == 0 ? null : s.messages.get(replyId);
		if (replyId != 0 && (root == null || root.ownerId != me.id || root.replyId != 0))
			throw new Fail(E_NOT_FOUND);
		State.Message mine = replyId == 0 ? null : s.message(me.id, me.id, target, replyId, content, false);
		s.notify(target, me.id, "message", me.nickname + "回复你：" + content, null);
		return mine == null ? State.ok() : State.ok().fluentPut("messageId", mine.id);
	}
}
