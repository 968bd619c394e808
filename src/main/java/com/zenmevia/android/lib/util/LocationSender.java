/*
 * Lets a caller ask an external location service, bound by explicit component name, for a location
 * and get the answer through a callback. requestLocation builds a Messenger message (what 1000,
 * the caller's string under "data", replyTo set to this object's messenger) and sends it when the
 * service is bound; otherwise it queues the message and starts a bind. onServiceConnected flushes
 * the queue. Replies reach IncomingHandler, which parses "latitude,longitude" and calls the
 * listener. The handler is created with no Looper argument, so the object must be built on a
 * thread that has a Looper.
 */
package com.zenmevia.android.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class LocationSender
{
  private static Logger logger = Logger.getLogger(LocationSender.class);

  /** Listener for location updates */
  public static interface LocationListener
  {
    void onLocationChanged(double latitude, double longitude);
  }

  /** Messenger for communicating with the service. */
  private Messenger service;

  /** Target we publish for clients to send messages to IncomingHandler. */
  private final Messenger messenger = new Messenger(new IncomingHandler());

  private Context context;

  /** Flag indicating whether we have called bind on the service. */
  boolean connected;

  private ComponentName serviceComponent;

  private ServiceConnection connection = new ServiceConnection()
  {
    // Sends queued messages in queue order; if one send throws, the rest stay queued.
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceIBinder)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("mysms location service connected");
      }

      service = new Messenger(serviceIBinder);
      try
      {
        Message msg = messageQueue.poll();
        while (msg != null)
        {
          service.send(msg);
          msg = messageQueue.poll();
        }
      }
      catch (Exception e)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Couldn't poll message in queue: " + e.toString());
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // connected is left true, so later requests are queued without a new bind and are flushed
      // when the system calls onServiceConnected again.
      service = null;
    }
  };

  /**
   * An ArrayBlockingQueue of capacity 1, so offer drops a new message while one is already
   * waiting.
   */
  private Queue<Message> messageQueue;

  private LocationListener listener;

  /** Handler of incoming messages from clients. */
  private class IncomingHandler extends Handler
  {
    /**
     * Expects the reply's "data" string as "lat,lon", e.g. "48.2,16.37" gives
     * onLocationChanged(48.2, 16.37). A missing comma, a non-numeric part or a non-String value
     * throws and is only logged.
     */
    @Override
    public void handleMessage(Message msg)
    {
      try
      {
        if ((msg != null) && (msg.getData() != null))
        {
          String s = (String)msg.getData().getSerializable("data");

          if (s != null)
          {
            String[] geoData = s.split(",");
            listener.onLocationChanged(Double.valueOf(geoData[0]), Double.valueOf(geoData[1]));
          }
        }
      }
      catch (Exception e)
      {
        logger.warn("Couldn't handle message in IncomingHandler: " + e.toString());
      }
    }
  }

  public LocationSender(Context context, LocationListener listener)
  {
    this.context = context;
    serviceComponent = new ComponentName("com.zenmevia.android.sms.plugin.location",
        "com.zenmevia.android.sms.plugin.location.LocationService");
    messageQueue = new ArrayBlockingQueue<Message>(1);
    this.listener = listener;
  }

  public void connect()
  {
    try
    {
      Intent serviceIntent = new Intent();
      serviceIntent.setComponent(serviceComponent);
      // bindService returns false when the component cannot be found; a SecurityException leaves
      // connected unchanged.
      connected = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
    catch (SecurityException e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Couldn't connect to service: " + e.toString());
      }
    }
  }

  /**
   * connected is cleared even if unbinding throws, so the method can be called again safely.
   */
  public void disconnect()
  {
    if (connected)
    {
      try
      {
        context.unbindService(connection);
      }
      catch (Exception e)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Couldn't unbind from service" + e.toString());
        }
      }
      finally
      {
        connected = false;
      }
    }
  }

  public void requestLocation(String data)
  {
    // message code of a location request
    Message msg = Message.obtain(null, 1000);
    Bundle bundle = new Bundle();
    bundle.putSerializable("data", data);

    if (msg != null)
    {
      msg.setData(bundle);
      msg.replyTo = messenger;
    }

    try
    {
      if (connected && (service != null))
      {
        service.send(msg);
      }
      else
      {
        if (!connected)
        {
          while (messageQueue.size() >= 5)
          {
            messageQueue.remove();
          }
        }
        messageQueue.offer(msg);
        if (!connected)
        {
          connect();
        }
      }
    }
    catch (RemoteException e)
    {
      messageQueue.offer(msg);
      service = null;
      connected = false;
    }
  }
}
