/*
 * Holds process-wide Bluetooth LE state in static fields: the adapter taken from the system
 * BluetoothManager, the bound BleService instance, and the UUIDs of the game's GATT service and
 * characteristics. Callers must run init first, directly or through startScan, before any method
 * that uses the adapter. startScan checks that the adapter is enabled, then starts an LE scan and
 * schedules its stop after SCAN_PERIOD, reporting both the start and the stop to the listener.
 * connect, disconnect and ping hand their work to the BleService passed to setBleService. ping
 * repeats itself on the shared handler until disconnect clears that handler.
 */
package com.seltaren.officespin.BLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.seltaren.officespin.interfaces.onStartScanningInterface;
import com.seltaren.officespin.utils.DialogUtils;

import java.util.UUID;

@SuppressLint("NewApi") public class BLEConnectionManager {
	private static final int NR_OF_SERVICES = 1;

	/**
	 * The characteristic UUIDs below share this service UUID's prefix and differ from it only in
	 * the final hex digit.
	 */
	public static final String SERVICE_UUID = "E0532F0B-3CBE-437F-BA9F-391BF39AE1C0";
	public static final String CHARACTERISTIC_PLAYERS =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C1";
	public static final String CHARACTERISTIC_GAME_UUID = "E0532F0B-3CBE-437F-BA9F-391BF39AE1C2";
	public static final String CHARACTERISTIC_RANKING =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C3";
	public static final String CHARACTERISTIC_PING_UUID =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C4";
	public static final String CHARACTERISTIC_COMPLETED =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C5";
	public static final String CHARACTERISTIC_JOIN =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C6";
	public static final String CHARACTERISTIC_WEAPON =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C7";
	public static final String CHARACTERISTIC_WEAPON_BROADCAST =  "E0532F0B-3CBE-437F-BA9F-391BF39AE1C8";

	public static final String START_P =  "START";
	public static final String END_P =  "END";
	
	
	/**
	 * Request codes for startActivityForResult; resetBluetoothConnnection passes REQUEST_ENABLE_BT
	 * so the activity's onActivityResult can recognise the enable dialog's result.
	 */
	public static final int REQUEST_ENABLE_AND_CONNECT = 1423;
	public static final int REQUEST_ENABLE_BT = 2423;

	/**
	 * Interval between the ping writes that ping() schedules.
	 */
	public static final int PING_DELAY = 2000;//miliseconds 

	/**
	 * Milliseconds a scan started by startScan runs before the scheduled stop.
	 */
	private static final long SCAN_PERIOD = 2000;

	public static UUID service = UUID.fromString(SERVICE_UUID);
	public static UUID [] services = new UUID[NR_OF_SERVICES];
	
	public static final UUID characteristic_ping = UUID.fromString(CHARACTERISTIC_PING_UUID);
	
	public static final UUID characteristic_game= UUID.fromString(CHARACTERISTIC_GAME_UUID);
	
	public static final UUID characteristic_completed = UUID.fromString(CHARACTERISTIC_COMPLETED);
	
	public static final UUID characteristic_ranking = UUID.fromString(CHARACTERISTIC_RANKING);

	public static final UUID characteristic_weapon = UUID.fromString(CHARACTERISTIC_WEAPON);
	public static final UUID characteristic_weapon_broadcast = UUID.fromString(CHARACTERISTIC_WEAPON_BROADCAST);

	public static final UUID characteristic_players = UUID.fromString(CHARACTERISTIC_PLAYERS);
	/**
	 * Descriptor that BleService.notify looks up on each characteristic and writes to switch
	 * notifications on or off.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	private static boolean mScanning = false;
	
	private static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothManager bluetoothManager;
	/**
	 * Created when the class loads, so it runs on the looper of the thread that loaded it; the
	 * ping loop posts here, and disconnect removes everything queued on it.
	 */
	public final static Handler handler = new Handler ();

