// Stand-in replacement of the app's backend server: topics and banners, picture lists, upload, delete, the
// picture image sizes, and comments.
package server;

import static server.HutuServer.*;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

final class PictureEndpoints {
	private static final int MAX_DESCRIPTION = 140;
	private final State s;

	PictureEndpoints(State s) {
		this.s = s;
	}

	void register(Map<String, Handler> r) {
		r.put("getTopics", this::getTopics);
		r.put("getBanner", this::getBanner);
		r.put("getPictures", this::getPictures);
		r.put("getAllPictures", this::getAllPictures);
		r.put("getUserPictures", this::getUserPictures);
		r.put("addPicture", this::addPicture);
		r.put("setPictureStatus", this::setPictureStatus);
		r.put("getPicture", this::getPicture);
		r.put("getComments", this::getComments);
		r.put("addComment", this::addComment);
		r.put("setCommentStatus", this::setCommentStatus);
	}

	/** orderType orderPoint (also hotDay, hotWeek, createTime); up to hotPicCount hottest pictures of each topic. */
	Object getTopics(Req r) {
		long viewer = s.viewerId(r), now = System.currentTimeMillis();
		String order = r.str("orderType", "orderPoint");
		List<State.Topic> list = new java.util.ArrayList<>(s.topics.values());
		list.removeIf(t -> t.id == 0);
		ToLongFunction<State.Topic> key = order.equals("createTime") ? t -> t.createTime
				: order.equals("hotDay") ? t -> s.live(p -> p.topicId == t.id && p.createTime > now - State.DAY).size()
				: order.equals("hotWeek") ? t -> s.live(p -> p.topicId == t.id && p.createTime > now - 7 * State.DAY).size()
				: t -> t.orderPoint;
		list.sort(Comparator.comparingLong(key).reversed());
		State.Page<State.Topic> pg = State.page(list, r, null);
		int hotPicCount = (int) r.lng("hotPicCount", 0);
		State.Out o = s.out(viewer);
		for (State.Topic t : pg.items) {
			o.topic(t);
			s.hottest(p -> p.topicId == t.id, hotPicCount).forEach(o::pic);
		}
		return o.put("topicCount", list.size()).put("nextFromValue", pg.next).done();
	}

	Object getBanner(Req r) throws Exception {
		return s.image(r.str("bannerMd5", null), null);
	}

