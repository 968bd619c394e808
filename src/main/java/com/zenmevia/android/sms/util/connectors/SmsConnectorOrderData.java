/*
 * Pairs a stored SmsConnectorOrder with its server-side SmsConnector and derives display data from
 * them: a carrier id, colors, and an icon resource or a tinted bitmap. The three static connectors
 * (mysms, friends, mobile carrier) take their values from StaticConnector. Every other connector
 * reads the SmsConnector, which must then be set. Tinted bitmaps are built on first request and
 * cached per instance. The static sorts order a list by the national or international position.
 */
package com.zenmevia.android.sms.util.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsConnectorOrderData {

	/**
	 * Filled lazily by getIconBitmap and getSmallIconBitmap; stays null for static connectors.
	 */
	private Bitmap iconBitmap = null;
	private Bitmap smallIconBitmap = null;

	private SmsConnectorOrder order;
	private SmsConnector smsConnector;

	public SmsConnectorOrderData() {}

	public SmsConnectorOrderData(SmsConnectorOrder order, SmsConnector smsConnector) {
		this.order = order;
		this.smsConnector = smsConnector;
	}

	public void setOrder(SmsConnectorOrder order) {
		this.order = order;
	}
	public SmsConnectorOrder getOrder() {
		return order;
	}

	public void setSmsConnector(SmsConnector smsConnector) {
		this.smsConnector = smsConnector;
	}
	public SmsConnector getSmsConnector() {
		return smsConnector;
	}

	public String getName() {
		// order must be set before any of these delegates or the static checks are used; the
		// no-argument constructor leaves it null.
		return order.getName();
	}

	public String getPackageName() {
		return order.getPackageName();
	}

	public boolean isMysms() {
		return SmsConnectorOrderDb.StaticConnector.MYSMS.packageName.equals(getPackageName());
	}

	public boolean isFriends() {
		return SmsConnectorOrderDb.StaticConnector.FRIENDS.packageName.equals(getPackageName());
	}

	public boolean isMobileCarrier() {
		return SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.packageName.equals(getPackageName());
	}

	public int getCarrierId() {
		// Checks run in the order mysms, friends, mobile carrier, and smsConnector is read only
		// when none match, so it may be null for static entries.
		return isMysms() ? SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId : (isFriends() ? SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId : (isMobileCarrier() ? SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId : smsConnector.getSmsConnectorId()));
	}

	public int getColor() {
		int ret;
		if (isMysms()) {
			ret = SmsConnectorOrderDb.StaticConnector.MYSMS.colors[0];
		}
		else if (isFriends()) {
			ret = SmsConnectorOrderDb.StaticConnector.FRIENDS.colors[0];
		}
		else if (isMobileCarrier()) {
			ret = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.colors[0];
		}
		else {
			// For example, 0x00336699 has alpha 0 and is returned as 0xFF336699 below.
			ret = smsConnector.getColor();
			// some connectors don't have an alpha value for their color
			// if so, set alpha to max
			if (Color.alpha(ret) == 0) { ret |= 0xFF000000; }
		}
		return ret;
	}

	public int[] getColors() {
		// Static connectors return the shared colors array from the enum, so callers must not
		// change it; others get a new one-element array.
		return isMysms() ? SmsConnectorOrderDb.StaticConnector.MYSMS.colors : (isFriends() ? SmsConnectorOrderDb.StaticConnector.FRIENDS.colors : (isMobileCarrier() ? SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.colors : new int[]{getColor()}));
	}

	public int getIconResource() {
		// 0 means no resource; non-static connectors draw their icon from getIconBitmap instead.
		return isMysms() ? R.drawable.sym_def_app_icon : (isFriends() ? R.drawable.carrier_a2a : (isMobileCarrier() ? R.drawable.carrier_sim : 0));
	}

	public Bitmap getIconBitmap() {
		// Null for static connectors, which use getIconResource. Otherwise the generic connector
		// icon is tinted with getColor on the first call, and that bitmap is returned on every
		// later call.
		return (isMysms() || isFriends() || isMobileCarrier()) ? null : (iconBitmap == null ? iconBitmap = createBitmap(R.drawable.carrier_connector, getColor()) : iconBitmap);
	}

	public int getSmallIconResource() {
		return isMysms() ? R.drawable.carrier_mysms_small : (isFriends() ? R.drawable.carrier_a2a_small : (isMobileCarrier() ? R.drawable.carrier_sim_small : 0));
	}

	public Bitmap getSmallIconBitmap() {
		return (isMysms() || isFriends() || isMobileCarrier()) ? null : (smallIconBitmap == null ? smallIconBitmap = createBitmap(R.drawable.carrier_connector_small, getColor()) : smallIconBitmap);
	}

	/**
	 * Recolors a drawable: the center pixel's HSV is taken as the color to replace, and its HSV
	 * difference from the target is subtracted from every visible pixel, so lighter and darker
	 * shades keep their offsets.
	 */
	private Bitmap createBitmap(int resId, int color) {
		Bitmap bmp = BitmapFactory.decodeResource(App.getContext().getResources(), resId);
		// setPixel below needs a mutable bitmap, so the decoded image is drawn into a new
		// ARGB_8888 bitmap of the same size.
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bmp, 0, 0, new Paint());

		// we use the center color from the static icon image as an indication of which color needs to be replaced
		float[] hsv = new float[3];
		int centerColor = output.getPixel(output.getWidth() / 2, output.getHeight() / 2);
		Color.colorToHSV(centerColor, hsv);
		float hSrc = hsv[0];
		float sSrc = hsv[1];
		float vSrc = hsv[2];
		Color.colorToHSV(color, hsv);
		float hDst = hsv[0];
		float sDst = hsv[1];
		float vDst = hsv[2];
		// Example: a center hue of 200 and a target hue of 20 give hDiff 180, so a pixel with hue
		// 210 becomes 30.
		float hDiff = hSrc - hDst;
		float sDiff = sSrc - sDst;
		float vDiff = vSrc - vDst;

		int pixel;
		int alpha;
		for (int x = 0; x < output.getWidth(); x++) {
			for (int y = 0; y < output.getHeight(); y++) {
				pixel = output.getPixel(x, y);
				alpha = Color.alpha(pixel);
				// Fully transparent pixels are skipped so the background stays clear; the others
				// keep their own alpha.
				if (alpha > 0) {
					// apply shift to hue, saturation and value
					Color.colorToHSV(pixel, hsv);
					hsv[0] -= hDiff;
					hsv[1] -= sDiff;
					hsv[2] -= vDiff;
					// Values are clamped, not wrapped: a hue that drops to -10 becomes 0, not 350,
					// and saturation and value stay within 0..1.
					hsv[0] = Math.max(0, Math.min(360, hsv[0]));
					hsv[1] = Math.max(0, Math.min(1, hsv[1]));
					hsv[2] = Math.max(0, Math.min(1, hsv[2]));
					output.setPixel(x, y, Color.HSVToColor(alpha, hsv));
				}
			}
		}

		return output;
	}

	public static void sortNational(List<SmsConnectorOrderData> data) {
		// Sorts the list in place so that the lowest national position comes first.
		Collections.sort(data, new Comparator<SmsConnectorOrderData>() {
			public int compare(SmsConnectorOrderData a, SmsConnectorOrderData b) {
				return a.getOrder().getSortOrderNational() > b.getOrder().getSortOrderNational() ? 1 : -1;
			}
		});
	}

	public static void sortInternational(List<SmsConnectorOrderData> data) {
		// Same as sortNational, but by the international position.
		Collections.sort(data, new Comparator<SmsConnectorOrderData>() {
			public int compare(SmsConnectorOrderData a, SmsConnectorOrderData b) {
				return a.getOrder().getSortOrderInternational() > b.getOrder().getSortOrderInternational() ? 1 : -1;
			}
		});
	}
}
