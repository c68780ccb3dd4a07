/*
 * Stand-in for the phone (a device, not rebuilt here) in a Robolectric run, where Robolectric is
 * the host. It plays the Android system's part and nothing more: grants the manifest's
 * permissions; sets the device id, model, firmware, baseband and CSC and the free space of
 * "cache" and "data"; joins a Wi-Fi network when the app enables one; delivers a tag; builds each
 * activity the app starts; idles the main looper. The battery file, /cache and /data come from
 * stubs/device.sh, around the JVM.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Device {
	public static final String BATTERY_FILE = "/sys/class/power_supply/battery/capacity";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ConnectivityManager connectivity =
			(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
	private int joinedNetworkId = -1;

	public Device(String deviceId, String model, String firmware) throws Exception {
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		ShadowSystemProperties.override("ro.product.model", model);
		ShadowSystemProperties.override("ro.build.PDA", firmware);
		ShadowSystemProperties.override("ril.sw_ver", "BB-" + firmware);
		ShadowSystemProperties.override("ril.official_cscver", "CSC-" + firmware);
		setFreeSpace("cache", 256L << 20);
		setFreeSpace("data", 1L << 30);
		setWifiConnected(false);
	}

	/** Free (and total) space of the storage the app names "cache" or "data" */
	public void setFreeSpace(String path, long bytes) {
		// Total, free and available blocks are all the same here, so the volume reads as wholly
		// free, unlike a real one. At 4096 bytes a block, 256 MB is 65536 blocks.
		int blocks = (int) (bytes / 4096);
		ShadowStatFs.registerStats(path, Math.max(blocks, 1), blocks, blocks);
	}

	public void setBattery(int percent) throws IOException {
		try (FileWriter writer = new FileWriter(BATTERY_FILE)) {
			writer.write(percent + "\n");
		}
	}

	public void setWifiConnected(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
	}

	/** A tag tap: NDEF_DISCOVERED with the URI as data and the record as its NDEF message */
	public void tapTag(String uri, NdefRecord record) {
		// The data is always the given URI, whatever the record holds. The system instead derives
		// it from the first record, so a text record gives type text/plain. This stub also sends
		// no EXTRA_TAG or EXTRA_ID, which the system adds to every tag intent.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri));
		if (record != null) {
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		}
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		start(intent);
	}

	public void tapTag(String uri) {
		tapTag(uri, NdefRecord.createUri(uri));
	}

	/** What the system does between two looks: runs the main looper, Wi-Fi and started activities */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		joinWifi();
		// Robolectric hands the started intents back newest first
		LinkedList<Intent> started = new LinkedList<>();
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			started.addFirst(next);
		}
		for (Intent intent : started) {
			start(intent);
		}
		for (ActivityController<? extends Activity> controller : activities.values()) {
			Activity activity = controller.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds or the time is up; returns the condition */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		idle();
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> cls) {
		ActivityController<? extends Activity> controller = activities.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Builds the started activity; a newer instance of the same class replaces the last */
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ActivityController<? extends Activity> last = activities.get(name);
		if (last != null && !last.get().isDestroyed()) {
			last.pause().stop().destroy();
		}
		try {
			Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
			activities.put(name, Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void joinWifi() {
		Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
		if (enabled == null || enabled.first == joinedNetworkId) {
			return;
		}
		WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
		if (config == null) {
			return;
		}
		joinedNetworkId = enabled.first;
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(config.SSID.replace("\"", ""));
		shadowOf(info).setNetworkId(joinedNetworkId);
		shadowOf(wifi).setConnectionInfo(info);
		setWifiConnected(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