	/**
	 * Each call replaces the stored adapter; getAdapter returns null on a device without
	 * Bluetooth, and then isBLEEnabled reports false.
	 */
	@SuppressLint("NewApi") public static void init(final Context context){
		bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * When the adapter is missing or disabled, only the dialog is shown: no scan starts and the
	 * listener is not called.
	 */
	public static void startScan(Context context,BluetoothAdapter.LeScanCallback mLeScanCallback, final onStartScanningInterface listener){
		if(mBluetoothAdapter == null)
			init(context);

		if(isBLEEnabled()){
			mScanning = true;
			scanLeDevice(mScanning,mLeScanCallback,listener);
		}
		else{
			DialogUtils.showAlertDialog("OfficeSpin", "Please connect and enable your bluetooth adapter.", context);
		}
	}

	public static void disableBluetooth(){
		// Requires init to have run, as enableBluetooth and resetBluetoothConnnection do.
		mBluetoothAdapter.disable();
	}
	
	/**
	 * The disable request is followed by the system enable prompt, whose result returns to the
	 * activity under REQUEST_ENABLE_BT.
	 */
	public static void resetBluetoothConnnection(Activity activity){
		mBluetoothAdapter.disable();
		init(activity);
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    activity.startActivityForResult(enableBtIntent,BLEConnectionManager.REQUEST_ENABLE_BT);
	}
	
	public static void enableBluetooth(){
		mBluetoothAdapter.enable();
	}
	
	/**Scan for bluetooth devices for 2 seconds then stop
	 */
	private static void scanLeDevice(final boolean enable ,final BluetoothAdapter.LeScanCallback mLeScanCallback,final  onStartScanningInterface listener){
		// The stop is posted on a fresh Handler before the scan starts; after SCAN_PERIOD (2000
		// ms) it tells the listener, clears mScanning and stops the scan with the same callback
		// object that startLeScan received.
		if (enable) {
			Handler handler = new Handler ();
	        handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onStopScanning();
	            	mScanning = false;
	            	Log.d("OFFICE SPIN", "run stopLeScan");
	            	mBluetoothAdapter.stopLeScan(mLeScanCallback);
	            }
	        }, SCAN_PERIOD);
	        
			Log.d("OFFICE SPIN", "scanLeDevice startLeScan:"+enable);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			listener.onStartScaninng();
		} else {
			Log.d("OFFICE SPIN", "scanLeDevice stopLeScan:"+enable);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			listener.onStopScanning();
		}
	}

	/**Stop scanning
	 * @param mLeScanCallback
	 */
	public static void close(final BluetoothAdapter.LeScanCallback mLeScanCallback){
		// Does nothing when init has never run.
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}
	
	/**Checks to see if bluetooth is enabled
	 * @return returns true if bluetooth is enable else returns false
	 */
	public static boolean isBLEEnabled() {
		boolean ret = true;
		//Safety check
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Log.d("OFFICE SPIN", "enableBLE either mBluetoothAdapter == null or disabled:"+mBluetoothAdapter);
			// Device does not support Bluetooth or is disabled
			ret = false;
		}
		return ret;
	}

	public static boolean checkBLE(Context context){
		// Use this check to determine whether BLE is supported on the device. Then
		// you can selectively disable BLE-related features.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public static BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	
	public static boolean isBluetoothInit() {
		return mBluetoothAdapter != null;
	}
	private static BleService bleService;

	/**
	 * Drops any current link first, then queues a connect with autoConnect true and retry false,
	 * so BleService also schedules one retry. Returns false when there is no service or no
	 * address.
	 */
	public static boolean connect(String deviceAddress) {
		boolean connect = false;
		if (bleService != null && deviceAddress != null) {
			bleService.disconnect();
			connect = bleService.connectAsync(deviceAddress,true, false);
		}
		return connect;
	}

	public static void disconnect() {
		if (bleService != null) {
			bleService.disconnect();
		}
		// stops the pending ping loop
		handler.removeCallbacksAndMessages(null);
	}

	public static BleService getBleService() {
		return bleService;
	}

	public static void setBleService(BleService bls) {
		bleService = bls;
	}
	/**
	 * Covers the six actions that BleService broadcasts, so one receiver can follow connection,
	 * discovery, data, ping and failure events.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BleService.ACTION_GATT_FAILED);
		intentFilter.addAction(BleService.ACTION_GATT_PING);
		return intentFilter;
	}

	/**
	 * The first run is posted with no delay; each run writes "1" with response to the ping
	 * characteristic and reposts itself PING_DELAY later. When the write throws, the exception is
	 * logged and nothing is reposted, so the loop ends. Each call starts its own loop.
	 */
	public static final void ping(){
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				try{
					bleService.writeCharacteristics(service, characteristic_ping, "1",true);
					handler.postDelayed(this, PING_DELAY);
				}
				catch(Exception e){
					Log.e("PING FAILED","PING FAILED");
				}
			}
		},0);
	}
	
}
