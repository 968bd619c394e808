/*
 * Brings up the network that an MMS transaction travels over on API level 23 and later, and
 * decides whether a failed transaction gets one more try. start either reuses an active Wi-Fi
 * network or requests a cellular MMS network and waits for it. ensureRouteToHost binds the process
 * to that network and stop releases it. Settings built by getTransactionSettings are kept so
 * shouldRetryTransaction can compare them with freshly read ones, and reportSuccessfulTransaction
 * stores whichever retry variant worked.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.util.SystemUtil;

import org.apache.log4j.Logger;

public class TransactionConnectivityHandler23 extends TransactionConnectivityHandler
{
	private static Logger logger = Logger.getLogger(TransactionConnectivityHandler23.class);
	
	/**
	 * Set only while a cellular network request is registered; start and stop treat it as the
	 * started marker, and the Wi-Fi path leaves it null.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;
	private NetworkInfo networkInfo;
	private Network network;
	private Network activeNetwork;
	private TransactionSettings transactionSetting;
	
	/**
	 * Each flag allows one retry per start call: start resets both, and once either is set
	 * shouldRetryTransaction returns false.
	 */
	private boolean retryOverWifi;
	private boolean retryNewSettings;
	private boolean useWifi;
	
	public TransactionConnectivityHandler23(Context context)
	{
		super(context);
	}
	
	@Override
	public NetworkInfo start()
	{
		if(networkCallback == null)
		{
			retryOverWifi = false;
			retryNewSettings = false;
			activeNetwork = connectivityManager.getActiveNetwork();
			AccountPreferences accountPreferences =  App.getAccountPreferences();
			if(activeNetwork != null)
			{
				// isMmsOverWifi has three states, and null means undecided, so only an explicit
				// true takes the Wi-Fi path here.
				if(accountPreferences.isMmsOverWifi() != null && accountPreferences.isMmsOverWifi())
				{
					// check wifi available
					boolean wifiAvailable = false;
					NetworkInfo info = connectivityManager.getNetworkInfo(activeNetwork);
					if(info != null)
					{
						if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting())
						{
							wifiAvailable = true;
						}
					}
					if(logger.isDebugEnabled()) logger.debug("start mms connectivity - over wifi: " + wifiAvailable);
					if(wifiAvailable)
					{
						// use wifi
						useWifi = true;
						networkInfo = info;
						return networkInfo;
					}
				}
			}
			useWifi = false;
			if(logger.isDebugEnabled()) logger.debug("start mms connectivity");
			// Captured so the callback, which runs on another thread, can interrupt the sleep
			// below as soon as the network is available.
			final Thread currentThread = Thread.currentThread();
			NetworkRequest networkRequest = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
				.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.build();
			networkCallback = new ConnectivityManager.NetworkCallback()
			{
				@Override
				public void onAvailable(Network network)
				{
					super.onAvailable(network);
					TransactionConnectivityHandler23.this.network = network;
					currentThread.interrupt();
				}
			};
			
			connectivityManager.requestNetwork(networkRequest, networkCallback);
			
			// wait for mms connections up to 24s
			long waitTill = System.currentTimeMillis();
			do
			{
				// max 24s
				try { Thread.sleep(1000); } catch (Exception e) {}
				networkInfo = getNetworkInfo();
			} while((networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) && waitTill > System.currentTimeMillis() - 24000);
			
			if(logger.isDebugEnabled()) logger.debug("finished waiting for mms connectivity - state: " + (networkInfo != null ? networkInfo.getState() : "null"));
		}
		else
		{
			// connectivity already started
			networkInfo = getNetworkInfo();
		}
		return networkInfo;
	}
	
	@Override
	public void stop()
	{
		if(networkCallback != null)
		{
			if(logger.isDebugEnabled()) logger.debug("stop mms connectivity");
			
			// Clears the process binding set by ensureRouteToHost before the network request is
			// released.
			connectivityManager.bindProcessToNetwork(null);
			
			connectivityManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
			network = null;
		}
	}
	
	@Override
	public boolean shouldRetryTransaction()
	{
		if(retryOverWifi || retryNewSettings)
		{
			return false;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName();
		// mcc, mnc
    	String operator = telephonyManager.getNetworkOperator();
    	
		if(operatorName != null && !telephonyManager.isNetworkRoaming())
		{
			NetworkInfo networkInfo = getNetworkInfo();
			if(logger.isDebugEnabled()) logger.debug("should transaction retried - operator: " + operatorName + ", mcc mnc: " + operator + ", mobile connected: " + (networkInfo != null && networkInfo.isConnected()));
			AccountPreferences accountPreferences =  App.getAccountPreferences();
			if(activeNetwork != null && accountPreferences.isMmsOverWifi() == null)
			{
				// check wifi available
				boolean wifiAvailable = false;
				NetworkInfo info = connectivityManager.getNetworkInfo(activeNetwork);
				if(info != null)
				{
					if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting())
					{
						wifiAvailable = true;
					}
				}
				if(logger.isDebugEnabled()) logger.debug("should transaction retried - wifi connected: " + wifiAvailable);
				// The Wi-Fi retry needs the preference still undecided, an operator code of 310 or
				// 311 followed by more digits, and an operator name containing one of three listed
				// names. stop releases any cellular request so the next settings come from the
				// Wi-Fi branch.
				if(wifiAvailable && accountPreferences.isMmsOverWifi() == null && operator.matches("(310|311)\\d+") && operatorName.trim().matches(".*(Sprint|Boost|Virgin).*"))
				{
					// use wifi
					stop();
			    	useWifi = true;
			    	retryOverWifi = true;
			    	return true;
				}
			}
			if(networkInfo != null && networkInfo.isConnected())
			{
				// Fresh settings come from the connected network's extra info and are compared
				// field by field with those saved by the last getTransactionSettings call, which
				// must have run first. Any difference keeps them for one retry.
				TransactionSettings settings = new TransactionSettings(context, networkInfo.getExtraInfo(), true, true);
				if(!settings.getMmscUrl().equals(transactionSetting.getMmscUrl()) ||
					settings.isProxySet() != transactionSetting.isProxySet() ||
					!settings.getProxyAddress().equals(transactionSetting.getProxyAddress()) ||
					settings.getProxyPort() != transactionSetting.getProxyPort())
				{
					transactionSetting = settings;
					retryNewSettings = true;
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void reportSuccessfulTransaction()
	{
		// Only the variant that led to the retry is stored, so a plain success changes no
		// preference.
		if(retryOverWifi)
		{
			// enable mms over wifi
			AccountPreferences accountPreferences =  App.getAccountPreferences();
			accountPreferences.setMmsOverWifi(true);
			if(logger.isDebugEnabled()) logger.debug("transaction successful - enable mms over wifi");
		}
		else if(retryNewSettings)
		{
			// enable new settings
			AccountPreferences accountPreferences =  App.getAccountPreferences();
			accountPreferences.setMmsApnMmsc(transactionSetting.getMmscUrl());
			accountPreferences.setMmsApnMmsProxy(transactionSetting.getProxyAddress());
			accountPreferences.setMmsApnMmsPort(transactionSetting.getProxyPort());
			accountPreferences.setMmsApnEnabled(true);
			if(logger.isDebugEnabled()) logger.debug("transaction successful - enable new settings");
		}
	}
	
	@Override
	public TransactionSettings getTransactionSettings()
	{
		// During a settings retry the values found by shouldRetryTransaction are returned
		// unchanged instead of being rebuilt.
		if(retryNewSettings)
		{
			return transactionSetting;
		}
		if(useWifi)
		{
			transactionSetting = new TransactionSettings(context, null, false);
		}
		else
		{
			transactionSetting = new TransactionSettings(context, networkInfo != null ? networkInfo.getExtraInfo() : null, true);
		}
		return transactionSetting;
	}
	
	@Override
	public TransactionSettings getTransactionSettings(String mmsc, String proxyAddress, int proxyPort)
	{
		if(retryNewSettings)
		{
			// use the new settings
			return transactionSetting;
		}
		if(useWifi)
		{
			// Over Wi-Fi the proxy is dropped, leaving only the MMSC URL.
			transactionSetting = new TransactionSettings(mmsc, null, 0);
		}
		else
		{
			transactionSetting = new TransactionSettings(mmsc, proxyAddress, proxyPort);
		}
		return transactionSetting;
	}
	
	@Override
	public void ensureRouteToHost(String url, TransactionSettings settings)
	{
		// Binding the process sends every later connection over the requested network; on the
		// Wi-Fi path network is null and nothing is bound.
		if(network != null)
		{
			// bind to network which will be used for all connections
			connectivityManager.bindProcessToNetwork(network);
		}
	}
	
	public static boolean isSupported()
	{
		return SystemUtil.SDK_VERSION >= 23;
	}
	
	private NetworkInfo getNetworkInfo()
	{
		// Returns null until onAvailable has stored a network, and again after stop clears it.
		return network != null ? connectivityManager.getNetworkInfo(network) : null;
	}
}
