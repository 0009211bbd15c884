/*
 * Stands in for the other player's phone hosting an Office Spin duel or battle: a Bluetooth LE
 * peripheral (a device), played through Robolectric's Bluetooth shadows. install(app) is the
 * phone's part: Bluetooth LE present, the adapter on, and the app's own BleService handed to
 * bindService. A BleGameHost advertises under its name (OS-<M|D>-<stake>-<cityId>-<user>) to
 * every LE scan of the adapter, once a scan like a controller's duplicate filter; it accepts a
 * connectGatt 100 ms later, offers one primary service with the characteristics C1 to C8 (CCCD
 * on C1, C2, C3, C8), and sends START, chunks of at most 20 bytes and END as notifications to a
 * subscribed link. It keeps the game's table: HOST (its user, id "host"), each phone that writes
 * its id to C6 and each player added with addPlayer; the table goes out on C1 when the app
 * subscribes and when it changes, and on C3 with each result (C5 writes "<step>|0|<seconds>",
 * or progress). Every write the app makes is recorded; pings (C4) are answered with success
 * until failPings().
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.BLE.BleService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleGameHost {

	/** The answer to a ping after failPings(). */
	public static final int GATT_ERROR = 133;
	private static final String BASE = "E0532F0B-3CBE-437F-BA9F-391BF39AE1C";
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final String[] advertised;
	private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(BASE + 0),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final Set<BluetoothAdapter.LeScanCallback> scansSeen = Collections
			.newSetFromMap(new WeakHashMap<BluetoothAdapter.LeScanCallback, Boolean>());
	private final Map<Integer, List<String>> writes = new HashMap<>();
	private final Map<String, JSONObject> table = new LinkedHashMap<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private String joinedId;
	private boolean failPings;
	private int games;

	/** The phone: Bluetooth LE present and on, the app's BleService bound when the app asks. */
	public static void install(Application application) {
		shadowOf(application.getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		for (BluetoothAdapter adapter : adapters()) {
			shadowOf(adapter).setEnabled(true);
		}
		BleService bleService = Robolectric.setupService(BleService.class);
		Intent bind = new Intent(application, BleService.class);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				bind.getComponent(), bleService.onBind(bind));
	}

	/** The adapter the app holds (a Robolectric run keeps it across tests) and today's one. */
	private static List<BluetoothAdapter> adapters() {
		List<BluetoothAdapter> list = new ArrayList<>();
		list.add(BluetoothAdapter.getDefaultAdapter());
		BluetoothAdapter held = BLEConnectionManager.getBluetoothAdapter();
		if (held != null && held != list.get(0)) {
			list.add(held);
		}
		return list;
	}

	/** A host phone at the address, advertising the name from now on. */
	public BleGameHost(String address, String name) {
		advertised = name.split("-");
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		for (int n = 1; n <= 8; n++) {
			boolean notifies = n <= 3 || n == 8;
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(BASE + n),
					notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
							: BluetoothGattCharacteristic.PROPERTY_WRITE,
					notifies ? 0 : BluetoothGattCharacteristic.PERMISSION_WRITE);
			if (notifies) {
				c.addDescriptor(new BluetoothGattDescriptor(CCCD,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			}
			service.addCharacteristic(c);
			writes.put(n, new ArrayList<String>());
		}
		table.put("HOST", row(advertised[4], "host"));
		advertise();
	}

	private void advertise() {
		byte[] nameBytes = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[nameBytes.length + 2];
		record[0] = (byte) (nameBytes.length + 1);
		record[1] = 0x09; // complete local name
		System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
		for (BluetoothAdapter adapter : adapters()) {
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
					shadowOf(adapter).getLeScanCallbacks())) {
				if (scansSeen.add(scan)) {
					// The host always shows a fixed RSSI of -60 and a record holding only the
					// complete-local-name structure, where a real advertiser's signal strength
					// varies from report to report.
					scan.onLeScan(device, -60, record);
				}
			}
		}
		main.postDelayed(this::advertise, 100);
	}

	private void accept(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt link = shadowOf(newGatt);
		gatt = newGatt;
		app = link.getGattCallback();
		link.setGattCallback(new Link());
		link.addDiscoverableService(service);
		for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
			link.allowCharacteristicNotification(c);
			// Subscriptions last one connection.
			for (BluetoothGattDescriptor d : c.getDescriptors()) {
				// This reset matches a client that is not bonded; in the Bluetooth specification a
				// bonded client keeps its CCCD values from one connection to the next.
				d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
		}
		// The connection is always reported 100 ms after connectGatt and never fails or times out,
		// unlike a real connectGatt.
		main.postDelayed(() -> link.notifyConnection(device.getAddress()), 100);
	}

	/** What the app did on the link, seen from the peripheral. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
			if (number(d.getCharacteristic()) == 1 && subscribed(1)) {
				main.post(() -> send(1, table()));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			int n = number(c);
			String value = new String(c.getValue(), StandardCharsets.UTF_8);
			writes.get(n).add(value);
			// Apart from pings after failPings(), every write is passed back with the status the
			// link gave it, so the app never sees a real peripheral's rejected or failed write.
			app.onCharacteristicWrite(g, c, n == 4 && failPings ? GATT_ERROR : status);
			if (n == 6 && !value.equals(joinedId)) {
				joinedId = value;
				addPlayer(value, value);
			} else if (n == 5 && joinedId != null) {
				final String[] result = value.split("\\|");
				main.post(() -> progress(joinedId, Integer.parseInt(result[0]),
						Float.parseFloat(result[2])));
			}
		}
	}

	private static int number(BluetoothGattCharacteristic c) {
		String uuid = c.getUuid().toString();
		return uuid.charAt(uuid.length() - 1) - '0';
	}

	private BluetoothGattCharacteristic characteristic(int n) {
		return service.getCharacteristic(UUID.fromString(BASE + n));
	}

	/** Whether the app has switched on notifications of Cn through its CCCD. */
	public boolean subscribed(int n) {
		BluetoothGattDescriptor config = characteristic(n).getDescriptor(CCCD);
		return config != null && Arrays.equals(config.getValue(),
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	/** The values the app wrote to Cn, in order. */
	public List<String> written(int n) {
		return writes.get(n);
	}

	/** Whether the link is up (connected and not closed by the app). */
	public boolean linked() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	/** One notification of Cn to the app, if it is linked and subscribed. */
	private boolean notify(int n, String value) {
		if (!linked() || !subscribed(n)) {
			return false;
		}
		BluetoothGattCharacteristic c = characteristic(n);
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		c.setValue(bytes);
		// As the stack does since API 33; the callback's default hands it to the older form.
		app.onCharacteristicChanged(gatt, c, bytes);
		return true;
	}

	/** A framed message on Cn: START, the text in chunks of 20 bytes, END. */
	public boolean send(int n, String json) {
		boolean sent = notify(n, "START");
		for (int i = 0; sent && i < json.length(); i += 20) {
			notify(n, json.substring(i, Math.min(json.length(), i + 20)));
		}
		return sent && notify(n, "END");
	}

	/** Starts the game on C2 in the host's city with the wager; type 13 for a battle, 12 a duel. */
	public void startGame(int wager) {
		try {
			JSONObject game = new JSONObject().put("7", advertised[4] + "-" + (++games))
					.put("9", advertised[3]).put("10", wager)
					.put("11", advertised[1].equalsIgnoreCase("M") ? 13 : 12);
			send(2, game.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Another phone joined the host's game (or this one, on its id): the table goes out on C1. */
	public void addPlayer(String name, String id) {
		if (table.size() < 6) {
			table.put("P" + (table.size() - 1), row(name, id));
			main.post(() -> send(1, table()));
		}
	}

	/** A player (the host is "host") reached the step in the time: the table goes out on C3. */
	public void progress(String id, int step, float seconds) {
		try {
			JSONObject player = find(id);
			player.put("6", step).put("4", seconds);
			send(3, table());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A player's phone lost the host: marked not connected on C3. */
	public void leave(String id) {
		try {
			find(id).put("8", false);
			send(3, table());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Relays a player's freeze ray to this phone on C8. */
	public void attack(String sourceId) {
		send(8, "{\"weapon\":\"0001\",\"source\":\"" + sourceId + "\"}");
	}

	/** From now on pings are answered with GATT_ERROR. */
	public void failPings() {
		failPings = true;
	}

	/** The link is lost (the host went out of range). */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	private JSONObject find(String id) {
		for (JSONObject player : table.values()) {
			if (id.equals(player.optString("3"))) {
				return player;
			}
		}
		throw new IllegalArgumentException("no player " + id);
	}

	private static JSONObject row(String name, String id) {
		try {
			return new JSONObject().put("2", name).put("3", id).put("4", 0).put("5", 0).put("6", 0)
					.put("8", true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String table() {
		return new JSONObject(table).toString();
	}
}
