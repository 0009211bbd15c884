/*
 * Declares a callback base with no state of its own, and the one-method contract BleService uses
 * to run an operation on a gatt.
 */
package com.seltaren.officespin.BLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * The GATT callback BleService extends. BleService runs each ServiceAction on the gatt at once,
 * so nothing is queued here.
 */
public class BluetoothGattExecutor extends BluetoothGattCallback {

	/**
	 * One operation on a connected gatt. Returns true when it is done at once, false when its
	 * result comes later through a callback.
	 */
	public interface ServiceAction {
		boolean execute(BluetoothGatt bluetoothGatt);
	}
}
