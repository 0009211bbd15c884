/*
 * Runs a bound Android service that owns one BluetoothGatt client: it connects to a device
 * address, switches notifications, writes characteristics and turns GATT callbacks into broadcast
 * Intents. The executor object receives the stack's callbacks, updates connectionState and calls
 * one of the broadcastUpdate overloads; BLEConnectionManager.makeGattUpdateIntentFilter lists
 * those actions for receivers. connectAsync posts the connect onto the service's handler and, on a
 * first attempt, schedules one retry after CONNECTION_TIME, which any connection-state callback
 * cancels. Clients reach the instance through LocalBinder, and unbinding closes the GATT client.
 * The adapter comes from BLEConnectionManager, so its init must have run before any connect.
 */
package com.seltaren.officespin.BLE;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

@SuppressLint("NewApi") public class BleService extends Service {
	/**
	 * Holds one of the three STATE constants: connect calls set CONNECTING, the executor sets
	 * CONNECTED or DISCONNECTED, and writeCharacteristics refuses to write while it is
	 * DISCONNECTED.
	 */
	public int connectionState = STATE_DISCONNECTED;

	/**
	 * Milliseconds that connectAsync waits before its single retry.
	 */
	private static final int CONNECTION_TIME=400;
	/**
	 * Created with the service instance, on that thread's looper; it runs the queued connects and
	 * the retry.
	 */
	Handler handler= new Handler();
	public static final String EXTRA_SUCCES = "action_succes";
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String NOTIFICATION =  "com.seltaren.officespin.BLE";
	/**
	 * Address from the latest connect call; the retry task reconnects to it, and
	 * ACTION_GATT_FAILED reports it.
	 */
	String deviceAddress;

	/**
	 * Actions take the form of the package name plus a suffix, for example
	 * "com.seltaren.officespin.BLE.ACTION_GATT_CONNECTED".
	 */
	private final static String INTENT_PREFIX = BleService.class.getPackage().getName();
	private BluetoothGatt gatt;

	public final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
	public final static String EXTRA_SERVICE_UUID = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
	public final static String EXTRA_CHARACTERISTIC_UUID = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUI";
	public final static String ACTION_GATT_FAILED = INTENT_PREFIX + ".ACTION_GATT_FAILED";
	public final static String ACTION_GATT_PING = INTENT_PREFIX + ".ACTION_GATT_PING";
	public final static String EXTRA_DATA =  INTENT_PREFIX + ".EXTRA_DATA";
	public final static String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";

