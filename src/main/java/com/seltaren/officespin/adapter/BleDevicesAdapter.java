/*
 * Backs a list view of nearby Bluetooth devices that advertise a game in their name. addDevice
 * keeps each device once, and only when its name parses into a DeviceDescription with a non-empty
 * city ID and a positive stake. getView parses the name again for every row it draws, caches the
 * description and city by position, and marks the selected row. setSelectedPosition then drives
 * getCurrentSelectedDevice, getCity, getGameType and getStake, and the last three read those
 * caches, so they only have values for rows that have been drawn.
 */
package com.seltaren.officespin.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.DeviceDescription;

import java.util.ArrayList;

@SuppressLint({ "UseSparseArrays", "NewApi" })
public class BleDevicesAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	// Keyed by list position rather than by device and filled only in getView; clear and
	// removeAllItems leave it untouched, so entries may describe rows that are gone.
	private final SparseArray<DeviceDescription> devicesList = new SparseArray<>();
	private final SparseArray<CityModel> cities = new SparseArray<>();
	// -1 means nothing is selected, and getDevice then returns null through the caught index
	// exception.
	private int selectedPos = -1;

	private final ArrayList<BluetoothDevice> leDevices = new ArrayList<>();

	public BleDevicesAdapter(final Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addDevice(final BluetoothDevice srv, final int rssi) {
		// Relies on BluetoothDevice equality, so repeated scan results for the same device add
		// nothing.
		if (leDevices.contains(srv))
			return;
		
		final String nameBLE = srv.getName();
		final DeviceDescription descr = new DeviceDescription();
		descr.parseStringData(nameBLE);

		// A name that parses with an empty city ID or a stake of 0 keeps the device out of the
		// list.
		if (descr != null && descr.getCityID() != null && descr.getCityID().length() > 0 && descr.getStake() > 0) {
			leDevices.add(srv);
		}
	}

	public BluetoothDevice getDevice(final int position) {
		BluetoothDevice srv = null;
		try {
			// Any out-of-range index, including -1, yields null instead of throwing.
			srv = leDevices.get(position);
		} catch (final IndexOutOfBoundsException e) {
			// no device at this position
		}
		return srv;
	}
	
	public BluetoothDevice getCurrentSelectedDevice() {
		return getDevice(selectedPos);
	}

	public void clear() {
		leDevices.clear();
	}

	@Override
	public int getCount() {
		return leDevices.size();
	}

	@Override
	public Object getItem(final int i) {
		Object obj = null;
		try {
			 obj = leDevices.get( i);
		} catch (final IndexOutOfBoundsException e) {
		}
		return obj;
	}
	

	@Override
	public long getItemId(final int i) {
		return i;
	}

	@Override
	public View getView(final int pos, View view, final ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// General ListView optimization code.
		if (view == null) {
			view = inflater.inflate(R.layout.item_servers_list, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
			viewHolder.username = (TextView) view.findViewById(R.id.username);
			viewHolder.city = (TextView) view.findViewById(R.id.city);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// With exactly one device, that row shows as activated even while selectedPos is still -1;
		// the getters that read selectedPos do not follow this.
		if (pos == selectedPos || getCount() == 1) { // only one item in list
			view.setActivated(true);			
		} else {
			view.setActivated(false);
		}
		
		final BluetoothDevice srv = leDevices.get(pos);
		final String nameBLE = srv.getName();

		final DeviceDescription descr = new DeviceDescription();
		descr.parseStringData(nameBLE);
		
		// Cache read by getDeviceDesc, getGameType and getStake.
		devicesList.put(pos, descr);
		
		switch (descr.getType()) {
		case DeviceDescription.GameTypes.DUAL_GAME:
			viewHolder.icon.setImageResource(R.drawable.join_dual);
			break;
		case DeviceDescription.GameTypes.MULTIPLAYER_GAME:
			viewHolder.icon.setImageResource(R.drawable.join_multiplayer);
			break;
		default:
			break;
		}
		
		viewHolder.username.setText(descr.getUserName());
		try {
			// The city ID in the name is one-based while getCity takes a zero-based index, e.g.
			// "3" becomes 2.
			final int id = Integer.parseInt(descr.getCityID()) - 1;
			final CityModel city = CitiesManager.getCity(id);
			cities.put(pos, city);
			viewHolder.city.setText("in " + city.getName() + "(" + descr.getStake() + ")");
		} catch (final NumberFormatException ex) {
			// A non-numeric city ID blanks the text and stores no cities entry for this position.
			viewHolder.city.setText("");			
		}
		
		return view;
	}
	
	public void setSelectedPosition(final int position) {
		selectedPos = position;
		// Redraws the rows so the activated state moves to the new position.
		notifyDataSetChanged();
	}
	
	public int getSelectedPos() {
		return selectedPos;
	}

	public void removeAllItems() {
		leDevices.clear();
		clear();
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		TextView username;
		TextView city;
		ImageView icon;
	}

	public DeviceDescription getDeviceDesc(final int pos) {
		return devicesList.get(pos);
	}
	
	public CityModel getCity() {
		return cities.get(selectedPos);
	}
	
	public int getGameType(){
		// Throws NullPointerException when no description is cached for selectedPos, e.g. while it
		// is -1.
		return devicesList.get(selectedPos).getType();
	}
	
	
	public int getStake(){
		return devicesList.get(selectedPos).getStake();
	}
}
