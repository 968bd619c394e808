/*
 * Performs one blocking HTTP request to the MMSC through HttpURLConnection. POST sends the PDU as
 * application/vnd.wap.mms-message, GET only fetches the url, and in both cases the whole response
 * body is returned as bytes. The request goes through the given proxy when isProxySet is true, and
 * the connection is disconnected in the finally block whether the call returns or throws.
 */
package com.zenmevia.android.lib.messaging.transaction;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * HTTP exchange of PDUs with the MMSC, directly or through the APN's proxy.
 */
public class HttpUtils
{
    private static Logger logger = Logger.getLogger(HttpUtils.class);

    /**
     * Any method value other than HTTP_POST_METHOD is sent as a GET.
     */
    public static final int HTTP_POST_METHOD = 1;
    public static final int HTTP_GET_METHOD = 2;

    /**
     * 60,000 ms, used both as the connect timeout and as the timeout for each read.
     */
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Posts the pdu to the url, or gets the url, and returns the response body.
     *
     * @param token identifies the request in the log
     * @throws IOException on a network error or when the MMSC does not answer with 200
     */
    public static byte[] httpConnection(Context context, long token, String url, byte[] pdu, int method,
            boolean isProxySet, String proxyHost, int proxyPort) throws IOException
    {
        if (url == null)
        {
            throw new IOException("no MMSC url");
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("http " + (method == HTTP_POST_METHOD ? "POST" : "GET") + " " + token + " - url: " + url
                    + (isProxySet ? ", proxy: " + proxyHost + ":" + proxyPort : ""));
        }

        // When isProxySet is false, proxyHost and proxyPort are ignored.
        Proxy proxy = isProxySet ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : Proxy.NO_PROXY;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try
        {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            if (method == HTTP_POST_METHOD)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                // Declares exactly pdu.length bytes and streams the body without buffering it, so
                // the write below must supply exactly that many bytes.
                connection.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(pdu);
                }
                finally
                {
                    out.close();
                }
            }
            else
            {
                connection.setRequestMethod("GET");
            }

            // Asking for the status sends the request if it has not gone out yet, then blocks
            // until the status line arrives or the read timeout expires.
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, throws an
            // IOException.
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP error: " + status + " " + connection.getResponseMessage());
            }

            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream,
                // collecting everything in memory.
                while ((count = in.read(buffer)) != -1)
                {
                    body.write(buffer, 0, count);
                }
                return body.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
