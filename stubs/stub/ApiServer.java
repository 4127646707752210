/*
 * API stand-in: a small HTTP server (JDK com.sun.net.httpserver) that answers the app's
 * api/api.php calls over in-memory data seeded from stub/data.json, and serves the files that
 * the data names (placeholder images, the update file). Tests and the start command run it
 * in-process on a free loopback port; start() points Apps.apiUrl() (property etravel.api) at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ApiServer {
	public static final int PAGE_SIZE = 10;

	private final HttpServer http;
	public final String base;
	/** The in-memory data: what data.json seeds, changed by the calls. */
	public final Map<String, Object> data;
	/** Every api.php call's params, in order. */
	public final List<Map<String, Object>> calls = java.util.Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	/** Every api.php call's URL query, as the request line carried it. */
	public final List<String> queries = java.util.Collections.synchronizedList(new ArrayList<String>());

	private ApiServer(HttpServer http) throws Exception {
		this.http = http;
		this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		InputStream in = ApiServer.class.getResourceAsStream("/stub/data.json");
		data = Json.fromJson(Map.class, new InputStreamReader(in, "UTF-8"));
	}

	public static ApiServer start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final ApiServer server = new ApiServer(http);
		http.createContext("/", exchange -> server.handle(exchange));
		http.start();
		System.setProperty("etravel.api", server.base);
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			Map<String, Object> p = new HashMap<String, Object>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
			else
				parseForm(new String(body, "UTF-8"), p);
			Map<String, Object> answer;
			synchronized (this) {
				calls.add(p);
				queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
				answer = path.equals("/api/api.php") ? call(str(p, "model") + "/" + str(p, "act"), p)
						: answer(404, "not found", "");
			}
			send(ex, 200, "application/json; charset=utf-8",
					Json.toJson(answer, JsonFormat.compact()).getBytes("UTF-8"));
		} catch (java.io.IOException e) {
			// the client or the server went away
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	/** One API call: model/act with its params; the answer's status tells success (200). */
	protected Map<String, Object> call(String act, Map<String, Object> p) {
		switch (act) {
		case "product/index":
			return index(p);
		case "product/search":
			return search(p);
		case "product/hot":
			return hot(p);
		case "version/android": {
			Map<String, Object> v = new LinkedHashMap<String, Object>(map(data.get("version")));
			v.put("ver_url", url(str(v, "ver_url")));
			return answer(200, "", v);
		}
		case "product/detail":
			return detail(p);
		case "product/collect":
		case "product/del_collect":
			return collect(act.endsWith("del_collect"), p);
		case "product/addnum":
			return vote(p);
		case "product/dingyues":
			return dingyues();
		case "product/dy_fields":
			return dyFields(p);
		case "product/dy_list":
			return dyList(p);
		case "product/add_dy":
		case "product/edit_dy":
			return saveDy(act.endsWith("edit_dy"), p);
		case "product/dy_delete":
			return dyDelete(p);
		case "product/share":
			return answer(200, "", data.get("share"));
		case "members/reg":
			return register(p);
		case "members/code":
			return code(p);
		case "members/repwd":
			return resetPassword(p);
		case "members/feedback":
			if (str(p, "message").trim().equals(""))
				return answer(400, "请输入反馈意见", "");
			list(data.computeIfAbsent("feedback", k -> new ArrayList<Object>())).add(row("message", str(p, "message"),
					"mem_id", member(p) == null ? "" : member(p).get("id")));
			return answer(200, "感谢您的反馈", "");
		case "members/about": {
			Map<String, Object> a = answer(200, "", "");
			Map<String, Object> about = map(data.get("about"));
			a.put("total", row("url", url(str(about, "url")), "phone", about.get("phone")));
			return a;
		}
		case "members/pact":
			return answer(200, "", data.get("pact"));
		case "members/application": {
			List<Object> apps = new ArrayList<Object>();
			for (Object o : list(data.get("apps")))
				apps.add(row("title", map(o).get("title"), "img", url(str(map(o), "img")), "url", url(str(map(o), "url"))));
			Map<String, Object> a = answer(200, "", "");
			a.put("message", apps.isEmpty() ? "" : apps);
			return a;
		}
		case "members/center":
			return center(p);
		case "members/editinfo": {
			Map<String, Object> user = member(p);
			if (user == null)
				return expired();
			user.put("mem_push", num(p, "mem_push") == 1 ? 1 : 0);
			return answer(200, "设置成功", "");
		}
		case "members/logout":
			if (tokens.remove(str(p, "token")) == null)
				return expired();
			return answer(200, "已退出登录", "");
		case "members/edithead":
			return editHead(p);
		case "version/mymessage":
			return myMessages(p);
		case "version/read":
			for (Map<String, Object> m : messages(str(p, "mem_id")))
				if (str(m, "id").equals(str(p, "id")))
					m.put("ts_read", 1);
			return answer(200, "", "");
		case "members/login":
			return login(p);
		case "members/review_list":
			return reviewList(p);
		case "members/review":
			return review(p);
		default:
			return answer(400, "未知接口 " + act, "");
		}
	}

	// ---------------------------------------------------------------- members

	/** Tokens issued at login, each naming its member id; logout ends one. */
	public final Map<String, String> tokens = new HashMap<String, String>();

	protected Map<String, Object> user(String id) {
		for (Object o : list(data.get("users")))
			if (str(map(o), "id").equals(id))
				return map(o);
		return null;
	}

	/** The member of a valid token, or null. */
	protected Map<String, Object> member(Map<String, Object> p) {
		String id = tokens.get(str(p, "token"));
		return id == null ? null : user(id);
	}

	protected static Map<String, Object> expired() {
		return answer(150, "登录已失效，请重新登录", "");
	}

	private Map<String, Object> login(Map<String, Object> p) {
		Map<String, Object> user = user(str(p, "userid"));
		if (user == null)
			return answer(400, "用户不存在", "");
		String token = java.util.UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, str(user, "id"));
		user.put("push_id", str(p, "usertokenArr"));
		return answer(200, "登录成功", row("id", user.get("id"), "mem_username", user.get("mem_username"), "token", token));
	}

	private Map<String, Object> register(Map<String, Object> p) {
		String name = str(p, "username").trim();
		if (name.equals("") || str(p, "pwd").equals("") || !str(p, "email").contains("@"))
			return answer(400, "请填写用户名、密码和正确的邮箱", "");
		int next = 1;
		for (Object o : list(data.get("users"))) {
			if (str(map(o), "mem_username").equalsIgnoreCase(name))
				return answer(400, "用户名已存在", "");
			next = Math.max(next, num(map(o), "id") + 1);
		}
		list(data.get("users")).add(row("id", String.valueOf(next), "mem_username", name, "pwd", str(p, "pwd"), "email",
				str(p, "email"), "mem_img", "", "mem_push", 1));
		return answer(200, "注册成功", "");
	}

	private Map<String, Object> userNamed(String name) {
		for (Object o : list(data.get("users")))
			if (str(map(o), "mem_username").equals(name))
				return map(o);
		return null;
	}

	/** A new six-digit code for the user, "mailed" to the user's address and kept until used. */
	private Map<String, Object> code(Map<String, Object> p) {
		Map<String, Object> user = userNamed(str(p, "username"));
		if (user == null)
			return answer(400, "用户不存在", "");
		String code = String.format("%06d", new java.util.Random().nextInt(1000000));
		user.put("code", code);
		return answer(200, "验证码已发送", "");
	}

	private Map<String, Object> resetPassword(Map<String, Object> p) {
		Map<String, Object> user = userNamed(str(p, "username"));
		if (user == null || str(user, "code").equals("") || !str(user, "code").equals(str(p, "code")))
			return answer(400, "验证码错误", "");
		if (str(p, "pwd").equals(""))
			return answer(400, "请输入密码", "");
		user.put("pwd", str(p, "pwd"));
		user.remove("code");
		return answer(200, "密码修改成功", "");
	}

	private Map<String, Object> center(Map<String, Object> p) {
		Map<String, Object> user = member(p);
		if (user == null)
			return expired();
		int unread = 0;
		for (Map<String, Object> m : messages(str(user, "id")))
			if (num(m, "ts_read") == 0)
				unread++;
		String token = str(p, "token");
		return answer(200, "", row("my_shoucang", row("tiezi_url", base + "home.php?mod=space&do=favorite&type=thread&token=" + token,
				"bankuai_url", base + "home.php?mod=space&do=favorite&type=forum&token=" + token, "num",
				String.valueOf(collection(user).size())), "my_xiaoxi", row("xitong_url", base + "home.php?mod=space&do=notice&token=" + token,
						"luntan_url", base + "home.php?mod=space&do=pm&token=" + token, "message", String.valueOf(unread), "num",
						String.valueOf(unread)), "mem_img", url(str(user, "mem_img")), "mem_push", num(user, "mem_push")));
	}

	protected List<Map<String, Object>> messages(String memId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : list(data.get("messages")))
			if (str(map(o), "mem_id").equals(memId))
				out.add(map(o));
		return out;
	}

	/** The member's messages, newest first, each with the URL that marks it read; 203 when none. */
	private Map<String, Object> myMessages(Map<String, Object> p) {
		List<Map<String, Object>> all = messages(str(p, "mem_id"));
		java.util.Collections.reverse(all);
		if (all.isEmpty())
			return answer(203, "暂无消息", "");
		return page(all, p, "", m -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>(m);
			r.put("link_web", url(str(r, "link_web")));
			r.put("click", base + "api/api.php?model=version&act=read&mem_id=" + r.get("mem_id") + "&id=" + r.get("id"));
			return r;
		});
	}

	/** Uploaded files, served under files/ like the data's own. */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	private Map<String, Object> editHead(Map<String, Object> p) {
		Map<String, Object> user = member(p);
		if (user == null)
			return expired();
		if (!(p.get("fileField") instanceof byte[]))
			return answer(400, "请选择图片", "");
		String name = "avatar-" + user.get("id") + "-" + (uploads.size() + 1) + ".png";
		uploads.put(name, (byte[]) p.get("fileField"));
		user.put("mem_img", "files/" + name);
		return answer(200, "头像修改成功", "");
	}

	@SuppressWarnings("unchecked")
	protected List<Object> collection(Map<String, Object> user) {
		if (!(user.get("collect") instanceof List))
			user.put("collect", new ArrayList<Object>());
		return (List<Object>) user.get("collect");
	}

	private Map<String, Object> collect(boolean remove, Map<String, Object> p) {
		Map<String, Object> user = user(str(p, "mem_id"));
		if (user == null)
			return answer(400, "请先登录", "");
		List<Object> ids = collection(user);
		for (String id : str(p, "id").split(",")) {
			ids.remove(id);
			if (!remove && product(id) != null)
				ids.add(0, id);
		}
		return answer(200, remove ? "已取消收藏" : "收藏成功", "");
	}

	/** One vote per device and product: worth or unworth. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> vote(Map<String, Object> p) {
		Map<String, Object> product = product(str(p, "id"));
		String key = str(p, "key");
		if (product == null || !(key.equals("trip_num_worth") || key.equals("trip_num_unworth")))
			return answer(400, "参数错误", "");
		Map<String, Object> votes = (Map<String, Object>) product.computeIfAbsent("votes", k -> new HashMap<String, Object>());
		String device = str(p, "version");
		if (votes.containsKey(device))
			return answer(400, "您已经投过票了", "");
		votes.put(device, key);
		product.put(key, num(product, key) + 1);
		return answer(200, "", row("isworth", key.equals("trip_num_worth") ? 1 : 0, "isunworth",
				key.equals("trip_num_unworth") ? 1 : 0, "total", String.valueOf(num(product, key))));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> detail(Map<String, Object> p) {
		Map<String, Object> product = product(str(p, "id"));
		if (product == null)
			return answer(400, "该特价不存在", "");
		product.put("trip_num_read", num(product, "trip_num_read") + 1);
		Map<String, Object> votes = (Map<String, Object>) product.getOrDefault("votes", new HashMap<String, Object>());
		Object vote = votes.get(str(p, "version"));
		Map<String, Object> user = member(p) != null ? member(p) : user(str(p, "mem_id"));
		Map<String, Object> d = productRow(product);
		for (String k : new String[] { "trip_body", "trip_ww_bbsid", "trip_num_worth", "trip_lx", "trip_ww_url_time" })
			d.put(k, str(product, k));
		d.put("trip_fxurl", base + "files/share-" + str(product, "id_web_trip") + ".html");
		d.put("isworth", "trip_num_worth".equals(vote) ? 1 : 0);
		d.put("isunworth", "trip_num_unworth".equals(vote) ? 1 : 0);
		d.put("isshoucang", user != null && collection(user).contains(str(product, "id_web_trip")) ? 1 : 0);
		List<Object> imgs = new ArrayList<Object>();
		for (Object img : list(product.get("imgs")))
			imgs.add(row("imgs", url(String.valueOf(img))));
		d.put("imgs", imgs.isEmpty() ? one(row("imgs", url(str(product, "trip_img")))) : imgs);
		d.put("trip_area_cfd", cityName("cfd", str(product, "cfd")));
		d.put("trip_area_mdd", cityName("mdd", str(product, "mdd")));
		d.put("item_xms", list(product.get("item_xms")).isEmpty() ? "" : product.get("item_xms"));
		List<Object> possible = new ArrayList<Object>();
		for (Map<String, Object> other : filter(row("trip_mdd", product.get("mdd"))))
			if (other != product && possible.size() < 3)
				possible.add(productRow(other));
		d.put("possible", possible.isEmpty() ? "" : possible);
		List<Object> love = new ArrayList<Object>();
		for (Object o : list(product.get("love"))) {
			Map<String, Object> l = new LinkedHashMap<String, Object>(map(o));
			l.put("img", url(str(l, "img")));
			l.put("url", url(str(l, "url")));
			love.add(l);
		}
		d.put("love", love.isEmpty() ? "" : love);
		List<Object> adv = new ArrayList<Object>();
		for (Object o : list(product.get("adv")))
			adv.add(row("img", url(str(map(o), "img")), "url", url(str(map(o), "url"))));
		d.put("adv", adv.isEmpty() ? "" : adv);
		d.put("trip_ww_url_click", num(product, "trip_ww_url_click"));
		d.put("trip_ww_url", url(str(product, "trip_ww_url")));
		return answer(200, "", one(d));
	}

	private String cityName(String kind, String id) {
		for (Object o : list(data.get(kind))) {
			Map<String, Object> area = map(o);
			if (str(area, "id").equals(id))
				return str(area, "title");
			for (Object s : list(area.get("subset")))
				if (str(map(s), "id").equals(id))
					return str(map(s), "name");
		}
		return "";
	}

	private Map<String, Object> reviewList(Map<String, Object> p) {
		List<Map<String, Object>> all = reviews(str(p, "id"));
		java.util.Collections.reverse(all);
		return page(all, p, "", m -> {
			Map<String, Object> r = new LinkedHashMap<String, Object>(m);
			Map<String, Object> author = user(str(r, "mem_id"));
			r.put("img", author == null ? "" : url(str(author, "mem_img")));
			return r;
		});
	}

	private Map<String, Object> review(Map<String, Object> p) {
		Map<String, Object> user = member(p);
		if (user == null)
			return expired();
		if (product(str(p, "id")) == null || str(p, "message").trim().equals(""))
			return answer(400, "评论内容不能为空", "");
		list(data.get("reviews")).add(row("id", str(p, "id"), "mem_id", user.get("id"), "name", user.get("mem_username"),
				"time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()), "re_content",
				str(p, "message")));
		return answer(200, "评论成功", "");
	}

	// ---------------------------------------------------------------- products

	private Map<String, Object> index(Map<String, Object> p) {
		Map<String, Object> top = new LinkedHashMap<String, Object>();
		top.put("type", list(data.get("types")));
		top.put("sorting", list(data.get("sorting")));
		top.put("trip_cfd", one(areaTree("cfd", "全部出发地", without(p, "trip_cfd"))));
		top.put("trip_mdd", one(areaTree("mdd", "全部目的地", without(p, "trip_mdd"))));
		top.put("trip_time", list(data.get("times")));
		List<Object> imgs = new ArrayList<Object>();
		for (Object id : list(data.get("carousel"))) {
			Map<String, Object> product = product(String.valueOf(id));
			imgs.add(row("trip_img", url(str(product, "trip_img")), "id_web_trip", id));
		}
		Map<String, Object> d = row("top", one(top), "imgs", imgs.isEmpty() ? "" : imgs);
		return answer(200, "", one(d));
	}

	private static Map<String, Object> without(Map<String, Object> p, String key) {
		Map<String, Object> q = new HashMap<String, Object>(p);
		q.remove(key);
		return q;
	}

	/** all / leftall / message of one area kind, each with the count under the other filters. */
	private Map<String, Object> areaTree(String kind, String allName, Map<String, Object> filters) {
		List<Map<String, Object>> matching = filter(filters);
		List<Object> message = new ArrayList<Object>();
		for (Object o : list(data.get(kind))) {
			Map<String, Object> area = map(o);
			Object subset = "";
			if (area.get("subset") instanceof List) {
				List<Object> subs = new ArrayList<Object>();
				for (Object s : list(area.get("subset"))) {
					Map<String, Object> sub = map(s);
					subs.add(row("id", sub.get("id"), "name", sub.get("name"), "total",
							count(matching, kind, str(sub, "id"))));
				}
				subset = subs;
			}
			message.add(row("id", area.get("id"), "title", area.get("title"), "total",
					count(matching, kind, str(area, "id")), "subset", subset));
		}
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		tree.put("all", one(row("id", "", "name", allName, "total", matching.size())));
		tree.put("leftall", one(row("title", "全部")));
		tree.put("message", message);
		return tree;
	}

	private String count(List<Map<String, Object>> products, String kind, String areaId) {
		int n = 0;
		for (Map<String, Object> product : products)
			if (inArea(kind, str(product, kind), areaId))
				n++;
		return String.valueOf(n);
	}

	/** A city is in an area when it is that area or one of its subset. */
	private boolean inArea(String kind, String city, String areaId) {
		if (areaId.equals("") || areaId.equals(city))
			return true;
		for (Object o : list(data.get(kind))) {
			Map<String, Object> area = map(o);
			if (str(area, "id").equals(areaId) && area.get("subset") instanceof List)
				for (Object s : list(area.get("subset")))
					if (str(map(s), "id").equals(city))
						return true;
		}
		return false;
	}

	/** The products that the list filters, the keyword and the destination choose, sorted. */
	public List<Map<String, Object>> filter(Map<String, Object> p) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : list(data.get("products"))) {
			Map<String, Object> product = map(o);
			if (!str(p, "type").equals("") && !str(p, "type").equals(str(product, "type")))
				continue;
			if (!inArea("cfd", str(product, "cfd"), str(p, "trip_cfd"))
					|| !inArea("mdd", str(product, "mdd"), str(p, "trip_mdd"))
					|| !inArea("mdd", str(product, "mdd"), str(p, "trip_fid")))
				continue;
			if (!str(product, "date").startsWith(str(p, "trip_time")))
				continue;
			if (!str(p, "key").equals("") && !str(product, "trip_title").contains(str(p, "key")))
				continue;
			out.add(product);
		}
		Comparator<Map<String, Object>> order;
		switch (str(p, "sorting")) {
		case "1":
			order = Comparator.comparingInt(m -> num(m, "trip_price_sz"));
			break;
		case "2":
			order = Comparator.comparingInt(m -> -num(m, "trip_price_sz"));
			break;
		case "4":
			order = Comparator.comparingInt(m -> -num(m, "trip_num_read"));
			break;
		default:
			order = Comparator.comparingInt(m -> -num(m, "id_web_trip"));
		}
		out.sort(order);
		return out;
	}

	/** mem_id with dy_id: that subscription's products; mem_id alone: the collection; else the filters. */
	private Map<String, Object> search(Map<String, Object> p) {
		if (!str(p, "dy_id").equals("")) {
			Map<String, Object> dy = subscription(str(p, "mem_id"), str(p, "dy_id"));
			return dy == null ? answer(400, "订阅不存在", "") : page(matching(dy), p);
		}
		if (!str(p, "mem_id").equals("") && str(p, "key").equals("") && str(p, "type").equals("")) {
			Map<String, Object> user = user(str(p, "mem_id"));
			List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
			for (Object id : user == null ? new ArrayList<Object>() : collection(user))
				products.add(product(String.valueOf(id)));
			return page(products, p);
		}
		return page(filter(p), p);
	}

	// ---------------------------------------------------------------- subscriptions

	private Map<String, Object> dingyues() {
		List<Object> types = new ArrayList<Object>();
		for (Object o : list(data.get("dingyue_types")))
			types.add(row("id", map(o).get("id"), "name", map(o).get("name"), "api",
					"api/api.php?model=product&act=dy_fields&type=" + map(o).get("id")));
		return answer(200, "", types);
	}

	private Map<String, Object> dingyueType(String id) {
		for (Object o : list(data.get("dingyue_types")))
			if (str(map(o), "id").equals(id))
				return map(o);
		return null;
	}

	/** The fields of one subscription type: departure and destination trees, the two dates. */
	private Map<String, Object> dyFields(Map<String, Object> p) {
		Map<String, Object> type = dingyueType(str(p, "type"));
		if (type == null)
			return answer(400, "类型不存在", "");
		List<Object> fields = new ArrayList<Object>();
		List<Object> wanted = list(type.get("fields"));
		if (wanted.contains("cfd"))
			fields.add(row("view_cfd", row("title", "出发地", "array", areaTree("cfd", "", row("type", type.get("id"))).get("message"))));
		if (wanted.contains("mdd"))
			fields.add(row("view_mdd", row("title", "目的地", "array", areaTree("mdd", "", row("type", type.get("id"))).get("message"))));
		if (wanted.contains("time"))
			fields.add(row("view_time", java.util.Arrays.asList(row("title", "出发日期", "sqltype", "lxdate_start"),
					row("title", "结束日期", "sqltype", "lxdate_end"))));
		return answer(200, "", fields);
	}

	protected Map<String, Object> subscription(String memId, String id) {
		for (Object o : list(data.get("subscriptions")))
			if (str(map(o), "mem_id").equals(memId) && str(map(o), "id").equals(id))
				return map(o);
		return null;
	}

	/** The products of a subscription's type, places and dates. */
	public List<Map<String, Object>> matching(Map<String, Object> dy) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> product : filter(row("type", dy.get("type"), "trip_cfd", str(dy, "cfd"), "trip_mdd", str(dy, "mdd")))) {
			String date = str(product, "date");
			if (date.compareTo(str(dy, "lxdate_start")) >= 0
					&& (str(dy, "lxdate_end").equals("") || date.compareTo(str(dy, "lxdate_end")) <= 0))
				out.add(product);
		}
		return out;
	}

	private Map<String, Object> dyList(Map<String, Object> p) {
		List<Object> rows = new ArrayList<Object>();
		for (Object o : list(data.get("subscriptions"))) {
			Map<String, Object> dy = map(o);
			if (!str(dy, "mem_id").equals(str(p, "mem_id")))
				continue;
			String start = str(dy, "lxdate_start"), end = str(dy, "lxdate_end");
			rows.add(row("id", dy.get("id"), "api", "api/api.php?model=product&act=dy_fields&type=" + dy.get("type"),
					"type", dingyueType(str(dy, "type")).get("name"), "img", base + "files/dy-" + dy.get("type") + ".png",
					"cfd", cityName("cfd", str(dy, "cfd")), "mdd", cityName("mdd", str(dy, "mdd")),
					"lxdate_str", start.equals("") && end.equals("") ? "不限" : start + "至" + end,
					"lxdate_start", start, "lxdate_end", end, "num", String.valueOf(matching(dy).size()),
					"type_id", dy.get("type"), "cfd_id", str(dy, "cfd"), "mdd_id", str(dy, "mdd")));
		}
		return answer(200, "", rows.isEmpty() ? "" : rows);
	}

	/** add_dy and edit_dy set every field: the form sends no field it leaves empty (不限). */
	private Map<String, Object> saveDy(boolean edit, Map<String, Object> p) {
		if (user(str(p, "mem_id")) == null)
			return answer(400, "请先登录", "");
		if (dingyueType(str(p, "type")) == null)
			return answer(400, "请选择类型", "");
		Map<String, Object> dy;
		if (edit) {
			dy = subscription(str(p, "mem_id"), str(p, "dy_id"));
			if (dy == null)
				return answer(400, "订阅不存在", "");
		} else {
			int next = 1;
			for (Object o : list(data.get("subscriptions")))
				next = Math.max(next, num(map(o), "id") + 1);
			dy = row("id", String.valueOf(next), "mem_id", str(p, "mem_id"));
			list(data.get("subscriptions")).add(dy);
		}
		dy.put("type", str(p, "type"));
		for (String k : new String[] { "cfd", "mdd", "lxdate_start", "lxdate_end" })
			dy.put(k, str(p, k));
		return answer(200, edit ? "修改成功" : "订阅成功", "");
	}

	private Map<String, Object> dyDelete(Map<String, Object> p) {
		List<String> ids = java.util.Arrays.asList(str(p, "id").split(","));
		list(data.get("subscriptions")).removeIf(o -> str(map(o), "mem_id").equals(str(p, "mem_id")) && ids.contains(str(map(o), "id")));
		return answer(200, "删除成功", "");
	}

	/** One page (PB_page, 10 rows) of product rows; total is the count of all. */
	protected Map<String, Object> page(List<Map<String, Object>> products, Map<String, Object> p) {
		return page(products, p, "暂无数据", this::productRow);
	}

	/** One page (PB_page, 10 rows) of all, each row made by row; total is the count of all. */
	private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, Object> p, String emptyMessage,
			java.util.function.Function<Map<String, Object>, Object> row) {
		int page = Math.max(1, num(p, "PB_page"));
		List<Object> rows = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++)
			rows.add(row.apply(all.get(i)));
		Map<String, Object> a = answer(200, rows.isEmpty() ? emptyMessage : "", rows.isEmpty() ? "" : rows);
		a.put("total", all.size());
		return a;
	}

	protected Map<String, Object> productRow(Map<String, Object> product) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id_web_trip", "trip_or_yd", "trip_tag", "trip_title_tag", "trip_title",
				"trip_yd", "trip_price_sz", "trip_price_dw", "trip_num_read" })
			r.put(k, product.get(k));
		r.put("trip_img", url(str(product, "trip_img")));
		r.put("trip_review", String.valueOf(reviews(str(product, "id_web_trip")).size()));
		return r;
	}

	protected List<Map<String, Object>> reviews(String productId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : list(data.get("reviews")))
			if (str(map(o), "id").equals(productId))
				out.add(map(o));
		return out;
	}

	protected Map<String, Object> product(String id) {
		for (Object o : list(data.get("products")))
			if (str(map(o), "id_web_trip").equals(id))
				return map(o);
		return null;
	}

	private Map<String, Object> hot(Map<String, Object> p) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Object o : list(data.get("hot"))) {
			Map<String, Object> h = new LinkedHashMap<String, Object>(map(o));
			h.put("img", url(str(h, "img")));
			h.put("num", filter(row("trip_fid", h.get("id"))).size());
			all.add(h);
		}
		return page(all, p, "", h -> h);
	}

	// ---------------------------------------------------------------- files

	private void serveFile(HttpExchange ex, String name) throws Exception {
		byte[] uploaded;
		synchronized (this) {
			uploaded = uploads.get(name);
		}
		if (uploaded != null) {
			send(ex, 200, "image/png", uploaded);
		} else if (name.endsWith(".png") && !name.contains("nophoto")) {
			BufferedImage image = new BufferedImage(200, 140, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
			g.fillRect(0, 0, 200, 140);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		} else if (name.endsWith(".apk") && str(map(data.get("version")), "ver_url").equals("files/" + name)) {
			byte[] apk = new byte[64 * 1024];
			for (int i = 0; i < apk.length; i++)
				apk[i] = (byte) i;
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else if (name.endsWith(".html")) {
			send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + name + "</body></html>").getBytes("UTF-8"));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	// ---------------------------------------------------------------- helpers

	protected String url(String relative) {
		return relative == null || relative.equals("") || relative.startsWith("http") ? relative : base + relative;
	}

	protected static Map<String, Object> answer(int status, String message, Object d) {
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("status", status);
		a.put("message", message);
		a.put("data", d);
		return a;
	}

	protected static Map<String, Object> row(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	protected static List<Object> one(Object o) {
		List<Object> l = new ArrayList<Object>();
		l.add(o);
		return l;
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	protected static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
	}

	protected static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	protected static int num(Map<String, Object> m, String key) {
		String s = str(m, key).trim();
		return s.equals("") ? 0 : (int) Double.parseDouble(s);
	}

	private static void parseForm(String form, Map<String, Object> p) throws Exception {
		if (form == null || form.equals(""))
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Text parts become strings, file parts byte arrays. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, Object> p) throws Exception {
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0)
				continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(head + 4, part.length() - 2);
			if (part.substring(0, head).contains("filename="))
				p.put(key, value.getBytes("ISO-8859-1"));
			else
				p.put(key, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
