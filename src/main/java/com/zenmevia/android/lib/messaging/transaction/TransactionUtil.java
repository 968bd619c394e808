/*
 * Asks the legacy connectivity API for a route over the mobile MMS network to the host a
 * transaction will contact. That host is the proxy when the settings set one, and otherwise the
 * host of the given URL.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.net.ConnectivityManager;
import android.net.Uri;

import com.zenmevia.android.lib.util.CompatUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TransactionUtil
{
	/**
    * Ensure that there is a route to host
    */
	public static void ensureRouteToHost(ConnectivityManager connectivityManager, String url, TransactionSettings settings) throws IOException
	{
		if(settings.isProxySet())
		{
			try {
				String proxyAddress = settings.getProxyAddress();
				// The name is resolved first; a failed resolution or a refused route both end in
				// an IOException naming the address.
				if (!CompatUtil.requestRouteToHostAddress(connectivityManager, ConnectivityManager.TYPE_MOBILE_MMS, InetAddress.getByName(proxyAddress))) {
					throw new IOException("Cannot establish route to proxy: " + proxyAddress);
				}
			} catch (UnknownHostException e) {
					throw new IOException("Cannot establish route to proxy: " + settings.getProxyAddress());
			}
		} else {
			// Without a proxy, only the host part of the URL is used; the scheme, port and path
			// play no part in the route request.
			Uri uri = Uri.parse(url);
			try {
				if (!CompatUtil.requestRouteToHostAddress(connectivityManager, ConnectivityManager.TYPE_MOBILE_MMS, InetAddress.getByName(uri.getHost()))) {
					throw new IOException("Cannot establish route to host: " + uri.getHost());
				}
			} catch (UnknownHostException e) {
				throw new IOException("Cannot establish route to host: " + uri.getHost());
			}
		}
	}
}
