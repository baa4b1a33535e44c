/*
 * Stand-in for the driving-school training platform (http://platform.example/services/...), which
 * can't be had here. A small working replacement on com.sun.net.httpserver, started on 127.0.0.1
 * by the tests and the start command; runs reach it through the Java proxy setting
 * (http.proxyHost/http.proxyPort), so no URL in the plug-in changes.
 *
 * It keeps the students of the data file it is started with (a JSON file: idcard, subject,
 * statuses, minutes, the face photo's file beside it, area and school codes) and answers the
 * plug-in's requests from what it receives: a student's figures, the course page and the face
 * photo it serves itself, the time, face upload and comparison, and the sign-in/out photos,
 * training photos and training scores it records. An unknown student or a missing field gives an
 * errorcode other than 0 with a message.
 */
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TrainingPlatform {
	private static final String BASE = "http://platform.example/services";

	private final HttpServer server;
	private final File folder;
	private final Map<String, JSONObject> students = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> faces = new HashMap<String, byte[]>();
	// minutes recorded for each trainid, so a later upload of the same training adds only the rest
	private final Map<String, Integer> trainMinutes = new HashMap<String, Integer>();
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();

	public TrainingPlatform(File dataFile) throws IOException {
		folder = dataFile.getAbsoluteFile().getParentFile();
		JSONArray list = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("students");
		for (int i = 0; i < list.size(); i++) {
			JSONObject student = list.getJSONObject(i);
			students.put(student.getString("idcard"), student);
			faces.put(student.getString("idcard"), Files.readAllBytes(new File(folder, student.getString("photo")).toPath()));
		}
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

	/** The student's current figures. */
	public synchronized JSONObject student(String idcard) {
		return (JSONObject) students.get(idcard).clone();
	}

	/** What was recorded under one service path, e.g. "sign/theorySignInOut", in order. */
	public synchronized List<JSONObject> records(String path) {
		List<JSONObject> list = records.get(path);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/services/", "");
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.startsWith("photo/")) {
				byte[] photo = faces.get(path.substring("photo/".length()));
				send(exchange, photo == null ? 404 : 200, photo == null ? new byte[0] : photo, "image/jpeg");
			} else if (path.startsWith("course/")) {
				send(exchange, 200, ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
			} else {
				JSONObject request = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
				JSONObject reply;
				synchronized (this) {
					reply = answer(path, request);
				}
				send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
			}
		} catch (RuntimeException e) {
			send(exchange, 200, error(9, "请求无法处理: " + e.getMessage()).toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	private JSONObject answer(String path, JSONObject request) {
		switch (path) {
		case "systemtime/now":
			return ok().fluentPut("systemtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		case "trainperiod/stuAppTrain": {
			JSONObject problem = check(request, true, "idcard", "subject");
			if (problem != null) {
				return problem;
			}
			JSONObject student = students.get(request.getString("idcard"));
			JSONObject reply = ok();
			for (String key : new String[] { "trainStatus", "regulateValidStatus", "duration", "todayTotalTime",
					"areaCodeTown", "areaCodeCity", "areaCodeProvince", "schoolInscode" }) {
				reply.put(key, student.get(key));
			}
			return reply.fluentPut("collectPhotoPath", BASE + "/photo/" + request.getString("idcard"));
		}
		case "trainperiod/stuWatchVideo": {
			JSONObject problem = check(request, true, "idcard", "subject");
			if (problem != null) {
				return problem;
			}
			return ok().fluentPut("vediourl", BASE + "/course/" + request.getString("subject") + ".html")
					.fluentPut("timingHours", students.get(request.getString("idcard")).getString("timingHours"));
		}
		case "faceRecognition/appUploadingStuFace": {
			JSONObject problem = check(request, true, "idcard", "photo");
			if (problem != null) {
				return problem;
			}
			faces.put(request.getString("idcard"), Base64.getDecoder().decode(request.getString("photo")));
			return ok();
		}
		case "faceRecognition/appStuFace": {
			JSONObject problem = check(request, true, "idcard", "photo");
			if (problem != null) {
				return problem;
			}
			double[] stored = feature(faces.get(request.getString("idcard")));
			double[] taken = feature(Base64.getDecoder().decode(request.getString("photo")));
			if (taken == null) {
				return error(5, "未检测到人脸");
			}
			if (stored == null || score(stored, taken) <= 0.6) {
				return error(6, "人脸比对不通过");
			}
			return ok();
		}
		case "sign/theorySignInOut":
			return record(path, request, check(request, true, "id", "signInOutType", "idcard", "photo"));
		case "trainphototemp/trainPhotoTemp":
			return record(path, request, check(request, false, "recordid", "trainid", "photo"));
		case "trainperiod/appStuTheoryTrain": {
			JSONObject problem = check(request, true, "trainid", "idcard", "subject", "traintimes");
			if (problem == null) {
				int minutes = request.getIntValue("traintimes");
				Integer before = trainMinutes.put(request.getString("trainid"), minutes);
				int added = minutes - (before == null ? 0 : before);
				JSONObject student = students.get(request.getString("idcard"));
				student.put("duration", student.getIntValue("duration") + added);
				student.put("todayTotalTime", student.getIntValue("todayTotalTime") + added);
			}
			return record(path, request, problem);
		}
		default:
			return error(404, "未知接口: " + path);
		}
	}

	private JSONObject check(JSONObject request, boolean student, String... keys) {
		for (String key : keys) {
			if (request.getString(key) == null || request.getString(key).isEmpty()) {
				return error(2, "缺少参数: " + key);
			}
		}
		if (student && !students.containsKey(request.getString("idcard"))) {
			return error(3, "学员不存在: " + request.getString("idcard"));
		}
		return null;
	}

	private JSONObject record(String path, JSONObject request, JSONObject problem) {
		if (problem != null) {
			return problem;
		}
		records.computeIfAbsent(path, k -> new ArrayList<JSONObject>()).add(request);
		return ok();
	}

	private static JSONObject ok() {
		return new JSONObject().fluentPut("errorcode", 0).fluentPut("message", "成功");
	}

	private static JSONObject error(int code, String message) {
		return new JSONObject().fluentPut("errorcode", code).fluentPut("message", message);
	}

	/**
	 * The same kind of pixel comparison as the plug-in's face engine: the face is the bounding box
	 * of the pixels that stand out from the picture's border, averaged onto a 16x16 grid of
	 * luma and normalised. Null when the picture can't be read or holds no face.
	 */
	static double[] feature(byte[] picture) {
		BufferedImage image;
		try {
			image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
		} catch (IOException e) {
			image = null;
		}
		if (image == null || image.getWidth() < 32 || image.getHeight() < 32) {
			return null;
		}
		int w = image.getWidth(), h = image.getHeight();
		int[][] luma = new int[h][w];
		long border = 0;
		int n = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = image.getRGB(x, y);
				luma[y][x] = (299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000;
				if (y < 4 || y >= h - 4 || x < 4 || x >= w - 4) {
					border += luma[y][x];
					n++;
				}
			}
		}
		int background = (int) (border / n), left = w, top = h, right = -1, bottom = -1;
		for (int y = 4; y < h - 4; y++) {
			for (int x = 4; x < w - 4; x++) {
				if (Math.abs(luma[y][x] - background) > 40) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right - left < 16 || bottom - top < 16) {
			return null;
		}
		double[] cells = new double[256];
		double mean = 0;
		for (int gy = 0; gy < 16; gy++) {
			for (int gx = 0; gx < 16; gx++) {
				int x0 = left + (right + 1 - left) * gx / 16, x1 = left + (right + 1 - left) * (gx + 1) / 16;
				int y0 = top + (bottom + 1 - top) * gy / 16, y1 = top + (bottom + 1 - top) * (gy + 1) / 16;
				double sum = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						sum += luma[y][x];
					}
				}
				cells[gy * 16 + gx] = sum / ((x1 - x0) * (y1 - y0));
				mean += cells[gy * 16 + gx] / 256;
			}
		}
		for (int i = 0; i < cells.length; i++) {
			cells[i] -= mean;
		}
		return cells;
	}

	/** The correlation of two features, from 0 to 1. */
	static double score(double[] a, double[] b) {
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < a.length; i++) {
			ab += a[i] * b[i];
			aa += a[i] * a[i];
			bb += b[i] * b[i];
		}
		return aa == 0 || bb == 0 ? 0 : Math.max(0, ab / Math.sqrt(aa * bb));
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
