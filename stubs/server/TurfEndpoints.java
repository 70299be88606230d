// Stand-in replacement of the app's backend server: the turf (praise, favourite picture, favourite topic,
// follow and report relations) and its lists: turf home, turf pictures, favourite topics, follows and fans, new counts.
package server;

import static server.HutuServer.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

final class TurfEndpoints {
	private final State s;

	TurfEndpoints(State s) {
		this.s = s;
	}

	void register(Map<String, Handler> r) {
		r.put("setTurf", this::setTurf);
		r.put("getTurfsHome", this::getTurfsHome);
		r.put("getTurfsPic", this::getTurfsPic);
		r.put("getTurfsTopic", this::getTurfsTopic);
		r.put("getTurfsUser", this::getTurfsUser);
		r.put("getNewCount", this::getNewCount);
	}

	/** setType set/unset; turfType praise, favoritePic, report (pictureId), favoriteTopic (topicId), follow (targetUserId). */
	Object setTurf(Req r) {
		State.User u = s.need(r);
		boolean set = !r.str("setType", "set").equals("unset");
		String type = r.str("turfType", "");
		long now = s.now();
		State.Out o = s.out(u.id);
		if (type.equals("report")) {
			State.Picture p = s.picture(r.lng("pictureId"));
			if (set && !p.reports.add(u.id))
				throw new Fail(TURF_ALREADY_SET);
			if (!set)
				p.reports.remove(u.id);
			o.pic(p);
		} else if (type.equals("praise") || type.equals("favoritePic")) {
			State.Picture p = s.picture(r.lng("pictureId"));
			boolean praise = type.equals("praise");
			Map<Long, Long> m = praise ? p.praises : p.favorites;
			if (set && m.containsKey(u.id))
				throw new Fail(TURF_ALREADY_SET);
			if (set && praise)
				s.praised(u.id, now);
			if (set)
				m.put(u.id, now);
			else
				m.remove(u.id);
			if (set && praise)
				s.notify(p.userId, u.id, "praise", u.nickname + "赞了你的照片", p);
			o.pic(p);
		} else if (type.equals("favoriteTopic")) {
			State.Topic t = s.topic(r.lng("topicId"));
			relation(s.favTopics, u.id, t.id, set, now);
			o.topic(t);
		} else if (type.equals("follow")) {
			State.User target = s.user(r.lng("targetUserId"));
			if (target.id == u.id)
				throw new Fail(E_PARAM);
			relation(s.follows, u.id, target.id, set, now);
			if (set)
				s.notify(target.id, u.id, "message", u.nickname + "关注了你", null);
			o.user(target.id).put("fansCount", s.fans(target.id).size());
		} else {
			throw new Fail(E_PARAM);
		}
		return o.done();
	}

	private void relation(Map<Long, Map<Long, long[]>> rel, long who, long what, boolean set, long now) {
		Map<Long, long[]> m = s.rel(rel, who);
		if (set && m.containsKey(what))
			throw new Fail(TURF_ALREADY_SET);
		if (set)
			m.put(what, new long[] {now, now});
		else
			m.remove(what);
	}

	/** Totals, the latest inbox messages, my latest published and favourite pictures, followed users, hot pictures. */
	Object getTurfsHome(Req r) {
		long me = s.need(r).id;
		List<State.Picture> published = s.published(me), favorites = s.favorites(me);
		Map<Long, long[]> topics = s.rel(s.favTopics, me), followed = s.rel(s.follows, me);
		JSONObject total = new JSONObject().fluentPut("favoriteTopic", topics.size()).fluentPut("publish", published.size())
				.fluentPut("favoritePic", favorites.size()).fluentPut("fansCount", s.fans(me).size())
				.fluentPut("followUserCount", followed.size());
		State.Out o = s.out(me).user(me);
		published.stream().limit(r.lng("publishCount", 3)).forEach(o::pic);
		favorites.stream().limit(r.lng("favoritePicCount", 3)).forEach(p -> o.pic(p, p.favorites.get(me)));
		topics.keySet().stream().limit(r.lng("favoriteTopicCount", 0)).forEach(id -> o.topic(s.topics.get(id)));
		followed.keySet().stream().limit(r.lng("followUserCount", 0)).forEach(o::user);
		JSONArray hot = new JSONArray();
		for (State.Picture p : s.hottest(p -> true, (int) r.lng("hotPicCount", 0))) {
			hot.add(s.json(p, me, p.createTime));
			o.user(p.userId);
		}
		JSONArray msgs = new JSONArray();
		MessageEndpoints.inbox(s, me).stream().limit(3).forEach(m -> msgs.add(s.json(m)));
		return o.put("turfTotal", total).put("messages", msgs).put("hotPictures", hot).done();
	}

	/** turfType publish or favoritePic, mine or targetUserId's, with their topics; fansCount is that user's. */
	Object getTurfsPic(Req r) {
		long viewer = s.viewerId(r), target = r.lng("targetUserId", 0);
		long who = target != 0 ? s.user(target).id : s.need(r).id;
		boolean fav = r.str("turfType", "publish").equals("favoritePic");
		List<State.Picture> list = fav ? s.favorites(who) : s.published(who);
		ToLongFunction<State.Picture> time = fav ? p -> p.favorites.get(who) : p -> p.createTime;
		State.Page<State.Picture> pg = State.page(list, r, time);
		State.Out o = s.out(viewer).user(who);
		pg.items.forEach(p -> o.pic(p, time.applyAsLong(p)).topic(s.topics.get(p.topicId)));
		if (target != 0 && r.lng("fromValue", State.FIRST) == State.FIRST)
			s.seen(s.follows, viewer, target);
		return o.put("fansCount", s.fans(who).size()).put("pictureCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** My favourite topics, latest first, each with up to hotPicCount hottest pictures. */
	Object getTurfsTopic(Req r) {
		long me = s.need(r).id;
		Map<Long, long[]> fav = s.rel(s.favTopics, me);
		List<State.Topic> list = fav.keySet().stream().map(s.topics::get).collect(Collectors.toList());
		list.sort(Comparator.comparingLong((State.Topic t) -> fav.get(t.id)[0]).reversed());
		State.Page<State.Topic> pg = State.page(list, r, t -> fav.get(t.id)[0]);
		State.Out o = s.out(me);
		for (State.Topic t : pg.items) {
			o.topic(t);
			s.hottest(p -> p.topicId == t.id, (int) r.lng("hotPicCount", 0)).forEach(o::pic);
		}
		return o.put("topicCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** turfType follow (the users I follow) or fans (the users following me), latest first. */
	Object getTurfsUser(Req r) {
		long me = s.need(r).id;
		boolean fans = r.str("turfType", "follow").equals("fans");
		List<Long> ids = fans ? s.fans(me) : new ArrayList<>(s.rel(s.follows, me).keySet());
		ToLongFunction<Long> since = id -> fans ? s.follows.get(id).get(me)[0] : s.follows.get(me).get(id)[0];
		ids.sort(Comparator.comparingLong(since).reversed());
		State.Page<Long> pg = State.page(ids, r, since);
		State.Out o = s.out(me);
		pg.items.forEach(o::user);
		return o.put("userCount", ids.size()).put("nextFromValue", pg.next).done();
	}

	Object getNewCount(Req r) {
		long me = s.need(r).id;
		long newMessages = MessageEndpoints.inbox(s, me).stream().filter(m -> m.isNew).count();
		return State.ok().fluentPut("newMessageCount", newMessages).fluentPut("newTurfCount", s.newTurfCount(me));
	}
}
