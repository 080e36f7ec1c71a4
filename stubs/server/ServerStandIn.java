/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on the JDK's
 * HTTP server. It answers the actions that ServerCommunication posts to <base>/<action> with XML
 * that it computes from the request and from the data file beside it (lessons, exercises,
 * solutions, the registered user, the latest client). Users made by autouser and the graded
 * results are kept while it runs.
 *
 * Start:  java stubs/server/ServerStandIn.java [port] [latest versioncode]
 * The app then takes -Dsolnerex.server=http://localhost:<port>/client/
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerStandIn {

	static final Pattern GAP = Pattern.compile("%([^%\\s]+)%");

	final HttpServer http;
	final Element data;
	final SecureRandom random = new SecureRandom();
	/** username → {password, full name} */
	final Map<String, String[]> users = new HashMap<String, String[]>();
	/** graded exercises: {username, day, credits, totalcredits} */
	final List<String[]> results = new ArrayList<String[]>();
	/** versioncode that getlatestclient offers */
	public volatile int latestVersionCode;
	/** the day that a result counts for (dd.MM.yyyy) */
	public volatile String today = null;

	public ServerStandIn(int port, File dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		for (Element u : children(data, "user")) {
			users.put(u.getAttribute("username"), new String[] { u.getAttribute("password"), u.getAttribute("fullname") });
		}
		latestVersionCode = Integer.parseInt(child(data, "client").getAttribute("versioncode"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn server = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server/data.xml"));
		if (args.length > 1) {
			server.latestVersionCode = Integer.parseInt(args[1]);
		}
		System.out.println("Server stand-in: http://localhost:" + server.port() + "/client/");
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		byte[] body;
		String type = "text/xml; charset=UTF-8";
		int status = 200;
		try {
			if (path.startsWith("/images/")) {
				body = image(Integer.parseInt(path.replaceAll("\\D", "")));
				type = "image/png";
			} else if (path.equals("/download/Solnerex.apk")) {
				body = ("Solnerex, versioncode " + latestVersionCode).getBytes(StandardCharsets.UTF_8);
				type = "application/vnd.android.package-archive";
			} else if (path.startsWith("/client/")) {
				Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><solnerex>" + answer(path.substring(8), form, base) + "</solnerex>")
						.getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = new byte[0];
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The answer to one action of the app. */
	synchronized String answer(String action, Map<String, String> f, String base) throws Exception {
		String user = f.getOrDefault("u", "");
		String lesson = f.getOrDefault("l", "0");
		String exercise = f.getOrDefault("e", "0");
		String hash = hash("1" + f.getOrDefault("c", "") + user + f.getOrDefault("p", "") + lesson + exercise + "1f");
		if (!hash.equals(f.get("h"))) {
			return error("[1] Ungültige Prüfsumme");
		}
		if (action.equals("autouser")) {
			String name = "client-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "@lingoapp.example";
			String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			users.put(name, new String[] { password, "" });
			return "<user>" + el("username", name) + el("password", password) + "</user>";
		}
		if (action.equals("getlatestclient")) {
			return "<androidclient>" + el("versioncode", Integer.toString(latestVersionCode))
					+ el("versionname", child(data, "client").getAttribute("versionname") + "." + latestVersionCode)
					+ el("download", base + "/download/Solnerex.apk") + "</androidclient>";
		}
		String[] account = users.get(user);
		if (account == null || !account[0].equals(f.getOrDefault("p", ""))) {
			return error("[11] Benutzername oder Passwort falsch");
		}
		if (action.equals("getuser")) {
			return "<user>" + el("username", user) + el("fullname", account[1]) + "</user>";
		}
		if (action.equals("getinfo")) {
			int done = 0;
			for (String[] r : results) {
				done += r[0].equals(user) ? 1 : 0;
			}
			String info = account[1].isEmpty()
					? "Die App läuft mit der Zufallskennung " + user + ". Lege ein Benutzerkonto an, um deine Ergebnisse zu behalten."
					: "Angemeldet als " + account[1] + " (" + user + ").";
			return "<user>" + el("info", info + "\nBearbeitete Übungen: " + done) + "</user>";
		}
		if (action.equals("getlessons")) {
			StringBuilder sb = new StringBuilder("<lessons>");
			for (Element l : children(data, "lesson")) {
				sb.append("<lesson>").append(el("id", l.getAttribute("id"))).append(el("title", l.getAttribute("title")))
						.append(el("subject", l.getAttribute("subject"))).append(el("descr", text(l, "descr")))
						.append(el("keywords", text(l, "keywords"))).append(el("explanation", text(l, "explanation")))
						.append("</lesson>");
			}
			return sb.append("</lessons>").toString();
		}
		if (action.equals("getstats")) {
			Map<String, double[]> days = new LinkedHashMap<String, double[]>();
			for (String[] r : results) {
				if (r[0].equals(user)) {
					double[] d = days.computeIfAbsent(r[1], k -> new double[3]);
					d[0]++;
					d[1] += Double.parseDouble(r[2]);
					d[2] += Double.parseDouble(r[3]);
				}
			}
			StringBuilder sb = new StringBuilder("<stats>");
			for (Map.Entry<String, double[]> d : days.entrySet()) {
				sb.append("<stat>").append(el("statdate", d.getKey())).append(el("statcount", Integer.toString((int) d.getValue()[0])))
						.append(el("statpercentage", Long.toString(Math.round(100 * d.getValue()[1] / d.getValue()[2])))).append("</stat>");
			}
			return sb.append("</stats>").toString();
		}
		Element l = null;
		for (Element candidate : children(data, "lesson")) {
			if (candidate.getAttribute("id").equals(lesson)) {
				l = candidate;
			}
		}
		if (l == null) {
			return error("[21] Unbekannter Themenbereich " + lesson + ", bitte wähle deine Themenbereiche");
		}
		List<Element> exercises = children(l, "exercise");
		if (action.equals("getexercise")) {
			return exercise(l, exercises.get(random.nextInt(exercises.size())), base);
		}
		if (action.equals("doexercise")) {
			for (Element e : exercises) {
				if (e.getAttribute("id").equals(exercise)) {
					return grade(user, e, f);
				}
			}
			return error("[22] Unbekannte Übung " + exercise);
		}
		return error("[2] Unbekannte Aktion " + action);
	}

	String exercise(Element l, Element e, String base) {
		String task = text(e, "task");
		List<String> gaps = gaps(task);
		StringBuilder sb = new StringBuilder("<exercise>");
		sb.append(el("id", e.getAttribute("id"))).append(el("placeholders", String.join(",", gaps)))
				.append(el("lesson", l.getAttribute("title"))).append(el("subject", l.getAttribute("subject")))
				.append(el("subjectid", l.getAttribute("subjectid"))).append(el("descr", text(e, "descr")))
				.append(el("task", task)).append(el("explanation", text(e, "explanation")))
				.append(el("lessonexplanation", text(l, "explanation"))).append("</exercise><lessonhints>");
		for (Element hint : children(l, "hint")) {
			sb.append(el("hint", hint.getTextContent()));
		}
		sb.append("</lessonhints><images>");
		for (Element image : children(e, "image")) {
			sb.append(el("image", base + "/images/" + image.getTextContent() + ".png"));
		}
		sb.append("</images><individualtasks>");
		for (String gap : gaps) {
			sb.append(el("t", gap));
		}
		return sb.append("</individualtasks>").toString();
	}

	/** Grades every gap of the exercise: exact answer full, other case partial, else wrong. */
	String grade(String user, Element e, Map<String, String> f) {
		Map<String, String> solutions = new HashMap<String, String>();
		for (Element s : children(e, "solution")) {
			solutions.put(s.getAttribute("gap"), s.getTextContent());
		}
		String task = text(e, "task");
		double credits = 0;
		int total = 0;
		StringBuffer correction = new StringBuffer("<strong>Korrektur</strong>\n");
		Matcher m = GAP.matcher(task);
		while (m.find()) {
			String gap = m.group(1);
			String answer = f.getOrDefault("task" + gap, "").trim();
			String[] accepted = solutions.get(gap).split("\\|");
			String best = gap.startsWith("CB") ? ("X".equals(accepted[0]) ? "[X]" : "[ ]") : accepted[0];
			String shown = gap.startsWith("CB") ? ("X".equals(answer) ? "[X]" : "[ ]") : answer;
			String mark;
			if (answer.isEmpty()) {
				mark = "<notanswered>___</notanswered> <bestsolution>" + best + "</bestsolution>";
			} else if (List.of(accepted).contains(answer)) {
				credits += 1;
				mark = "<full>" + shown + "</full>";
			} else if (!gap.startsWith("CB") && java.util.Arrays.stream(accepted).anyMatch(answer::equalsIgnoreCase)) {
				credits += 0.5;
				mark = "<partial>" + shown + "</partial> <bestsolution>" + best + "</bestsolution>";
			} else {
				mark = "<wrong>" + shown + "</wrong> <bestsolution>" + best + "</bestsolution>";
			}
			total++;
			m.appendReplacement(correction, Matcher.quoteReplacement(mark));
		}
		m.appendTail(correction);
		String day = today != null ? today : new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		results.add(new String[] { user, day, Double.toString(credits), Integer.toString(total) });
		correction.append("\n<credits>").append(credits).append(" von ").append(total).append(" Punkten</credits>");
		return "<exercise>" + el("id", e.getAttribute("id")) + el("correction", correction.toString())
				+ el("credits", Double.toString(credits)) + el("totalcredits", Integer.toString(total)) + "</exercise>";
	}

	/** A plain placeholder picture: one solid colour, a different one for each number. */
	static byte[] image(int n) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((n * 0.17f) % 1f, 0.6f, 0.85f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	static List<String> gaps(String task) {
		List<String> gaps = new ArrayList<String>();
		Matcher m = GAP.matcher(task);
		while (m.find()) {
			gaps.add(m.group(1));
		}
		return gaps;
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static String hash(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String error(String message) {
		return "<errors>" + el("error", message) + "</errors>";
	}

	static String el(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getParentNode() == parent) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		return children(parent, name).get(0);
	}

	static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
	}
}
