/*
 * Stand-in for the stream-app service (StringConst's base URL, http://streamapp.example/), which
 * can't be had here. A small server on com.sun.net.httpserver, started on 127.0.0.1 by the tests
 * and the start command; runs reach it through the Java proxy setting (http.proxyHost and
 * http.proxyPort), so no URL in the project changes. It answers by path, whatever the host, from
 * the folder it is started with:
 *
 *   apps/<appid>/<version>/...   the files of an app at each version it holds; manifest.json gives
 *                                name, description and launch_path (index.html without one)
 *   base/<version>.apk           base packages (optional)
 *
 *   /apps/json?appid=                  appstream.json of the newest version: the index page with
 *                                      manifest.json and the files it refers to (src/href), each
 *                                      other .html page with its files and the pages it links, the
 *                                      rest as idle files, and the URLs of the three zips below
 *   /apps/file/<appid>/<version>/<path>                         one file
 *   /apps/zip/<appid>/<version>/index.zip|pages.zip|idle.zip    those groups of files; index.zip
 *                                      answers 500 when the package lacks its index page
 *   /apps/wgt?appid=, /w2a/index/v2?appid=   the whole newest version as a zip
 *   /apps/detail?appid=                name, summary, version and size of the newest version
 *   /v2/apps/detail (POST appids=[..]) {"list":[{appid, name, version, sortindex}]} of those held
 *   /check/update/list/v2?apps=[{appid, version}..]&plus_version=
 *                                      for each app older than the newest version held: a wgtu patch
 *                                      when the sent version is held too, else the full wgt, with the
 *                                      new sitemap; and the newest base package when it is newer
 *                                      than plus_version (code 0), else code 1
 *   /apps/update/<appid>/<from>/<to>.wgtu   update.xml listing the files gone since <from>, and www/
 *                                      with the files added or changed
 *   /apps/update/<appid>/<to>.wgt     the whole version
 *   /base/<file>                       a base package
 *   /collect/...                       statistics and crash reports: "ok"
 *
 * Anything unknown answers 404. Every request is kept in the order received (requests()).
 */
