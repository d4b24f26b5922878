package info.cyvilia.mobile_kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import server.Kiosk_Server;

/**
 * The host's part of an app start under Robolectric, shared by the run command and the tests:
 * starts the kiosk activity, keeps time moving, acts as the activity manager and carries out
 * the run command's steps (see README).
 */
public class Kiosk_Host {

	public ActivityController<Kiosk_Main_Activity> Kiosk_Controller;
	public ActivityController<? extends Activity> Front_Controller;
	private int Toasts_Seen = 0;
	/** Every intent the app asked the system to start, in order. */
	public final List<Intent> Started_Intents = new ArrayList<>();

	/** The server stand-in this JVM started, or null when another one already answered. */
	public static Kiosk_Server Server;
	private static boolean Server_Checked = false;

	private static void Start_Server() throws Exception {
		if (!Server_Checked) {
			Server_Checked = true;
			Server = Kiosk_Server.Start_If_Needed("stubs/server");
		}
	}

	/** A tablet the server knows, with its status bits there and on the device; its GUID. */
	public String Known_Tablet(int Status_Bits) throws Exception {
		Start_Server();
		String Guid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		Kiosk_Server.Tablet Tablet = new Kiosk_Server.Tablet();
		Tablet.Status_Bits = Status_Bits;
		Server.Tablets.put(Guid, Tablet);
		Preset("tablet_guid", Guid);
		Preset("status_bits", String.valueOf(Status_Bits));
		return Guid;
	}

	/** Sets a value the device holds in the app's preferences before the app starts. */
	public void Preset(String Key, String Value) {
		SharedPreferences.Editor Prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Paddy_Pin", 0).edit();
		if (Value.matches("-?\\d+|0x\\p{XDigit}+")) {
			Prefs.putInt(Key, Integer.decode(Value));
		} else {
			Prefs.putString(Key, Value);
		}
		Prefs.commit();
	}

