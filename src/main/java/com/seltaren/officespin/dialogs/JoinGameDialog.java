/*
 * Lists nearby BLE hosts so the player can join a game. init binds the list to a BleDevicesAdapter
 * and wires row selection, refresh and join. Discovered devices arrive through refreshDeviceList,
 * which also updates the host count text. Selecting a host pushes its game type and city to the
 * activity and CitiesManager, and sets the join button to available or not affordable by comparing
 * coins with the stake. setConnectButtonState drives every button change, and onExit nulls the
 * adapter so the list methods become no-ops.
 */
package com.seltaren.officespin.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.adapter.BleDevicesAdapter;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.onStartScanningInterface;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.utils.Utils;

@SuppressLint("NewApi")
public class JoinGameDialog implements DialogInteface {

	private BleDevicesAdapter adapter;
	private TextView hostsCountText;
	
	/**
	 * A duration of zero makes the loading bar appear at once.
	 */
	public static final int LOADING_FADE_IN_DURATION = 0;// ms
	/**
	 * Button states for setConnectButtonState; each chooses an image and, except STATE_CONNECTED,
	 * clickability.
	 */
	public static final int STATE_JOIN_UNAVAILABLE =0;
	public static final int STATE_JOIN_AVAILABLE =1;
	public static final int STATE_NOT_AFFORDABLE = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_CONNECTED = 4;

	/**
	 * A no-op after onExit; marks the row selected, then updates the join button, game type and
	 * selected city from it.
	 */
	public void onItemSelected(final int pos, final MainActivity activity) {
		if (adapter != null) {
			ImageView joinGame = (ImageView) activity.findViewById(R.id.join_server);
			adapter.setSelectedPosition(pos);
			enableJoinButton(joinGame);
			activity.setGameType(adapter.getGameType());
			CitiesManager.setSelectedCity(adapter.getCity());
		}
	}

	public void enableJoinButton(final ImageView img) {
		
		// With 50 coins and a stake of 100 the button shows not affordable; coins equal to the
		// stake allow joining.
		if (MyProfile.getCoinsInt() < adapter.getStake()) {
			setConnectButtonState(STATE_NOT_AFFORDABLE,img);
		} else {
			setConnectButtonState(STATE_JOIN_AVAILABLE,img);
		}

	}
	
	public void setProfile(View view) {
		if(MyProfile.isLogged()) {
			ImageView profileImg = (ImageView) view.findViewById(R.id.join_profile_img);
			Utils.loadImageFromUrl(MyProfile.getFacebookUrl(), profileImg);
		}		
		
		
	}

