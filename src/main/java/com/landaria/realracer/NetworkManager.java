package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;

import androidx.annotation.NonNull;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.landaria.kbvandroid.KbvManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection manager that deals with ordinary connections and local wifi
 * access point connections to the KBV.
 */

public class NetworkManager
{
	/**
	 * Milliseconds. With 100 ms polling this allows up to 100 checks.
	 */
	private static final int WAIT_FOR_NET_TIMEOUT = 10000;
	private static final String TAG = "NetworkManager";

	private static NetworkManager mInstance = null;
    public static synchronized NetworkManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

	public interface AutoConnectResult
	{
		void onWifiAutoConnectResult(boolean success);
	}

	public static boolean canAutoconnectWifi()
	{
		// WifiNetworkSpecifier needs API level 29.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	private Activity mContext = null;
	private ConnectivityManager mConnectivityManager;

	private String mPairedSSID = null;
	private String mPairedBSSID = null;
	private List<MyNetworkCallback> mNetworkCallbackList = new ArrayList<>();

	private boolean mDisableAutoconnect = false;
	private boolean mIsAutoConnected = false;
	private Dialog mReconnectingDialog = null;

	public NetworkManager()
	{
		// When the app returns to the foreground with a paired network, it reconnects. The null
		// callback means no result is reported.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new GenericLifecycleObserver() {
			@Override
			public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
				if((event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) && mPairedSSID != null && mPairedBSSID != null)
				{
					// An empty list means no request is pending. This avoids stacking a second
					// request when start and resume both fire.
					if(mNetworkCallbackList.size() == 0)
					{
						attemptReconnectPairedWifi(null);
					}
				}
			}
		});
	}

	public void init(Activity ctx)
	{
	    mContext = ctx;
		mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void pairWifi(String ssid, String bssid)
	{
		this.mPairedSSID = ssid;
		this.mPairedBSSID = bssid;
	}

	public void unpairWifi()
	{
		this.mPairedSSID = null;
		this.mPairedBSSID = null;
	}

	public boolean isAutoConnected()
	{
		return mIsAutoConnected;
	}

	public void setDisableAutoConnect(boolean disable)
	{
		mDisableAutoconnect = disable;
	}

	/**
	 * Unregisters every request and unbinds the process, so traffic goes back to the default
	 * network. A request that can no longer be unregistered (one already released after an
	 * unavailable result) is skipped. Any other exception is swallowed, so a failure part way
	 * leaves mIsAutoConnected unchanged.
	 */
	public synchronized void removeAutoConnectedNetwork()
	{
		synchronized(mNetworkCallbackList)
		{
			try
			{
				for(MyNetworkCallback cb : mNetworkCallbackList)
				{
					try
					{
						mConnectivityManager.unregisterNetworkCallback(cb);
					}
					catch(IllegalArgumentException alreadyReleased) {}
				}

				// Clear all existing cached callbacks.
				mNetworkCallbackList.clear();

				// When we're done with network access we're supposed to unbind
				mConnectivityManager.bindProcessToNetwork(null);

				mIsAutoConnected = false;
			}
			catch(Exception e) {}
		}
	}

	class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
		private AutoConnectResult mCallback;

		public MyNetworkCallback(AutoConnectResult callback)
		{
			mCallback = callback;
		}

		@Override
		public void onAvailable(@NonNull Network network) {
			super.onAvailable(network);

			// Route all traffic of this process through the newly available network.
			mConnectivityManager.bindProcessToNetwork(network);

			mIsAutoConnected = true;
			if(mCallback!=null)
			{
				mCallback.onWifiAutoConnectResult(true);
			}
		}

		@Override
		public void onUnavailable() {
			super.onUnavailable();
			if(mCallback!=null)
			{
				mCallback.onWifiAutoConnectResult(false);
			}
		}
	}

	/**
	 * If auto-connected, it drops the device network and waits up to WAIT_FOR_NET_TIMEOUT. It then
	 * runs callback on the UI thread even when no network appeared. Otherwise it shows a warning
	 * first, and callback runs after OK, when connected to the device outside station mode or when
	 * no network is active.
	 */
	public void runOnInternetConnection(Activity ctx, Runnable callback)
	{

		if(mIsAutoConnected)
		{
			mReconnectingDialog = Tools.drawLoadingDialog(ctx, ctx.getString(R.string.net_reconnect_loading));

			removeAutoConnectedNetwork();

			//wait until a network connection is available again
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					long waitForInternetStart = System.currentTimeMillis();
					while(System.currentTimeMillis() < (waitForInternetStart + WAIT_FOR_NET_TIMEOUT))
					{
						NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
						if(info != null && info.isConnectedOrConnecting())
						{
							break;
						}

						try {Thread.sleep(100);} catch(Exception ignore){}
					}

					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							mReconnectingDialog.dismiss();
							mReconnectingDialog = null;

							callback.run();
						}
					});
				}
			}).start();
		}
		else
		{
			boolean isInStationMode = KbvManager.getInstance().isConnected() && Settings.getWifiConfig().stationMode;
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if((!isInStationMode && KbvManager.getInstance().isConnected()) || info == null || !info.isConnectedOrConnecting())
			{
				mReconnectingDialog = Tools.drawOkButtonDialog(ctx, null, ctx.getString(R.string.net_reconnect_warning), new Runnable()
				{
					@Override
					public void run() {
						mReconnectingDialog = null;
						callback.run();
					}
				});
			}
			else
			{
				callback.run();
			}
		}
	}

	public void attemptScanAutoConnectWifi(final AutoConnectResult callback)
	{
		// Auto-connect needs API level 29 or newer.
		if (!canAutoconnectWifi())
		{
			return;
		}

		if (mDisableAutoconnect)
		{
			return;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The APIs used below are only available from API level 29.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					return;
				}

				// Matches any access point whose SSID starts with this prefix, not one specific
				// network.
				WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
						.setSsidPattern(new PatternMatcher("KOBOTIX_", PatternMatcher.PATTERN_PREFIX))
						.setWpa2Passphrase("12345678")
						.build();

				// Requests include NET_CAPABILITY_INTERNET by default. Removing it lets an access
				// point without internet match.
				NetworkRequest request = new NetworkRequest.Builder()
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.setNetworkSpecifier(specifier)
						.build();

				// Make sure that any old networks will be removed from the process network group.
				removeAutoConnectedNetwork();

				synchronized(mNetworkCallbackList)
				{
					MyNetworkCallback cb = new MyNetworkCallback(callback);
					mNetworkCallbackList.add(cb);
					mConnectivityManager.requestNetwork(request, cb);
				}
			}
		}).start();

	}

	public void attemptReconnectPairedWifi(final AutoConnectResult callback)
	{
		// Auto-connect needs API level 29 or newer.
		if(!canAutoconnectWifi())
		{
			return;
		}

		if(mDisableAutoconnect)
		{
			return;
		}

		if(mPairedSSID == null || mPairedBSSID == null)
		{
			return;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The APIs used below are only available from API level 29.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					return;
				}

				WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
						.setSsid(mPairedSSID)
						.setBssid(MacAddress.fromString(mPairedBSSID))
						.setWpa2Passphrase("12345678")
						.build();

				NetworkRequest request = new NetworkRequest.Builder()
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.setNetworkSpecifier(specifier)
						.build();

				// Make sure that any old networks will be removed from the process network group.
				removeAutoConnectedNetwork();

				synchronized(mNetworkCallbackList)
				{
					MyNetworkCallback cb = new MyNetworkCallback(callback);
					mNetworkCallbackList.add(cb);
					mConnectivityManager.requestNetwork(request, cb);
				}
			}
		}).start();

	}
}
