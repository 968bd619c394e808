/*
 * Pairs a SmsConnectorOrder with its optional server SmsConnector to give each entry in the
 * ordered connector list its id, color, name and sort order. Built-in connectors are recognised by
 * the order's package name and get fixed carrier ids from StaticConnector and fixed colors from
 * ColorableSendButton. Any other entry falls back to its SmsConnector, which must then be set. The
 * two static sort methods reorder a list in place by the national or the international key, always
 * putting the mobile carrier ahead of the mobile carrier MMS entry. Name and package name are read
 * from the order.
 */
package com.zenmevia.android.lib.util.connectors;

import android.graphics.Color;

import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb.StaticConnector;
import com.zenmevia.android.theme.view.ColorableSendButton;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsConnectorOrderData {

    private SmsConnectorOrder order;
    private SmsConnector smsConnector;

    /**
     * Leaves the order and the connector null, for callers that fill them in through the setters.
     */
    public SmsConnectorOrderData() {
    }

    public SmsConnectorOrderData(final SmsConnectorOrder order, SmsConnector smsConnector) {
        this.order = order;
        this.smsConnector = smsConnector;
    }

    public static void sortInternational(List<SmsConnectorOrderData> items) {
        Collections.sort(items, new Comparator<SmsConnectorOrderData>() {

            public int compare(SmsConnectorOrderData o1, SmsConnectorOrderData o2) {
                // make sure that mobile carrier is before mobile carrier mms
                if (o1.isMobileCarrier() && o2.isMobileCarrierMms()) {
                    return -1;
                }
                if (o2.isMobileCarrier() && o1.isMobileCarrierMms()) {
                    return 1;
                }
                // Ranks by the international key when the carrier pair rule does not apply; for
                // example, keys 3 and 1 return 1, so the entry with key 1 goes first.
                return o1.getOrder().getSortOrderInternational() > o2.getOrder().getSortOrderInternational() ? 1 : -1;
            }
        });
    }

    public static void sortNational(List<SmsConnectorOrderData> items) {
        Collections.sort(items, new Comparator<SmsConnectorOrderData>() {

            public int compare(SmsConnectorOrderData o1, SmsConnectorOrderData o2) {
                // make sure that mobile carrier is before mobile carrier mms
                if (o1.isMobileCarrier() && o2.isMobileCarrierMms()) {
                    return -1;
                }
                if (o2.isMobileCarrier() && o1.isMobileCarrierMms()) {
                    return 1;
                }
                return o1.getOrder().getSortOrderNational() > o2.getOrder().getSortOrderNational() ? 1 : -1;
            }
        });
    }

    /**
     * Returns the fixed carrierId of a built-in connector, checked in the order mysms, friends,
     * carrier, second carrier, MMS. Any other entry returns the server id of its attached
     * SmsConnector.
     */
    public int getCarrierId() {
        if (isMysms()) {
            return StaticConnector.MYSMS.carrierId;
        } else if (isFriends()) {
            return StaticConnector.FRIENDS.carrierId;
        } else if (isMobileCarrier()) {
            return StaticConnector.MOBILE_CARRIER.carrierId;
        } else if (isMobileCarrier2()) {
            return StaticConnector.MOBILE_CARRIER_2.carrierId;
        } else if (isMobileCarrierMms()) {
            return StaticConnector.MOBILE_CARRIER_MMS.carrierId;
        }
        return smsConnector.getSmsConnectorId();
    }

    public int getColor() {
        if (isMysms()) {
            return ColorableSendButton.MYSMS_COLOR;
        } else if (isFriends()) {
            return ColorableSendButton.FRIENDS_COLOR;
        } else if (isMobileCarrier()) {
            return ColorableSendButton.SIM_COLOR;
        } else if (isMobileCarrier2()) {
            return ColorableSendButton.SIM2_COLOR;
        } else if (isMobileCarrierMms()) {
            return ColorableSendButton.SIM_MMS_COLOR;
        } else {
            // Server colors may come without an alpha byte, so a fully transparent value such as
            // 0x00FF8800 becomes 0xFFFF8800 and is opaque; any other value passes through
            // unchanged.
            int color = smsConnector.getColor();
            if (Color.alpha(color) == 0) {
                color = color | 0xFF000000;
            }
            return color;
        }
    }

    public String getName() {
        return order.getName();
    }

    public SmsConnectorOrder getOrder() {
        return order;
    }

    public String getPackageName() {
        return order.getPackageName();
    }

    public SmsConnector getSmsConnector() {
        return smsConnector;
    }

    public boolean isFriends() {
        return StaticConnector.FRIENDS.packageName.equals(getPackageName());
    }

    public boolean isMobileCarrier() {
        return StaticConnector.MOBILE_CARRIER.packageName.equals(getPackageName());
    }

    public boolean isMobileCarrier2() {
        return StaticConnector.MOBILE_CARRIER_2.packageName.equals(getPackageName());
    }

    public boolean isMobileCarrierMms() {
        return StaticConnector.MOBILE_CARRIER_MMS.packageName.equals(getPackageName());
    }

    public boolean isMysms() {
        return StaticConnector.MYSMS.packageName.equals(getPackageName());
    }

    public void setOrder(SmsConnectorOrder order) {
        this.order = order;
    }

    public void setSmsConnector(SmsConnector smsConnector) {
        this.smsConnector = smsConnector;
    }
}
