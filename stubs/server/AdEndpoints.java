// Stand-in replacement of the app's backend server: splash images, the side menu's ads and the float ads
// (images by md5 through getSplash, click and show counts), and the ads' landing page on this server.
package server;

import static server.HutuServer.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class AdEndpoints {
	private final State s;

	AdEndpoints(State s) {
		this.s = s;
	}

	void register(Map<String, Handler> r) {
		r.put("getSplashes", req -> State.ok().fluentPut("splashes", new JSONArray(new java.util.ArrayList<Object>(s.splashes))));
		r.put("getSplash", this::getSplash);
		r.put("getLeftAds", req -> State.ok().fluentPut("leftAds", ads(s.leftAds)));
		r.put("clickLeftAd", req -> State.ok().fluentPut("clicks", ++ad(s.leftAds, req).clicks));
		r.put("getFloatAds", req -> State.ok().fluentPut("floatAds", ads(s.floatAds)).fluentPut("floatAdTimes", s.floatAdTimes));
		r.put("showFloatAd", req -> State.ok().fluentPut("shows", ++ad(s.floatAds, req).shows));
		r.put("clickFloatAd", req -> State.ok().fluentPut("clicks", ++ad(s.floatAds, req).clicks));
		r.put("adPage", this::adPage);
	}

	/** The bytes of a splash or ad image by md5; an unknown md5 is a 404. */
	Object getSplash(Req r) throws Exception {
		String md5 = r.str("md5", "");
		boolean known = s.splashes.contains(md5) || find(s.leftAds, md5) != null || find(s.floatAds, md5) != null;
		return known ? s.image(md5, null) : null;
	}

	private JSONArray ads(List<State.Ad> list) {
		JSONArray a = new JSONArray();
		for (State.Ad ad : list)
			a.add(new JSONObject().fluentPut("md5", ad.md5).fluentPut("url", s.baseUrl + "/adPage?md5=" + ad.md5).fluentPut("clicks", ad.clicks));
		return a;
	}

	private static State.Ad find(List<State.Ad> list, String md5) {
		for (State.Ad ad : list)
			if (ad.md5.equals(md5))
				return ad;
		return null;
	}

	private static State.Ad ad(List<State.Ad> list, Req r) {
		State.Ad ad = find(list, r.need("md5"));
		if (ad == null)
			throw new Fail(E_NOT_FOUND);
		return ad;
	}

	Object adPage(Req r) {
		State.Ad ad = find(s.leftAds, r.str("md5", ""));
		if (ad == null)
			ad = find(s.floatAds, r.str("md5", ""));
		return ad == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + ad.title + "</title></head><body><h1>" + ad.title
				+ "</h1><p>点击 " + ad.clicks + " 次</p></body></html>";
	}
}
