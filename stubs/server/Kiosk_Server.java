package server;

// Stand-in for the kiosk vendor's server, which can't be had here: a small working replacement
// that keeps its own state (tablets, pairing, kiosk assignment) and computes each answer from the
// request and that state. Its data (pairing PIN, exit PIN, when a paired tablet gets its kiosk,
// tablets it already knows) lies in server.properties beside it. Hosts named by the app point
// here through stubs/hosts. Run alone with: java stubs/server/Kiosk_Server.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Kiosk_Server {

	/** What the server knows of one tablet. */
	public static class Tablet {
		public int Status_Bits;
		public int Checks_Since_Pairing;
		/** The app update offered at each check (checkv2's newapp), 0 for none. */
		public int New_App;
		public boolean Message_Sent;
	}

	/** One visitor's entry as the server stored it. */
	public static class Entry {
		public final Map<String, String> Fields;
		Entry(Map<String, String> Fields) {
			this.Fields = Fields;
		}
	}

	/** A coupon issued to a visitor. */
	public static class Coupon {
		public final String Guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		public final String Mobile, Name, Description;
		public final long Issued, Ends;
		public long Redeemed;
		Coupon(String Mobile, String[] Offer) {
			this.Mobile = Mobile;
			Name = Offer[0];
			Description = Offer[1];
			Issued = System.currentTimeMillis();
			Ends = Issued + Long.parseLong(Offer[3]) * 86400000L;
		}
	}

	public final Properties Data = new Properties();
	public final Properties Offers = new Properties();
	public final List<Coupon> Coupons = new CopyOnWriteArrayList<>();
	public final Map<String, Tablet> Tablets = new ConcurrentHashMap<>();
	public final List<Entry> Entries = new CopyOnWriteArrayList<>();
	private final String Dir;
	private HttpServer Http;
	private HttpsServer Https;

	public Kiosk_Server(String Dir) throws IOException {
		this.Dir = Dir;
		try (InputStream In = new FileInputStream(Dir + "/server.properties")) {
			Data.load(In);
		}
		try (InputStream In = new FileInputStream(Dir + "/coupons.properties")) {
			Offers.load(In);
		}
		for (String Key : Data.stringPropertyNames()) {
			if (Key.startsWith("tablet.")) {
				Tablet T = new Tablet();
				T.Status_Bits = Integer.decode(Data.getProperty(Key));
				T.New_App = Integer.parseInt(Data.getProperty("newapp." + Key.substring("tablet.".length()), "0"));
				Tablets.put(Key.substring("tablet.".length()), T);
			}
		}
	}

	/** Starts a server from Dir unless something already answers on the port; null if it does. */
	public static Kiosk_Server Start_If_Needed(String Dir) throws IOException {
		try (Socket Probe = new Socket("127.0.0.1", 80)) {
			return null;
		} catch (IOException Nothing_There) {
			Kiosk_Server Server = new Kiosk_Server(Dir);
			Server.Start();
			return Server;
		}
	}

	/**
	 * Serves HTTP on 127.0.0.1:80 and, when the keystore named by server.properties (made by the
	 * build with keytool) is there, HTTPS on 127.0.0.1:443 for sync-host.example.
	 */
	public void Start() throws IOException {
		Http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		Http.createContext("/", this::Handle);
		Http.start();
		Path Keystore = Path.of(Data.getProperty("keystore"));
		if (Files.exists(Keystore)) {
			try {
				char[] Password = Data.getProperty("keystore_password").toCharArray();
				KeyStore Keys = KeyStore.getInstance("PKCS12");
				try (InputStream In = Files.newInputStream(Keystore)) {
					Keys.load(In, Password);
				}
				KeyManagerFactory Key_Managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				Key_Managers.init(Keys, Password);
				SSLContext Tls = SSLContext.getInstance("TLS");
				Tls.init(Key_Managers.getKeyManagers(), null, null);
				Https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				Https.setHttpsConfigurator(new HttpsConfigurator(Tls));
				Https.createContext("/", this::Handle);
				Https.start();
			} catch (GeneralSecurityException Bad_Keystore) {
				throw new IOException(Bad_Keystore);
			}
		}
	}

	public void Stop() {
		Http.stop(0);
		if (Https != null) Https.stop(0);
	}

	public static void main(String[] Args) throws IOException {
		new Kiosk_Server(Args.length > 0 ? Args[0] : "stubs/server").Start();
		System.out.println("kiosk server on 127.0.0.1:80");
	}

	private void Handle(HttpExchange Ex) throws IOException {
		String Request_Path = Ex.getRequestURI().getPath();
		if (Request_Path.equals("/setup/") || Request_Path.equals("/betatest/")) {
			Send(Ex, Files.readAllBytes(Path.of(Data.getProperty("update_package"))));
			return;
		}
		if (Request_Path.startsWith("/images/")) {
			Path Image = Path.of(Dir, "images", Path.of(Request_Path).getFileName().toString());
			if (Files.exists(Image)) {
				Send(Ex, Files.readAllBytes(Image));
			} else {
				Ex.sendResponseHeaders(404, -1);
				Ex.close();
			}
			return;
		}
		String Answer;
		try {
			Map<String, String> Form = Parse_Form(new String(Ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Answer = Answer(Request_Path, Form);
		} catch (RuntimeException Bad) {
			Answer = "err=" + Bad.getMessage();
		}
		Send(Ex, Answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void Send(HttpExchange Ex, byte[] Body) throws IOException {
		Ex.sendResponseHeaders(200, Body.length);
		try (OutputStream Out = Ex.getResponseBody()) {
			Out.write(Body);
		}
	}

	static Map<String, String> Parse_Form(String Body) {
		Map<String, String> Form = new LinkedHashMap<>();
		for (String Pair : Body.split("&")) {
			int Eq = Pair.indexOf('=');
			if (Eq > 0) {
				Form.put(URLDecoder.decode(Pair.substring(0, Eq), StandardCharsets.UTF_8),
						URLDecoder.decode(Pair.substring(Eq + 1), StandardCharsets.UTF_8));
			}
		}
		return Form;
	}

	/** Upper-case hex CRC32 of the text, as the app computes it. */
	public static String Crc_Hex(String Text) {
		CRC32 Crc = new CRC32();
		Crc.update(Text.getBytes());
		return Long.toHexString(Crc.getValue()).toUpperCase();
	}

	synchronized String Answer(String Path, Map<String, String> Form) {
		switch (Path) {
			case "/remote/register.asp": return Register(Form);
			case "/remote/register2.asp": return Pair(Form);
			case "/remote/checkv2.asp": return Check(Form);
			case "/remote/kiosk_loader.asp": Known(Form); return Kiosk(Form);
			case "/remote/submit.asp": return Submit(Form);
			case "/remote/submit2.asp": return Coupon_List(Form);
			case "/remote/resync_db.asp": return Resync(Form);
			default: throw new RuntimeException("Unknown Request " + Path);
		}
	}

	private String Register(Map<String, String> Form) {
		String Guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		Tablets.put(Guid, new Tablet());
		return "guid=" + Guid + "&status=0";
	}

	private Tablet Known(Map<String, String> Form) {
		Tablet T = Tablets.get(Form.getOrDefault("tuid", ""));
		if (T == null) throw new RuntimeException("ID Not Found");
		return T;
	}

	private String Pair(Map<String, String> Form) {
		Tablet T = Known(Form);
		if (!Form.getOrDefault("other", "").equals(Data.getProperty("pairing_pin"))) {
			return "status=" + T.Status_Bits + "&msg=" + Data.getProperty("wrong_pin_msg");
		}
		T.Status_Bits = (T.Status_Bits & ~3) | 1;
		T.Checks_Since_Pairing = 0;
		return "status=" + T.Status_Bits;
	}

	private String Check(Map<String, String> Form) {
		Tablet T = Known(Form);
		if ((T.Status_Bits & 3) == 1
				&& ++T.Checks_Since_Pairing >= Integer.parseInt(Data.getProperty("assign_after_checks"))) {
			T.Status_Bits |= 3 | Integer.decode(Data.getProperty("assigned_status_bits", "0"));
		}
		StringBuilder Out = new StringBuilder("status=" + T.Status_Bits);
		Out.append("&version=").append(Kiosk_Value(Kiosk(Form), "tver_num"));
		Out.append("&kiosk_version=").append(Kiosk_Value(Kiosk(Form), "version_num"));
		Out.append("&ext=").append(Crc_Hex(Data.getProperty("exit_pin")));
		if (T.New_App > 0) Out.append("&newapp=").append(T.New_App);
		if ((T.Status_Bits & 3) != 0 && !T.Message_Sent && !Data.getProperty("check_msg", "").isEmpty()) {
			T.Message_Sent = true;
			Out.append("&msg=").append(Data.getProperty("check_msg"));
		}
		return Out.toString();
	}

	/** The kiosk definition the server hands this tablet, read from its data file. */
	private String Kiosk(Map<String, String> Form) {
		try {
			return Files.readString(Path.of(Dir, Data.getProperty("kiosk." + Form.get("tuid"), "kiosk.json")));
		} catch (IOException Missing) {
			throw new RuntimeException("No Kiosk");
		}
	}

	/** A top-level number or string value of the definition. */
	static String Kiosk_Value(String Kiosk, String Key) {
		Matcher M = Pattern.compile("\"" + Key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(Kiosk);
		return M.find() ? M.group(1).trim() : "";
	}

	/** The letter of the Response elements of the page with this order id ("A" of "A1"). */
	static String Section_Letter(String Kiosk, String Section) {
		Matcher Element = Pattern.compile("\\{[^{}]*\\}").matcher(Kiosk);
		while (Element.find()) {
			String E = Element.group();
			if (E.matches("(?s).*\"section_name\"\\s*:\\s*\"Response\".*")
					&& Kiosk_Value(E, "page_order_id").equals(Section)) {
				return Kiosk_Value(E, "short_name").substring(0, 1);
			}
		}
		throw new RuntimeException("Unknown Section " + Section);
	}

	/**
	 * resync_db.asp: entries a tablet kept while offline, as column_id fields. Each record whose
	 * check_id matches its recomputed Hash_Code is stored once and answered with that Hash_Code.
	 */
	private String Resync(Map<String, String> Form) {
		Known(Form);
		StringBuilder Out = new StringBuilder("{\"status\":\"ok\"");
		for (String Key : Form.keySet()) {
			if (!Key.startsWith("id_")) continue;
			String Id = Key.substring(3);
			Map<String, String> Record = new LinkedHashMap<>();
			for (Map.Entry<String, String> Field : Form.entrySet()) {
				if (Field.getKey().endsWith("_" + Id)) Record.put(Field.getKey().substring(0, Field.getKey().length() - Id.length() - 1), Field.getValue());
			}
			String Hash_Code = Crc_Hex(Record.get("mobile") + "_" + Record.get("submission_mask") + "_" + Record.get("entry_time")).toLowerCase();
			if (!Crc_Hex(Hash_Code + "_" + Record.get("kiosk_guid")).toLowerCase().equals(Record.get("check"))) continue;
			Record.put("tuid", Form.get("tuid"));
			boolean Stored = Entries.stream().anyMatch(E -> Hash_Code.equals(E.Fields.get("Hash_Code")));
			if (!Stored) {
				Record.put("Hash_Code", Hash_Code);
				Entries.add(new Entry(Record));
			}
			Out.append(",\"").append(Id).append("\":\"").append(Hash_Code).append('"');
		}
		return Out.append('}').toString();
	}

	/** Whether protect is the CRC32 hex of mobile_act_tstamp, as the app signs an entry. */
	static boolean Protected(Map<String, String> Form) {
		return Crc_Hex(Form.get("mobile") + "_" + Form.get("act") + "_" + Form.get("tstamp")).toLowerCase().equals(Form.get("protect"));
	}

	/** Issues the visitor each offer his entries have earned and not yet had. */
	private void Issue_Coupons(String Mobile) {
		long Mobile_Entries = Entries.stream().filter(E -> Mobile.equals(E.Fields.get("mobile"))).count();
		for (int N = 1; Offers.containsKey("offer." + N); N++) {
			String[] Offer = Offers.getProperty("offer." + N).split("\\|");
			boolean Had = Coupons.stream().anyMatch(C -> C.Mobile.equals(Mobile) && C.Name.equals(Offer[0]));
			if (!Had && Mobile_Entries >= Integer.parseInt(Offer[2])) Coupons.add(new Coupon(Mobile, Offer));
		}
	}

	/** A duration the way the coupon list shows it, e.g. "3 days". */
	static String Span(long Millis) {
		long Minutes = Math.max(0, Millis / 60000);
		if (Minutes < 60) return Minutes + " min";
		if (Minutes < 2880) return (Minutes / 60) + " hours";
		return (Minutes / 1440) + " days";
	}

	/** submit2.asp: the visitor's coupons, available and redeemed, as a scrambled table. */
	private String Coupon_List(Map<String, String> Form) {
		Known(Form);
		if (!Protected(Form)) return "msg=Lookup Not Accepted";
		String Mobile = Form.get("mobile");
		Issue_Coupons(Mobile);
		long Now = System.currentTimeMillis();
		StringBuilder Table = new StringBuilder("##|coupon_name|coupon_description|issued_time|redemption_time|end_time|coupon_code_guid");
		int Available = 0, Redeemed = 0;
		// Available coupons come first: the app pages every row after the first redeemed one
		// as redeemed.
		List<Coupon> Mine = new ArrayList<>();
		for (Coupon C : Coupons) if (C.Mobile.equals(Mobile) && C.Redeemed == 0) Mine.add(C);
		for (Coupon C : Coupons) if (C.Mobile.equals(Mobile) && C.Redeemed != 0) Mine.add(C);
		for (Coupon C : Mine) {
			Table.append("\r\n").append(C.Redeemed == 0 ? ++Available : ++Redeemed).append('|').append(C.Name).append('|')
					.append(C.Description).append('|').append(Span(Now - C.Issued)).append('|')
					.append(C.Redeemed == 0 ? "" : Span(Now - C.Redeemed)).append('|').append(Span(C.Ends - Now)).append('|').append(C.Guid);
		}
		return "msg=You have " + Available + " coupons;\r\n" + Scramble(Table.toString());
	}

	/** The protocol's encoding of the coupon table: each character XOR 0x28. */
	static String Scramble(String Text) {
		char[] Chars = Text.toCharArray();
		for (int x = 0; x < Chars.length; x++) Chars[x] ^= 0x28;
		return new String(Chars);
	}

	private String Submit(Map<String, String> Form) {
		Known(Form);
		String Mobile = Form.getOrDefault("mobile", "");
		if (!Protected(Form)) {
			return "{\"status\":\"error\",\"msg\":\"Entry Not Accepted\"}";
		}
		String Letter = Section_Letter(Kiosk(Form), Form.get("section"));
		if (Form.containsKey("coupon_code_id")) {
			for (Coupon C : Coupons) {
				if (C.Guid.equals(Form.get("coupon_code_id")) && C.Mobile.equals(Mobile)) {
					boolean Fresh = C.Redeemed == 0;
					if (Fresh) C.Redeemed = System.currentTimeMillis();
					return "{\"status\":\"ok\",\"msgid\":\"" + Letter + (Fresh ? 1 : 2) + "\",\"msg\":\"\"}";
				}
			}
			throw new RuntimeException("Unknown Coupon");
		}
		Map<String, String> Fields = new LinkedHashMap<>(Form);
		Fields.put("Hash_Code", Form.get("protect"));
		Entries.add(new Entry(Fields));
		Issue_Coupons(Mobile);
		// A first visit is told its member number in the section, a later one its visit count.
		int Visits = 0;
		Set<String> Members = new HashSet<>();
		for (Entry E : Entries) {
			if (!Form.get("section").equals(E.Fields.get("section"))) continue;
			Members.add(E.Fields.get("mobile"));
			if (Mobile.equals(E.Fields.get("mobile"))) Visits++;
		}
		int Options = Integer.parseInt(Form.getOrDefault("options", "0"));
		String Message_Id = Letter + ((Options & 16) == 16 ? 3 : Visits == 1 ? 1 : 2);
		return "{\"status\":\"ok\",\"msgid\":\"" + Message_Id + "\",\"msg\":\"" + (Visits == 1 ? Members.size() : Visits)
				+ "\",\"rewards\":" + Coupons.stream().anyMatch(C -> C.Mobile.equals(Mobile) && C.Redeemed == 0) + "}";
	}
}
