/*
 * Finds devices on the local network and lets the user pick one. SSDP discovery runs while the
 * activity is alive, and each replying address is handed to the shared MusicModuleLink for a test
 * at most once. Addresses that pass come back through the MusicModuleLink.Client callback, which
 * posts a Device to the list adapter on the UI thread. A screen-dim wake lock is held from
 * onCreate to onDestroy. Tapping a row stores the device's IP address under the "host" preference,
 * which ScrobbleService reads when it starts, and closes the screen.
 */
package de.selvolia.android.rokucontrol;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Scanner extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.Scanner";

	/**
	 * The same number sets the discovery's loop count and the progress bar maximum, so the two
	 * stay in step.
	 */
	private static final int MAX_LOOPS = 10;

	private static class Device {
		final String friendlyName;
		final String hostname;
		final String ipAddress;
		
		public Device(String friendlyName, String hostname, String ipAddress) {
			this.friendlyName = friendlyName;
			this.hostname = hostname;
			this.ipAddress = ipAddress;
		}

		public Device(InetAddress address, String friendlyName) {
			// InetAddress.getHostName may do a reverse lookup and falls back to the textual IP
			// when no name is found.
			this(friendlyName, address.getHostName(), address.getHostAddress());
		}
	}

	private static class ScannerItemView extends LinearLayout {
		private TextView tvName;
		private TextView tvHostname;
		private TextView tvIPAddress;
		
		public ScannerItemView(Context context) {
			super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.scanner_item, this, true);

            tvName = (TextView) findViewById(R.id.scanner_name);
			tvHostname = (TextView) findViewById(R.id.scanner_hostname);
			tvIPAddress = (TextView) findViewById(R.id.scanner_ipaddress);
		}
		
		public void setDevice(Device device) {
			tvName.setText(device.friendlyName);
			tvIPAddress.setText(device.ipAddress);
			tvHostname.setText(device.hostname);
		}
	}

	private static class ScannerAdapter extends BaseAdapter {
		private ListActivity listActivity;
		private ArrayList<Device> deviceList;

		public ScannerAdapter(ListActivity context) {
			this.listActivity = context;
			this.deviceList = new ArrayList<Device>();
		}

		/**
		 * Notifies the list after every add so each device shows up at once; callers reach this
		 * through callbackHandler so it runs on the UI thread.
		 */
		public void addItem(Device device) {
			deviceList.add(device);
			notifyDataSetChanged();
		}

		public int getCount() {
			return deviceList.size();
		}
		
		public Object getItem(int position) {
			return deviceList.get(position);
		}
		
		public long getItemId(int position) {
			// Positions double as ids; the list is only appended to, so an id stays tied to its
			// device.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ScannerItemView view;
			
            // convertView is null on first use and may be any recycled view; instanceof rejects
            // both, and a fresh row is inflated in those cases.
            if (convertView instanceof ScannerItemView)
                view = (ScannerItemView) convertView;
            else
            	view = new ScannerItemView(listActivity);

            view.setDevice(deviceList.get(position));
            
            return view;
		}
	}
	
	private ScannerAdapter scannerAdapter;
	private WifiManager wifiManager;
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private ProgressBar progressBar;

	private MusicModuleLink musicModuleLink;
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onTestAddressResult(InetAddress address, String friendlyName, boolean bSuccess) {
			// Failed tests are dropped. The adapter is changed through callbackHandler because
			// this callback may not arrive on the UI thread.
			if (bSuccess) {
				Log.d(LOG_TAG, "Found soundbridge at address " + address);
				
				final Device device = new Device(address, friendlyName);
				
				callbackHandler.post(new Runnable() {
					public void run() {
						scannerAdapter.addItem(device);
					}
				});
			}
		}
	};

	private final SSDPDiscovery ssdpDiscover = new SSDPDiscovery(MAX_LOOPS) {

		@Override
		protected void onReceivedPacket(DatagramPacket packet) {
			InetAddress addr = packet.getAddress();
			
			Log.d(LOG_TAG, "Received packet from " + addr);

			// Set.add returns false for an address already seen, so repeated replies from one
			// device trigger only one test; the synchronized wrapper keeps this check-and-add
			// atomic across threads.
			if (testedAddresses.add(addr)) {
				Log.d(LOG_TAG, "Testing address " + addr);
				musicModuleLink.testAddress(addr);
			}
		}

		@Override
		protected void postProgress(final int progress) {
			callbackHandler.post(new Runnable() {
				public void run() {
					progressBar.setProgress(progress);
				}
			});
		}
		
	};

	/**
	 * Created while the activity is constructed, so it is bound to the main looper; the callbacks
	 * above only use it when they run, so declaring it after them is fine.
	 */
	final Handler callbackHandler = new Handler();
	private Set<InetAddress> testedAddresses = Collections.synchronizedSet(new HashSet<InetAddress>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");

		setContentView(R.layout.scanner);
		scannerAdapter = new ScannerAdapter(this);
		setListAdapter(scannerAdapter);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_scanner);
		progressBar.setProgress(0);
		progressBar.setMax(MAX_LOOPS);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "de.selvolia.rokucontrol.SCREEN_DIM_WAKE_LOCK");
		// Not reference counted, so the single release in onDestroy frees it however many times
		// acquire ran.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		musicModuleLink = RemoteControl.getMusicModuleLink();
		musicModuleLink.setClient(musicClient);

		// Discovery starts only after the link has its client, so no test result can arrive
		// without a listener.
		ssdpDiscover.multicastLock(wifiManager).start();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		// Halting discovery stops further packets and progress posts before the wake lock is
		// released.
		ssdpDiscover.halt();
		wakeLock.release();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Device device = (Device) scannerAdapter.getItem(position);

		Log.d(LOG_TAG, "onListItemClick: hostname = " + device.hostname);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the IP address, not the hostname; commit writes synchronously before finish
		// closes the screen.
		editor.putString("host", device.ipAddress);
		editor.commit();
		
		finish();
	}
}