package streamapps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StreamAppService {
	private static final Pattern LINK = Pattern.compile("(?:src|href)\\s*=\\s*\"([^\"#?:]+)\"");

	private final HttpServer server;
	private final File apps;
	private final File base;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	public StreamAppService(File data) throws IOException {
		apps = new File(data, "apps");
		base = new File(data, "base");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** "path?query" of every request so far. */
	public List<String> requests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> params = params(query);
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(params(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		}
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		byte[] body;
		int status = 200;
		try {
			body = answer(path, params, host);
			if (body == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (IllegalStateException e) {
			status = 500;
			body = e.getMessage().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private byte[] answer(String path, Map<String, String> params, String host) throws IOException {
		String appid = params.get("appid");
		if (path.startsWith("/collect/")) {
			return "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/apps/json")) {
			File dir = newest(appid);
			return dir == null ? null : utf8(appstreamJson(appid, dir, host).toJSONString());
		} else if (path.equals("/apps/wgt") || path.equals("/w2a/index/v2")) {
			File dir = newest(appid);
			return dir == null ? null : zip(dir, files(dir), "");
		} else if (path.equals("/apps/detail")) {
			File dir = newest(appid);
			return dir == null ? null : utf8(detail(appid, dir).toJSONString());
		} else if (path.equals("/v2/apps/detail")) {
			return utf8(details(JSON.parseArray(params.get("appids"))).toJSONString());
		} else if (path.equals("/check/update/list/v2")) {
			return utf8(updates(JSON.parseArray(params.get("apps")), params.get("plus_version"), host).toJSONString());
		}
		String[] p = path.substring(1).split("/", 5);
		if (p.length == 5 && p[0].equals("apps") && p[1].equals("file")) {
			File file = new File(apps, p[2] + "/" + p[3] + "/" + p[4]);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} else if (p.length == 5 && p[0].equals("apps") && p[1].equals("zip")) {
			return groupZip(p[2], new File(apps, p[2] + "/" + p[3]), p[4], host);
		} else if (p.length == 4 && p[0].equals("apps") && p[1].equals("update") && p[3].endsWith(".wgt")) {
			File dir = new File(apps, p[2] + "/" + p[3].substring(0, p[3].length() - 4));
			return dir.isDirectory() ? zip(dir, files(dir), "") : null;
		} else if (p.length == 5 && p[0].equals("apps") && p[1].equals("update") && p[4].endsWith(".wgtu")) {
			File from = new File(apps, p[2] + "/" + p[3]);
			File to = new File(apps, p[2] + "/" + p[4].substring(0, p[4].length() - 5));
			return from.isDirectory() && to.isDirectory() ? patch(p[2], from, to) : null;
		} else if (p.length == 2 && p[0].equals("base")) {
			File file = new File(base, p[1]);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		return null;
	}

	/** The newest version folder of an app, or null when the app is not held. */
	private File newest(String appid) {
		File[] versions = appid == null || appid.isEmpty() ? null : new File(apps, appid).listFiles(File::isDirectory);
		File best = null;
		for (File dir : versions == null ? new File[0] : versions) {
			if (best == null || compare(dir.getName(), best.getName()) > 0) {
				best = dir;
			}
		}
		return best;
	}

	private JSONObject manifest(File dir) throws IOException {
		File file = new File(dir, "manifest.json");
		return file.isFile() ? JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
	}

	private JSONObject appstreamJson(String appid, File dir, String host) throws IOException {
		String root = host + "apps/file/" + appid + "/" + dir.getName() + "/";
		String zips = host + "apps/zip/" + appid + "/" + dir.getName() + "/";
		List<String> files = files(dir);
		String indexHref = manifest(dir).getString("launch_path");
		if (indexHref == null) {
			indexHref = "index.html";
		}
		Set<String> used = new LinkedHashSet<String>();
		used.add("manifest.json");
		JSONObject index = page(dir, indexHref, files, used);
		index.getJSONArray("resources").add(0, "manifest.json");
		index.put("zip", zips + "index.zip");
		JSONObject pages = new JSONObject(true);
		for (String file : files) {
			if (file.endsWith(".html") && !file.equals(indexHref)) {
				pages.put(file, page(dir, file, files, used));
			}
		}
		JSONArray idle = new JSONArray();
		for (String file : files) {
			if (!used.contains(file)) {
				idle.add(file);
			}
		}
		JSONObject json = new JSONObject(true);
		json.put("rooturl", root);
		json.put("index", index);
		if (!pages.isEmpty()) {
			json.put("pages", pages);
			index.put("zip_pages", zips + "pages.zip");
		}
		if (!idle.isEmpty()) {
			JSONObject idleJson = new JSONObject();
			idleJson.put("resources", idle);
			json.put("idle", idleJson);
			index.put("zip_idle", zips + "idle.zip");
		}
		return json;
	}

	/** A page of appstream.json: its href, the files it refers to and the pages it links. */
	private JSONObject page(File dir, String href, List<String> files, Set<String> used) throws IOException {
		JSONArray resources = new JSONArray();
		JSONArray refer = new JSONArray();
		used.add(href);
		File file = new File(dir, href);
		if (file.isFile()) {
			String folder = href.contains("/") ? href.substring(0, href.lastIndexOf('/') + 1) : "";
			Matcher m = LINK.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				String target = new File("/" + folder + m.group(1)).toPath().normalize().toString().substring(1);
				if (!files.contains(target) || target.equals(href)) {
					continue;
				}
				if (target.endsWith(".html")) {
					refer.add(target);
				} else if (!resources.contains(target)) {
					resources.add(target);
					used.add(target);
				}
			}
		}
		JSONObject page = new JSONObject(true);
		page.put("href", href);
		page.put("resources", resources);
		page.put("refer", refer);
		return page;
	}

	private byte[] groupZip(String appid, File dir, String name, String host) throws IOException {
		if (!dir.isDirectory()) {
			return null;
		}
		JSONObject json = appstreamJson(appid, dir, host);
		JSONObject index = json.getJSONObject("index");
		List<String> group = new ArrayList<String>();
		if (name.equals("index.zip")) {
			if (!new File(dir, index.getString("href")).isFile()) {
				throw new IllegalStateException("cannot build index.zip: the package has no " + index.getString("href"));
			}
			group.add(index.getString("href"));
			group.addAll(index.getJSONArray("resources").toJavaList(String.class));
		} else if (name.equals("pages.zip") && json.containsKey("pages")) {
			for (Object page : json.getJSONObject("pages").values()) {
				group.add(((JSONObject) page).getString("href"));
				group.addAll(((JSONObject) page).getJSONArray("resources").toJavaList(String.class));
			}
		} else if (name.equals("idle.zip") && json.containsKey("idle")) {
			group.addAll(json.getJSONObject("idle").getJSONArray("resources").toJavaList(String.class));
		} else {
			return null;
		}
		return zip(dir, group, "");
	}

	private JSONObject detail(String appid, File dir) throws IOException {
		JSONObject manifest = manifest(dir);
		long size = 0;
		for (String file : files(dir)) {
			size += new File(dir, file).length();
		}
		JSONObject json = new JSONObject(true);
		json.put("appid", appid);
		json.put("name", manifest.getString("name"));
		json.put("summary", manifest.getString("description"));
		json.put("version", dir.getName());
		json.put("size", size);
		return json;
	}

	private JSONObject details(JSONArray appids) throws IOException {
		String[] held = apps.list();
		List<String> order = held == null ? new ArrayList<String>() : Arrays.asList(held);
		order.sort(null);
		JSONArray list = new JSONArray();
		for (Object id : appids == null ? new JSONArray() : appids) {
			File dir = newest(String.valueOf(id));
			if (dir != null) {
				JSONObject app = detail(String.valueOf(id), dir);
				app.put("sortindex", String.valueOf(order.indexOf(String.valueOf(id)) + 1));
				list.add(app);
			}
		}
		JSONObject json = new JSONObject();
		json.put("list", list);
		return json;
	}

	private JSONObject updates(JSONArray sent, String plusVersion, String host) {
		JSONArray list = new JSONArray();
		for (Object entry : sent == null ? new JSONArray() : sent) {
			String appid = ((JSONObject) entry).getString("appid");
			String version = ((JSONObject) entry).getString("version");
			File dir = newest(appid);
			if (dir == null || compare(dir.getName(), version) <= 0) {
				continue;
			}
			boolean patch = version != null && new File(apps, appid + "/" + version).isDirectory();
			JSONObject app = new JSONObject(true);
			app.put("appid", appid);
			app.put("package", patch ? "wgtu" : "wgt");
			app.put("url", host + "apps/update/" + appid + "/" + (patch ? version + "/" + dir.getName() + ".wgtu" : dir.getName() + ".wgt"));
			JSONObject sitemap = new JSONObject(true);
			sitemap.put("appid", appid);
			sitemap.put("version", dir.getName());
			JSONArray pages = new JSONArray();
			for (String file : files(dir)) {
				if (file.endsWith(".html")) {
					pages.add(file);
				}
			}
			sitemap.put("pages", pages);
			app.put("sitemap", sitemap);
			list.add(app);
		}
		JSONObject baseStatus = new JSONObject(true);
		String[] packages = base.list();
		String newestBase = null;
		for (String name : packages == null ? new String[0] : packages) {
			if (name.endsWith(".apk") && (newestBase == null || compare(name, newestBase) > 0)) {
				newestBase = name;
			}
		}
		boolean newer = newestBase != null && compare(newestBase.substring(0, newestBase.length() - 4), plusVersion) > 0;
		baseStatus.put("code", newer ? 0 : 1);
		if (newer) {
			baseStatus.put("url", host + "base/" + newestBase);
		}
		JSONObject json = new JSONObject(true);
		json.put("base", baseStatus);
		json.put("apps", list);
		return json;
	}

	/** A wgtu patch from one version to another. */
	private byte[] patch(String appid, File from, File to) throws IOException {
		List<String> oldFiles = files(from);
		List<String> newFiles = files(to);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update appid=\"" + appid
				+ "\" version=\"" + to.getName() + "\">\n<remove>\n");
		for (String file : oldFiles) {
			if (!newFiles.contains(file)) {
				xml.append("<item path=\"").append(file).append("\"/>\n");
			}
		}
		xml.append("</remove>\n</update>\n");
		List<String> changed = new ArrayList<String>();
		for (String file : newFiles) {
			File old = new File(from, file);
			if (!old.isFile() || !Arrays.equals(Files.readAllBytes(old.toPath()), Files.readAllBytes(new File(to, file).toPath()))) {
				changed.add(file);
			}
		}
		Map<String, byte[]> extra = new HashMap<String, byte[]>();
		extra.put("update.xml", utf8(xml.toString()));
		return zip(to, changed, "www/", extra);
	}

	private byte[] zip(File dir, List<String> files, String prefix) throws IOException {
		return zip(dir, files, prefix, new HashMap<String, byte[]>());
	}

	private byte[] zip(File dir, List<String> files, String prefix, Map<String, byte[]> extra) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> entry : extra.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			zip.write(entry.getValue());
			zip.closeEntry();
		}
		for (String file : new LinkedHashSet<String>(files)) {
			File source = new File(dir, file);
			if (source.isFile()) {
				zip.putNextEntry(new ZipEntry(prefix + file));
				zip.write(Files.readAllBytes(source.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The files under dir as sorted relative paths with "/". */
	private static List<String> files(File dir) {
		List<String> list = new ArrayList<String>();
		collect(dir, "", list);
		list.sort(null);
		return list;
	}

	private static void collect(File dir, String prefix, List<String> list) {
		File[] children = dir.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				collect(child, prefix + child.getName() + "/", list);
			} else {
				list.add(prefix + child.getName());
			}
		}
	}

	/** Compares dot-separated version numbers ("1.10" > "1.9"); anything not a number counts as 0. */
	private static int compare(String a, String b) {
		String[] pa = a == null ? new String[0] : a.split("\\.");
		String[] pb = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Integer.compare(number(i < pa.length ? pa[i] : "0"), number(i < pb.length ? pb[i] : "0"));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