	/**
	 * Passed to connectGatt as the callback; each override calls super before it reacts.
	 */
	private final BluetoothGattExecutor executor = new BluetoothGattExecutor(){
		// Every state change cancels the pending retry, so the retry fires only when no callback
		// arrives within CONNECTION_TIME. States other than connected and disconnected are only
		// logged.
		@Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {handler.removeCallbacks(taskRetryConnection);
		super.onConnectionStateChange(gatt, status, newState);
		Log.i("OFFICE SPIN","connection state change");
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			connectionState = STATE_CONNECTED;
			broadcastUpdate(ACTION_GATT_CONNECTED);
			Log.i("OFFICE SPIN", "Connected to GATT server.");
		}else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			connectionState = STATE_DISCONNECTED;
			Log.i("OFFICE SPIN", "Disconnected from GATT server.");
			broadcastUpdate(ACTION_GATT_DISCONNECTED);

		}}

	// A failed discovery is only logged; receivers get no broadcast.
	@Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		if (status == BluetoothGatt.GATT_SUCCESS){
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		} else {
			Log.w("OFFICE SPIN", "onServicesDiscovered received: " + status);
		}
	}

	// Failed reads are dropped without a broadcast.
	@Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if ( status == BluetoothGatt.GATT_SUCCESS){
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	}

	// Notifications, once enabled through notify, reach receivers under the same action as
	// successful reads.
	@Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
	}

	// The comparison ignores case because UUID.toString yields lowercase hex while the constant is
	// uppercase; the outcome travels as the EXTRA_SUCCES boolean.
	@Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		// Only ping writes are reported.
		if(characteristic.getUuid().toString().equalsIgnoreCase(BLEConnectionManager.CHARACTERISTIC_PING_UUID)){
			if(status == BluetoothGatt.GATT_SUCCESS){
				Log.i("PING SUCCES","PING SUCCES message: "+ new String( characteristic.getValue()));
				broadcastUpdate(ACTION_GATT_PING,true);
			}
			else{
				Log.i("PING FAILED","PING FAILED message: "+ new String( characteristic.getValue()));
				broadcastUpdate(ACTION_GATT_PING,false);
			}

		}
	}

	// Descriptor writes come from notify; a failed one broadcasts ACTION_GATT_FAILED with the
	// current address.
	@Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		if(status==BluetoothGatt.GATT_SUCCESS){
			Log.i("ble write message","sucess");
		}else{
			Log.e("ble write message","fail " + status + " 0");
			broadcastUpdate(ACTION_GATT_FAILED,deviceAddress);
		}
	}
	};






	private final IBinder mBinder = new LocalBinder();

	/**
	 * Reconnects with autoConnect false and retry true, so it schedules no further retry: each
	 * first attempt gets at most one retry.
	 */
	Runnable taskRetryConnection = new Runnable() {
		@Override
		public void run() {
			connectAsync(deviceAddress,false,true);
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * When bound service is not used anymore
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls this once every client has unbound; closing here releases the GATT client.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Gives clients in the same process a direct reference to the running service.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}


	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Only the service UUID, the characteristic UUID and the value decoded as a String are
	 * attached; the raw bytes are not sent.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		intent.putExtra(EXTRA_SERVICE_UUID, characteristic.getService().getUuid().toString()); // add service UUID for filtering later on 
		intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString()); // add characteristic UUID for filtering later on

		final byte[] data = characteristic.getValue();
		String stringData = new String(data);
		intent.putExtra(EXTRA_TEXT,stringData);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action,String deviceAddress) {
		final Intent intent = new Intent(action);
		// The extra holds the field, the address from the latest connect call.
		intent.putExtra(EXTRA_DEVICE_ADDRESS,this.deviceAddress);

		sendBroadcast(intent);
	}

	/**
	 * Carries a ping write's result.
	 */
	private void broadcastUpdate(final String action,boolean succes) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_SUCCES,succes);

		sendBroadcast(intent);
	}

	/**
	 * Connect to Device using the mac address
	 * 
	 * @param address
	 * @return function success
	 */
	public boolean connect(String address) {
		// Unlike connectAsync, this calls connectGatt on the calling thread with autoConnect false
		// and schedules no retry.
		boolean connect = false;
		BluetoothAdapter mBluetoothAdapter = BLEConnectionManager.getBluetoothAdapter();
		if (mBluetoothAdapter != null && address != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w("OFFICE SPIN", "Device not found.  Unable to connect.");
			} else {
				gatt = device.connectGatt(this, false, executor);
				refreshDeviceCache(gatt);
				Log.d("OFFICE SPIN", "Trying to create a new connection.");
				// The address and state are recorded only when a device object was obtained.
				this.deviceAddress = address;
				connectionState = STATE_CONNECTING;
				connect = true;
			}

		} else {
			Log.w("OFFICE SPIN", "BluetoothAdapter not initialized or unspecified address.");
		}
		return connect;
	}

	/**
	 * Returns true once the connect is queued, not once it succeeds; the result comes later as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. Exceptions, such as getRemoteDevice
	 * rejecting a malformed address, are swallowed and give false.
	 */
	public boolean connectAsync(final String address,final boolean autoConnect,final boolean retry) {
		boolean connect = false;
		try{
			BluetoothAdapter mBluetoothAdapter = BLEConnectionManager.getBluetoothAdapter();
			if (mBluetoothAdapter != null && address != null) {
				final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device == null) {
					Log.w("OFFICE SPIN", "Device not found.  Unable to connect.");
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// An earlier client, such as the first attempt's on a retry, is closed
							// before a new one replaces it.
							close();
							gatt = device.connectGatt(BleService.this, autoConnect, executor);
							refreshDeviceCache(gatt);
							Log.d("OFFICE SPIN", "Trying to create a new connection.");
							// Only a first attempt schedules the retry: for a connect at time t
							// with no state callback by t+400 ms, taskRetryConnection closes this
							// client and opens a fresh one.
							if(!retry)
								handler.postDelayed(taskRetryConnection,CONNECTION_TIME);
						}
					});

					// These are set before the posted runnable runs, so the retry always reads
					// this address.
					this.deviceAddress = address;
					connectionState = STATE_CONNECTING;
					connect = true;
				}

			} else {
				Log.w("OFFICE SPIN", "BluetoothAdapter not initialized or unspecified address.");
			}
		}
		catch(Exception e){}
		return connect;
	}

	/**
	 * Disconnects from Device connected
	 */
	public void disconnect() {
		// Set at once, so writeCharacteristics stops writing before the deferred teardown runs.
		connectionState=STATE_DISCONNECTED;
		if (BLEConnectionManager.getBluetoothAdapter() == null || gatt == null) {
			Log.w("OFFICE SPIN", "BluetoothAdapter not initialized");
		} else {
			Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(gatt != null){
						// Notifications on four characteristics are switched off before the link
						// is dropped and the client closed.
						BleService.this.notify( false, BLEConnectionManager.service, BLEConnectionManager.characteristic_players);
						BleService.this.notify( false, BLEConnectionManager.service, BLEConnectionManager.characteristic_game);
						BleService.this.notify( false, BLEConnectionManager.service, BLEConnectionManager.characteristic_ranking);
						BleService.this.notify( false, BLEConnectionManager.service, BLEConnectionManager.characteristic_weapon_broadcast);
						gatt.disconnect();
						gatt.close();
					}
				}
			});
		}
	}

	/**
	 * Terminates the gatt services
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			// Clearing the field makes discoverServices and later teardowns skip the released
			// client.
			gatt = null;
		}
	}


	/**
	 * Runs the action at once on the current client; the execute result is ignored. A missing
	 * client, service or characteristic raises a NullPointerException inside execute, which is
	 * logged.
	 */
	public void notify (final boolean enable,final UUID serviceUUID,final UUID characteristicUUID){


		BluetoothGattExecutor.ServiceAction exec = new BluetoothGattExecutor.ServiceAction (){
			@Override public boolean execute (BluetoothGatt bluetoothGatt) {
				boolean done = false;
				try{
					UUID CCC = UUID.fromString(BLEConnectionManager.CLIENT_CHARACTERISTIC_CONFIG);
					BluetoothGattCharacteristic dataCharacteristic = bluetoothGatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
					BluetoothGattDescriptor config = dataCharacteristic.getDescriptor(CCC);
					if(config == null){
						done=true;
					}else{
						// Both steps are needed: the first routes notifications to this client
						// locally, and the descriptor write tells the peripheral to send or stop
						// sending them.
						bluetoothGatt.setCharacteristicNotification(dataCharacteristic, enable);
						config.setValue(enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						bluetoothGatt.writeDescriptor(config);
					}
				}catch(NullPointerException e){
					Log.e("OFFICE SPIN",e.toString());
				}
				return done;
			}

		};
		exec.execute(gatt);
	}

	/**
	 * Writes a message to a characteristic
	 * 
	 * 
	 * @param serviceUUID
	 * @param characteristicUUID
	 * @param message
	 */
	public void writeCharacteristics(UUID serviceUUID, UUID characteristicUUID, String message, boolean withResponse) {
		// Needs a non-null gatt; an exception here reaches the caller, as in the ping loop. The
		// method returns silently when the service is missing, the state is DISCONNECTED or the
		// characteristic is missing.
		BluetoothGattService gattService = gatt.getService(serviceUUID);
		if (gattService == null) {return;
		} else if (connectionState == STATE_DISCONNECTED) {
			return;
		} else {
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
			if (characteristic == null) {return;
			} else {
				// With withResponse false, the characteristic keeps whatever write type it already
				// has.
				if (withResponse) {
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
				characteristic.setValue(message);
				// The returned flag only says whether the write was queued; ping results come back
				// through onCharacteristicWrite.
				boolean status = gatt.writeCharacteristic(characteristic);
				System.out.println("Write Status: " + status);
			}
		}
	}

	/**
	 * Discovery starts 500 ms later on a handler of the calling thread and is skipped if the
	 * client was closed by then; the result arrives as ACTION_GATT_SERVICES_DISCOVERED.
	 */
	public void discoverServices(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(gatt != null)
					gatt.discoverServices();
			}
		}, 500);
	}

	/**
	 * Looks up a public no-argument method named refresh on the client's runtime class and returns
	 * its boolean result; if the lookup or the call throws, it logs and returns false.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		boolean result = false;
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			if(refresh != null) {
				result = ((Boolean) refresh.invoke(gatt)).booleanValue();
			}
		} catch (Exception e) {
			Log.e("OFFICE SPIN", "An exception occured while refreshing device");
		}
		return result;};
}