	/**
	 * When BLE is off this only asks the user to enable it and starts no scan.
	 */
	public void startScanning(final MainActivity mActivity) {
		if (!BLEConnectionManager.isBLEEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableBtIntent,
					BLEConnectionManager.REQUEST_ENABLE_BT);
		} else {
			final View loading = mActivity
					.findViewById(R.id.searching_host_loading_bar);
			
			mActivity.startBLEScanning(new onStartScanningInterface() {

				@Override
				public void onStopScanning() {
					Animation fadeOut = AnimationUtils.loadAnimation(mActivity,
							R.anim.fade_out);
					fadeOut.setFillAfter(true);
					loading.startAnimation(fadeOut);

				}

				@Override
				public void onStartScaninng() {
					// The bar is reset to invisible at full alpha, then faded in with fill after
					// so it stays shown until the fade-out.
					loading.setVisibility(View.INVISIBLE);
					loading.setAlpha(1f);
					Animation fadeIn = AnimationUtils.loadAnimation(mActivity,
							R.anim.fade_in);
					fadeIn.setDuration(LOADING_FADE_IN_DURATION);
					fadeIn.setFillAfter(true);
					loading.startAnimation(fadeIn);
				}

			});
		}
	}

	/**
	 * Turns the join button off and clears the selection and list before scanning again, so stale
	 * hosts never stay selectable; it disconnects only when asked.
	 */
	public void refreshCompleteList(final MainActivity activity,boolean disconnect) {		
		if (adapter != null) {		
			ImageView joinGame = (ImageView) activity.findViewById(R.id.join_server);
			setConnectButtonState(STATE_JOIN_UNAVAILABLE,joinGame);
			adapter.setSelectedPosition(-1);
			adapter.removeAllItems();
			startScanning(activity);
			showNumberOfHosts(0, activity);
			if(disconnect) {
				BLEConnectionManager.getBleService().disconnect();
			}			
		}
	}

	public void refreshDeviceList(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord, final MainActivity activity) {
		if (adapter != null) {
			adapter.addDevice(device, rssi);
			adapter.notifyDataSetChanged();
			showNumberOfHosts(adapter.getCount(), activity);

		}
	}

	/**
	 * Needs hostsCountText from init; zero shows the no host text, one shows the count with the
	 * singular text, more show the count with the plural text.
	 */
	public void showNumberOfHosts(final int nr, final MainActivity activity) {
		switch (nr) {
		case 0:
			hostsCountText.setText(hostsCountText.getResources().getString(
					R.string.join_no_host_found));
			break;
		case 1:

			hostsCountText.setText(nr
					+ " "
					+ hostsCountText.getResources().getString(
							R.string.join_one_host));

			// A lone host is selected automatically after 600 ms by calling onItemSelected with
			// position 0.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onItemSelected(0, activity);
					
				}
			}, 600);
			break;

		default:
			hostsCountText.setText(nr
					+ " "
					+ hostsCountText.getResources().getString(R.string.join_hosts));
			break;
		}
	}
	
	public int getStake () {
		return adapter.getStake();
	}
	
	/**
	 * Static so callers without a dialog instance can set the state; a null button or unknown
	 * state changes nothing.
	 */
	public static void setConnectButtonState(int state,ImageView button) {
		
		if (button != null) {
		 switch (state) {
			case STATE_CONNECTED:
				button.setImageResource(R.drawable.connected);
				break;
			case STATE_CONNECTING:
				button.setImageResource(R.drawable.connecting_img);
				button.setClickable(false);
				break;
			case STATE_JOIN_UNAVAILABLE:
				button.setImageResource(R.drawable.join_game2_off);
				button.setClickable(false);
				break;
			case STATE_JOIN_AVAILABLE:
				button.setImageResource(R.drawable.join_game1_on);
				button.setClickable(true);
				break;
			case STATE_NOT_AFFORDABLE:
				button.setImageResource(R.drawable.not_affordable);
				button.setClickable(false);
				break;
			default:
				break;
			
		}
		}
		
	}

	@Override
	public void init(final Activity activity, final View view,
			final BaseActivityInterface baseActivityInterface, MainDialog mainDialog) {
		ListView list = (ListView) view.findViewById(R.id.listView1);
		adapter = new BleDevicesAdapter(view.getContext());
		list.setAdapter(adapter);
		final ImageView joinGame = (ImageView) view.findViewById(R.id.join_server);
		// Marks the tapped row activated before applying the selection.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int pos, final long id) {
				view.setActivated(true);
				onItemSelected(pos, (MainActivity) activity);
			}
		});
		

		ImageView refresh = (ImageView) view.findViewById(R.id.refresh_servers);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				refreshCompleteList((MainActivity) activity,true);
			}
		});
		
		hostsCountText = (TextView) view.findViewById(R.id.steps);
		
		joinGame.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {							
				// Nothing happens without a selected device; if connect returns false,
				// BLEConnectionManager is initialised again, an error is logged and the button
				// keeps its state; otherwise it shows connecting and a tooltip.
				BluetoothDevice device = adapter.getCurrentSelectedDevice();
				if(device!=null) {
					if(!BLEConnectionManager.connect(adapter.getCurrentSelectedDevice().getAddress())) {
						BLEConnectionManager.init(activity);
						Log.e("OFFICE SPIN", "Ble fail to connect");
					}
					else
					{
						setConnectButtonState(JoinGameDialog.STATE_CONNECTING,joinGame);
						((MainActivity)activity).showToolTip(v, v.getContext().getString(R.string.tooltip_establishing_connection));
					}
				}
				
			}
		});
		
	}

	/**
	 * Drops the adapter and text view so later list and selection calls return early.
	 */
	@Override
	public void onExit() {
		adapter = null;
		hostsCountText = null;
	}
}