	/**
	 * Creates the application (from the manifest) and the kiosk activity, as a launch does, on a
	 * device whose Wi-Fi is connected, with the server stand-in answering.
	 */
	public Kiosk_Main_Activity Start() throws Exception {
		Start_Server();
		WifiInfo Wifi = ShadowWifiInfo.newInstance();
		shadowOf(Wifi).setNetworkId(1);
		shadowOf(Wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(Wifi).setMacAddress("02:4b:10:5c:00:01");
		shadowOf(Wifi).setBSSID("02:4b:10:00:00:01");
		shadowOf(Wifi).setSSID("Kiosk_Net");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(Wifi);
		Network(true);
		if (System.getProperty("debug_bits") != null) {
			ShadowLog.stream = System.out;
			Kiosk_Main_Activity.debug_bits = Integer.decode(System.getProperty("debug_bits"));
		}
		Kiosk_Controller = Robolectric.buildActivity(Kiosk_Main_Activity.class).setup();
		Front_Controller = Kiosk_Controller;
		return Kiosk_Controller.get();
	}

	/** Connects the device's network (through its Wi-Fi) or takes it away. */
	public void Network(boolean On) {
		ConnectivityManager Connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(Connectivity).setActiveNetworkInfo(On ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public Activity Front() {
		return Front_Controller.get();
	}

	/** Lets Seconds of real time pass, running the main looper and its clock alongside. */
	public void Wait(double Seconds) {
		long End = System.currentTimeMillis() + (long) (Seconds * 1000);
		do {
			Tick();
		} while (System.currentTimeMillis() < End);
	}

	/** Waits until Text shows on the screen, at most Seconds; returns whether it showed. */
	public boolean Wait_For(String Text, double Seconds) {
		long End = System.currentTimeMillis() + (long) (Seconds * 1000);
		while (System.currentTimeMillis() < End) {
			Tick();
			if (Screen().contains(Text)) return true;
		}
		return false;
	}

	/** Turns the device a quarter turn, between portrait and landscape. */
	public void Rotate() {
		boolean Landscape = Kiosk_Controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(Landscape ? "+port" : "+land");
		Kiosk_Controller.configurationChange();
		Tick();
	}

	private int Last_Requested_Orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/** The window manager's part: an orientation the kiosk newly asks for turns the device. */
	private void Follow_Requested_Orientation() {
		int Requested = Kiosk_Controller.get().getRequestedOrientation();
		if (Requested == Last_Requested_Orientation) return;
		Last_Requested_Orientation = Requested;
		boolean Landscape = Kiosk_Controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean Wants_Landscape = Requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| Requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		boolean Wants_Portrait = Requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| Requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		if ((Wants_Landscape && !Landscape) || (Wants_Portrait && Landscape)) Rotate();
	}

	private void Tick() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Manage_Activities();
		Follow_Requested_Orientation();
	}

	/** The activity manager's part: starts this app's screens and hands back their results. */
	private void Manage_Activities() {
		Activity Front = Front();
		if (Front != Kiosk_Controller.get() && Front.isFinishing()) {
			int Result_Code = shadowOf(Front).getResultCode();
			Intent Result_Data = shadowOf(Front).getResultIntent();
			Front_Controller.pause().stop().destroy();
			Front_Controller = Kiosk_Controller;
			Kiosk_Controller.restart().start().resume();
			shadowOf(Kiosk_Controller.get()).receiveResult(
					new Intent(Kiosk_Controller.get(), Management_Activity.class), Result_Code, Result_Data);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent Started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (Started == null) return;
		Started_Intents.add(Started);
		String Class_Name = Started.getComponent() == null ? "" : Started.getComponent().getClassName();
		if (Class_Name.equals(Management_Activity.class.getName())) {
			Kiosk_Controller.pause().stop();
			Front_Controller = Robolectric.buildActivity(Management_Activity.class, Started).setup();
		} else if (Class_Name.equals(Kiosk_Main_Activity.class.getName())) {
			System.out.println("started: " + Kiosk_Main_Activity.class.getSimpleName());
			// singleTask: a running kiosk comes to the front, a finished one is started anew.
			if (Kiosk_Controller.get().isFinishing()) {
				Kiosk_Controller.pause().stop().destroy();
				Kiosk_Controller = Robolectric.buildActivity(Kiosk_Main_Activity.class, Started).setup();
				Front_Controller = Kiosk_Controller;
			}
		} else {
			System.out.println("started: " + Started.getAction() + " " + Started.getData());
		}
	}

	private static void Collect(View Root, List<View> Views) {
		if (!Root.isShown() || Root.getAlpha() == 0) return;
		Views.add(Root);
		if (Root instanceof ViewGroup) {
			ViewGroup Group = (ViewGroup) Root;
			for (int x = 0; x < Group.getChildCount(); x++) Collect(Group.getChildAt(x), Views);
		}
	}

	public String Pref(String Key) {
		return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("Paddy_Pin", 0).getAll().get(Key));
	}

	private List<View> Visible_Views() {
		List<View> Views = new ArrayList<>();
		Collect(Front().getWindow().getDecorView(), Views);
		for (Dialog D : ShadowDialog.getShownDialogs()) {
			if (D.isShowing()) Collect(D.getWindow().getDecorView(), Views);
		}
		return Views;
	}

	private static String Text_Of(View V) {
		if (!(V instanceof TextView)) return "";
		String Text = ((TextView) V).getText().toString().trim();
		if (Text.isEmpty() && ((TextView) V).getHint() != null) {
			Text = "(" + ((TextView) V).getHint() + ")";
		}
		return Text;
	}

	/** The foreground activity, its visible texts in order, open dialogs and new toasts. */
	public String Screen() {
		StringBuilder Out = new StringBuilder("activity: " + Front().getClass().getSimpleName()
				+ (Front().isFinishing() ? " (finished)" : "") + "\n");
		List<View> Views = new ArrayList<>();
		Collect(Front().getWindow().getDecorView(), Views);
		for (View V : Views) {
			if (!Text_Of(V).isEmpty()) Out.append("  ").append(Text_Of(V).replace("\n", " / ")).append('\n');
		}
		for (Dialog D : ShadowDialog.getShownDialogs()) {
			if (!D.isShowing()) continue;
			Out.append("dialog:\n");
			Views.clear();
			Collect(D.getWindow().getDecorView(), Views);
			for (View V : Views) {
				if (!Text_Of(V).isEmpty()) Out.append("  ").append(Text_Of(V).replace("\n", " / ")).append('\n');
			}
		}
		List<Toast> Toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int x = Toasts_Seen; x < Toasts.size(); x++) {
			Out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(Toasts.get(x)), "text")).append('\n');
		}
		return Out.toString();
	}

	/** Taps the top-most visible view whose text or tag is Text. */
	public void Tap(String Text) {
		List<View> Views = Visible_Views();
		for (int x = Views.size() - 1; x >= 0; x--) {
			View V = Views.get(x);
			if (Text.equals(Text_Of(V)) || (V.getTag() != null && Text.equals(V.getTag().toString()))) {
				if (shadowOf(V).getOnTouchListener() != null) {
					long Now = SystemClock.uptimeMillis();
					V.dispatchTouchEvent(MotionEvent.obtain(Now, Now, MotionEvent.ACTION_DOWN, 1, 1, 0));
					V.dispatchTouchEvent(MotionEvent.obtain(Now, Now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
				} else {
					V.performClick();
				}
				Tick();
				return;
			}
		}
		throw new IllegalStateException("nothing to tap: " + Text + "\n" + Screen());
	}

	/** Taps the hidden corner buttons in turn, five times, as an operator does to exit. */
	public void Tap_Exit_Corners() {
		for (String Corner : new String[] {"Top_Corner", "Bottom_Corner", "Top_Corner", "Bottom_Corner", "Top_Corner"}) Tap(Corner);
	}

	/** Taps each key of Keys on the visible keypad. */
	public void Tap_Keys(String Keys) {
		for (char Key : Keys.toCharArray()) Tap(String.valueOf(Key));
	}

	/** A tablet with its kiosk assigned, started and showing the kiosk's home menu. */
	public Kiosk_Main_Activity Start_Kiosk() throws Exception {
		Known_Tablet(3);
		return Start_Known_Kiosk();
	}

	/** Starts the tablet set up before and waits until its kiosk's home menu is settled. */
	public Kiosk_Main_Activity Start_Known_Kiosk() throws Exception {
		Kiosk_Main_Activity Kiosk = Start();
		long End = System.currentTimeMillis() + 20000;
		// The menu is built once the kiosk is stored, and again when the status check sees the
		// settings' change count; it is settled when the two counts agree.
		while (!(Screen().contains("LOYALTY CLUB") && Kiosk.Loaded_Flag
				&& Kiosk.Page_Settings_Changes_Count == Kiosk.Main_Page_Settings.Changes_Count)) {
			if (System.currentTimeMillis() > End) throw new AssertionError(Screen());
			Tick();
		}
		return Kiosk;
	}

	/** Enters Mobile on the number page behind the home button Page and waits for the reply. */
	public void Visit(String Page, String Mobile) {
		Tap(Page);
		Tap_Keys(Mobile);
		Tap("ENTER");
		if (!Wait_For("HOME", 5)) throw new AssertionError(Screen());
	}

	/** Types Text into the visible EditText, in place of what it held. */
	public void Type(String Text) {
		for (View V : Visible_Views()) {
			if (V instanceof EditText) {
				((EditText) V).setText(Text);
				Tick();
				return;
			}
		}
		throw new IllegalStateException("no visible EditText");
	}

	/** Draws the foreground activity, with its open dialogs centred over it, into a PNG. */
	public void Shot(String File_Name) throws Exception {
		View Decor = Front().getWindow().getDecorView();
		Bitmap Shot = Bitmap.createBitmap(Decor.getWidth(), Decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas Canvas = new Canvas(Shot);
		Decor.draw(Canvas);
		for (Dialog D : ShadowDialog.getShownDialogs()) {
			if (!D.isShowing()) continue;
			View Dialog_View = D.getWindow().getDecorView();
			Canvas.save();
			Canvas.translate((Decor.getWidth() - Dialog_View.getWidth()) / 2f, (Decor.getHeight() - Dialog_View.getHeight()) / 2f);
			Dialog_View.draw(Canvas);
			Canvas.restore();
		}
		try (FileOutputStream Out = new FileOutputStream(File_Name)) {
			Shot.compress(Bitmap.CompressFormat.PNG, 100, Out);
		}
	}

	/** Carries out the steps of the file, one a line (see README). */
	public void Run_Steps(String Steps_File) throws Exception {
		for (String Pref : System.getProperty("device.prefs", "").split(";")) {
			if (Pref.contains("=")) Preset(Pref.substring(0, Pref.indexOf('=')), Pref.substring(Pref.indexOf('=') + 1));
		}
		Start();
		try (BufferedReader In = new BufferedReader(new FileReader(Steps_File))) {
			String Line;
			while ((Line = In.readLine()) != null) {
				Line = Line.trim();
				if (Line.isEmpty() || Line.startsWith("#")) continue;
				System.out.println("> " + Line);
				String Word = Line.split(" ", 2)[0];
				String Rest = Line.length() > Word.length() ? Line.substring(Word.length() + 1) : "";
				switch (Word) {
					case "wait": Wait(Double.parseDouble(Rest)); break;
					case "tap": try { Tap(Rest); } catch (IllegalStateException Missing) { System.out.println(Missing.getMessage()); } break;
					case "type": try { Type(Rest); } catch (IllegalStateException Missing) { System.out.println(Missing.getMessage()); } break;
					case "screen":
						System.out.print(Screen());
						Toasts_Seen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
						break;
					case "shot": Shot(Rest); break;
					case "rotate": Rotate(); break;
					case "net": Network(Rest.equals("on")); Tick(); break;
					case "server":
						if (Server == null) System.out.println("the server was not started by this run");
						else if (Rest.equals("on")) Server.Start(); else Server.Stop();
						break;
					case "boot":
						RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
						Tick();
						break;
					case "back": Front().onBackPressed(); Tick(); break;
					default: System.out.println("unknown step: " + Line);
				}
			}
		}
	}
}
