/*
 * Stands in for the game's own server (fixed in the code as http://203.0.113.10/, now read through
 * utils.Constants.getServerUrl() from the system property officespin.server.url): a loopback HTTP
 * server that serves the sponsor of the day by country code (GET sponsors//<CC>, SponsorModel
 * JSON), records sponsor click and impression reports (POST sponsors//fb|web|impression/<id>) and
 * takes video uploads (POST upload, multipart/form-data).
 */
package stubs;

import com.google.gson.Gson;
import com.seltaren.officespin.model.SponsorModel;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class GameServerStub extends LoopbackHttp {

	/** The setting utils.Constants.getServerUrl() reads. */
	public static final String PROPERTY = "officespin.server.url";

	/** A video upload as the server received it. */
	public static final class Upload {
		public final String fileName;
		public final int size;
		/** The text parts: cityId, wager, lastReport, isDailyChallenge, isHost, isMultiPlayer. */
		public final Map<String, String> fields;

		Upload(String fileName, int size, Map<String, String> fields) {
			this.fileName = fileName;
			this.size = size;
			this.fields = fields;
		}
	}

	/** Sponsor of the day by upper-case country code; a test may put, replace or remove entries. */
	public final Map<String, SponsorModel> sponsors = new ConcurrentHashMap<String, SponsorModel>();
	/** Reports received, in order, as "<type>/<id>": "fb/3", "web/3", "impression/3". */
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

	private final Gson gson = new Gson();

	public GameServerStub() throws IOException {
		super();
		String[][] table = {
				{ "RO", "Carpathian Coffee", "Wake up and spin!", "0xC0392B" },
				{ "DE", "Rhein Rollers", "Chairs that keep turning.", "0x2E86C1" },
				{ "FR", "Seine Seats", "Sit, spin, win.", "0x8E44AD" },
				{ "GB", "Thames Tea", "A cup for every turn.", "0x27AE60" },
				{ "IT", "Tevere Gelato", "Cool down after the spin.", "0xF39C12" },
				{ "ES", "Sol Sneakers", "Quick feet, quick turns.", "0xD35400" },
				{ "NL", "Tulip Desks", "Your office, your arena.", "0x16A085" } };
		for (int i = 0; i < table.length; i++) {
			sponsors.put(table[i][0], sponsor(String.valueOf(i + 1), table[i][0], table[i][1], table[i][2],
					Color.decode(table[i][3])));
		}
	}

	/** Starts a stand-in and points the app's server setting at it. */
	public static GameServerStub install() throws IOException {
		GameServerStub stub = new GameServerStub();
		System.setProperty(PROPERTY, stub.url());
		return stub;
	}

	/** A sponsor for today with a logo of one solid colour, as the server would send it. */
	public static SponsorModel sponsor(String id, String country, String name, String catchPhrase, Color color) {
		SponsorModel s = new SponsorModel();
		s.id = id;
		s.country = country;
		s.companyName = name;
		s.catchPhrase = catchPhrase;
		s.logo = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg(color));
		s.facebookPageId = "10000" + id;
		s.facebookPageUrl = "http://example.com/sponsor/" + id + "/facebook";
		s.websiteUrl = "http://example.com/sponsor/" + id;
		s.dateFrom = s.dateTo = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		s.impressions = s.impressionsFb = s.impressionsWeb = "0";
		return s;
	}

	private static byte[] jpeg(Color color) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	@Override
	void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.equals("/upload") && method.equals("POST")) {
			upload(ex);
		} else if (path.startsWith("/sponsors/")) {
			String[] rest = path.substring("/sponsors/".length()).replaceFirst("^/+", "").split("/");
			if (rest.length == 1 && method.equals("GET")) {
				SponsorModel s = sponsors.get(rest[0].toUpperCase());
				if (s == null) {
					send(ex, 404, "application/json", "{\"error\":\"no sponsor for " + rest[0] + "\"}");
				} else {
					send(ex, 200, "application/json", gson.toJson(s));
				}
			} else if (rest.length == 2 && method.equals("POST")) {
				report(ex, rest[0], rest[1]);
			} else {
				send(ex, 405, "text/plain", "");
			}
		} else {
			send(ex, 404, "text/plain", "");
		}
	}

	private void report(HttpExchange ex, String type, String id) throws IOException {
		ex.getRequestBody().readAllBytes();
		if (!type.equals("fb") && !type.equals("web") && !type.equals("impression")) {
			send(ex, 404, "text/plain", "");
			return;
		}
		reports.add(type + "/" + id);
		SponsorModel s = null;
		for (SponsorModel each : sponsors.values()) {
			if (id.equals(each.id)) {
				s = each;
			}
		}
		if (s == null) {
			send(ex, 404, "application/json", "{\"error\":\"no sponsor " + id + "\"}");
			return;
		}
		synchronized (s) {
			if (type.equals("fb")) {
				s.impressionsFb = String.valueOf(count(s.impressionsFb) + 1);
			} else if (type.equals("web")) {
				s.impressionsWeb = String.valueOf(count(s.impressionsWeb) + 1);
			} else {
				s.impressions = String.valueOf(count(s.impressions) + 1);
			}
		}
		send(ex, 200, "application/json", "{\"response\":\"1\"}");
	}

	private static int count(String value) {
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private void upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!isMultipart(ex)) {
			send(ex, 200, "application/json", "{\"response\":\"0\",\"message\":\"Expected multipart/form-data\"}");
			return;
		}
		String fileName = null;
		int size = 0;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Part part : multipart(ex, body)) {
			if ("video".equals(part.name) && part.fileName != null) {
				fileName = part.fileName;
				size = part.data.length;
			} else if (part.fileName == null) {
				fields.put(part.name, part.text());
			}
		}
		if (fileName == null || size == 0) {
			send(ex, 200, "application/json", "{\"response\":\"0\",\"message\":\"No video received\"}");
			return;
		}
		uploads.add(new Upload(fileName, size, fields));
		send(ex, 200, "application/json", "{\"response\":\"1\",\"message\":\"Video received\"}");
	}
}
