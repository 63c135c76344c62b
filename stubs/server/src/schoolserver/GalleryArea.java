/*
 * Stand-in for the school server: class and school albums, photos, photo comments and kid tags.
 */
package schoolserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums (class ones carry class_id, school ones is_school 1) and their photos, one picture each.
 */
@SuppressWarnings("unchecked")
class GalleryArea extends Area {

	GalleryArea(Store s) {
		super(s, "/classroom/album/list", "/classroom/album/add/", "/classroom/album/photos",
				"/classroom/album/upload/", "/classroom/album/photo/remove/", "/classroom/album/photo/detail/",
				"/classroom/album/photo/comment/list/", "/classroom/album/photo/comment/add/",
				"/classroom/album/photo/atkids/");
	}

	@Override
	Object call(String path, SchoolServer.Req r) throws ApiError {
		if (path.equals("/classroom/album/list")) {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject a : s.albums) {
				if (classId(r).equals(a.get("class_id")) || a.get("class_id") == null) {
					items.add(album(a, r.user));
				}
			}
			return page(items, r);
		}
		if (path.equals("/classroom/album/add/")) {
			JSONObject a = new JSONObject();
			a.put("album_id", s.newId());
			a.put("class_id", classId(r));
			a.put("name", r.need("name"));
			a.put("is_school", 0);
			s.albums.add(a);
			return of("album_id", a.get("album_id"));
		}
		if (path.equals("/classroom/album/photos")) {
			String albumId = (String) album(r, false).get("album_id");
			List<JSONObject> items = new ArrayList<JSONObject>();
			long last = 0;
			for (JSONObject p : Store.newestFirst(Store.where(s.photos, "album_id", albumId))) {
				items.add(photo(p));
				last = Math.max(last, Long.parseLong((String) p.get("photo_id")));
			}
			s.see(r.user, "album:" + albumId, last);
			return page(items, r);
		}
		if (path.equals("/classroom/album/upload/")) {
			JSONObject a = album(r, true);
			byte[] file = r.files.get("pic");
			if (file == null) {
				throw new ApiError(100001, "pic is required");
			}
			JSONObject p = new JSONObject();
			p.put("photo_id", s.newId());
			p.put("album_id", a.get("album_id"));
			p.put("user_id", r.user.get("user_id"));
			p.put("user", Store.who(r.user));
			p.put("name", "");
			p.put("intro", r.p("name"));
			p.put("ctime", Store.now());
			JSONArray pics = new JSONArray();
			pics.add(s.pic(file));
			p.put("pics", pics);
			p.put("at_kids", kids(r));
			s.photos.add(p);
			return of("photo_id", p.get("photo_id"));
		}
		if (path.equals("/classroom/album/photo/remove/")) {
			album(r, true);
			for (String id : r.need("photo_ids").split(",")) {
				r.params.put("photo_id", id.trim());
				JSONObject p = photo(r);
				s.photos.remove(p);
				s.comments.remove("photo:" + p.get("photo_id"));
			}
			return ok();
		}
		if (path.equals("/classroom/album/photo/detail/")) {
			return of("detail", photo(photo(r)));
		}
		if (path.equals("/classroom/album/photo/comment/list/")) {
			return page(Store.newestFirst(s.comments("photo:" + photo(r).get("photo_id"))), r);
		}
		if (path.equals("/classroom/album/photo/comment/add/")) {
			JSONObject c = s.comment("photo:" + photo(r).get("photo_id"), r.user, r.p("reply_to"), r.need("word"));
			return of("comment_id", c.get("comment_id"));
		}
		JSONObject p = photo(r);
		p.put("at_kids", kids(r));
		return ok();
	}

	/** The album named by album_id, if the user may see it (and, for changes, a class album). */
	private JSONObject album(SchoolServer.Req r, boolean classOnly) throws ApiError {
		JSONObject a = Store.find(s.albums, "album_id", r.p("album_id"));
		if (a == null || (a.get("class_id") == null ? classOnly
				: !Store.userClasses(r.user).contains(a.get("class_id")))) {
			throw new ApiError(200026, "album not exist");
		}
		return a;
	}

	/** The photo named by photo_id in the album named by album_id. */
	private JSONObject photo(SchoolServer.Req r) throws ApiError {
		JSONObject p = Store.find(s.photos, "photo_id", r.p("photo_id"));
		if (p == null || !p.get("album_id").equals(album(r, false).get("album_id"))) {
			throw new ApiError(200026, "photo not exist");
		}
		return p;
	}

	/** The kids in at_kids (comma-joined), each one of the user's. */
	private JSONArray kids(SchoolServer.Req r) throws ApiError {
		JSONArray ids = new JSONArray();
		for (String id : r.p("at_kids").split(",")) {
			if (id.trim().length() > 0) {
				ids.add(s.kid(r.user, id.trim()).get("kid_id"));
			}
		}
		return ids;
	}

	private JSONObject album(JSONObject a, JSONObject user) {
		List<JSONObject> ps = Store.where(s.photos, "album_id", (String) a.get("album_id"));
		Long seen = s.seen(user, "album:" + a.get("album_id"));
		int unread = 0;
		for (JSONObject p : ps) {
			if (Long.parseLong((String) p.get("photo_id")) > (seen == null ? 0 : seen)
					&& !user.get("user_id").equals(p.get("user_id"))) {
				unread++;
			}
		}
		JSONObject o = new JSONObject();
		o.putAll(a);
		o.put("photo_num", ps.size());
		o.put("cover_url", ps.isEmpty() ? "" : photo(ps.get(ps.size() - 1)).get("cover_url"));
		o.put("unread_num", unread);
		return o;
	}

	/** A photo as lists and details show it (also used for a kid's photos). */
	JSONObject photo(JSONObject p) {
		JSONObject a = Store.find(s.albums, "album_id", (String) p.get("album_id"));
		String url = Store.PAGES + "photo/" + p.get("photo_id");
		Object key = ((JSONObject) ((List<?>) p.get("pics")).get(0)).get("key");
		JSONObject o = new JSONObject();
		o.putAll(p);
		o.put("id", p.get("photo_id"));
		// the picture: the detail page loads the share thumbnail from it
		o.put("url", key);
		o.put("cover_url", key);
		o.put("comment_num", s.commentCount("photo:" + p.get("photo_id")));
		o.put("is_school", a.get("is_school"));
		o.put("album_name", a.get("name"));
		JSONObject share = new JSONObject();
		share.put("title", a.get("name"));
		share.put("content", p.get("intro"));
		share.put("url", url);
		o.put("share", share);
		JSONObject urlParam = new JSONObject();
		urlParam.put("album_id", p.get("album_id"));
		urlParam.put("photo_id", p.get("photo_id"));
		o.put("url_param", urlParam);
		return o;
	}
}