	/** Topic 0 is the discovery pseudo-topic: the pictures posted with no topic. orderType hotCount or createTime. */
	Object getPictures(Req r) {
		long viewer = s.viewerId(r), topicId = r.lng("topicId", 0);
		State.Topic t = s.topic(topicId);
		List<State.Picture> list = s.live(p -> p.topicId == topicId);
		State.Page<State.Picture> pg = sortAndPage(list, r.str("orderType", "createTime"), r);
		State.Out o = s.out(viewer).topic(t);
		pg.items.forEach(o::pic);
		if (r.lng("fromValue", State.FIRST) == State.FIRST)
			s.seen(s.favTopics, viewer, topicId);
		return o.put("pictureCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** orderType hotCount, hotCount2 (comments + praises) or createTime; timeRange week or day narrows it, special and none do not. */
	Object getAllPictures(Req r) {
		long viewer = s.viewerId(r), now = System.currentTimeMillis();
		String range = r.str("timeRange", "");
		long since = range.equals("week") ? now - 7 * State.DAY : range.equals("day") ? now - State.DAY : 0;
		List<State.Picture> list = s.live(p -> p.createTime >= since);
		State.Page<State.Picture> pg = sortAndPage(list, r.str("orderType", "createTime"), r);
		State.Out o = s.out(viewer);
		pg.items.forEach(o::pic);
		return o.put("picCount", list.size()).put("nextFromValue", pg.next).done();
	}

	private State.Page<State.Picture> sortAndPage(List<State.Picture> list, String order, Req r) {
		Comparator<State.Picture> newest = Comparator.comparingLong((State.Picture p) -> p.createTime).reversed();
		if (order.equals("createTime")) {
			list.sort(newest);
			return State.page(list, r, p -> p.createTime);
		}
		ToLongFunction<State.Picture> key = order.equals("hotCount2") ? p -> s.comments(p).size() + p.praises.size()
				: order.equals("commentCount") ? p -> s.comments(p).size()
				: order.equals("praiseCount") ? p -> p.praises.size() : s::hot;
		list.sort(Comparator.comparingLong(key).reversed().thenComparing(newest));
		return State.page(list, r, null);
	}

	/** orderType 1/2: the user's published pictures newest/oldest first, 3/4: the user's favourites. */
	Object getUserPictures(Req r) {
		long viewer = s.viewerId(r), userId = s.user(r.lng("userId")).id;
		String order = r.str("orderType", "1");
		boolean fav = order.equals("3") || order.equals("4");
		List<State.Picture> list = fav ? s.favorites(userId) : s.published(userId);
		if (order.equals("2") || order.equals("4"))
			java.util.Collections.reverse(list);
		State.Page<State.Picture> pg = State.page(list, r, null);
		State.Out o = s.out(viewer);
		pg.items.forEach(p -> o.pic(p, fav ? p.favorites.get(userId) : p.createTime));
		return o.put("pictureCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** UPLOAD with the file part pictureData; topicId 0 = no topic. The sizes 160s and 1024m are made at once. */
	Object addPicture(Req r) throws Exception {
		State.User u = s.need(r);
		State.Topic t = s.topic(r.lng("topicId", 0));
		String description = r.text("description", "");
		if (description.length() > MAX_DESCRIPTION)
			throw new Fail(DESCRIPTION_TOO_LONG);
		if (!State.isImage(r.file))
			throw new Fail(E_PARAM);
		State.Picture p = new State.Picture();
		p.id = s.id();
		p.userId = u.id;
		p.topicId = t.id;
		p.description = description;
		p.image = s.store(r.file);
		p.createTime = s.now();
		s.image(p.image, "160s");
		s.image(p.image, "1024m");
		s.pictures.put(p.id, p);
		return s.out(u.id).pic(p).put("pictureId", p.id).done();
	}

	/** Only the owner changes a picture's status: deleted or normal. */
	Object setPictureStatus(Req r) {
		State.User u = s.need(r);
		State.Picture p = s.pictures.get(r.lng("pictureId"));
		if (p == null)
			throw new Fail(E_NOT_FOUND);
		if (p.userId != u.id)
			throw new Fail(E_DENIED);
		p.deleted = r.str("status", "normal").equals("deleted");
		return State.ok();
	}

	Object getPicture(Req r) throws Exception {
		State.Picture p = s.pictures.get(r.lng("pictureId"));
		return p == null || p.deleted ? null : s.image(p.image, r.str("sizeType", "1024m"));
	}

	/** Newest first, paged by createTime, with the picture (its current commentCount) and every user named. */
	Object getComments(Req r) {
		State.Picture p = s.picture(r.lng("pictureId"));
		List<State.Comment> list = s.comments(p);
		State.Page<State.Comment> pg = State.page(list, r, c -> c.createTime);
		State.Out o = s.out(s.viewerId(r)).pic(p);
		pg.items.forEach(o::comment);
		return o.put("commentCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** targetUserId (0 = none) makes it a reply; the picture's owner and the replied user get a message and a push. */
	Object addComment(Req r) {
		State.User u = s.need(r);
		State.Picture p = s.picture(r.lng("pictureId"));
		long target = r.lng("targetUserId", 0);
		if (target != 0)
			s.user(target);
		State.Comment c = new State.Comment();
		c.id = s.id();
		c.pictureId = p.id;
		c.userId = u.id;
		c.targetUserId = target;
		c.content = r.need("content");
		c.createTime = s.now();
		s.comments.put(c.id, c);
		String reply = u.nickname + "回复了你的评论：" + c.content;
		s.notify(p.userId, u.id, "comment", target == p.userId ? reply : u.nickname + "评论了你的照片：" + c.content, p);
		if (target != 0 && target != p.userId)
			s.notify(target, u.id, "comment", reply, p);
		return s.out(u.id).pic(p).comment(c).put("commentCount", s.comments(p).size()).done();
	}

	/** The picture's owner or the comment's author sets status deleted (or normal). */
	Object setCommentStatus(Req r) {
		State.User u = s.need(r);
		State.Comment c = s.comments.get(r.lng("commentId"));
		if (c == null)
			throw new Fail(E_NOT_FOUND);
		if (c.userId != u.id && s.pictures.get(c.pictureId).userId != u.id)
			throw new Fail(E_DENIED);
		c.deleted = r.str("status", "normal").equals("deleted");
		return State.ok();
	}
}
