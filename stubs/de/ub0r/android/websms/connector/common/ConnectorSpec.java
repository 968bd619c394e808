// Replacement for the websms connector API (no registry serves it): a connector's description, carried in Intent extras.
package de.ub0r.android.websms.connector.common;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps its values in one Bundle, which travels as the "connector" extra of an Intent. Status,
 * capabilities and features are bit sets.
 */
public class ConnectorSpec {

    private static final String EXTRA_CONNECTOR = "connector";
    private static final String PACKAGE = "connector_package";
    private static final String NAME = "connector_name";
    private static final String BALANCE = "connector_balance";
    private static final String LIMIT_LENGTH = "connector_limit_length";
    private static final String STATUS = "connector_status";
    private static final String CAPABILITIES = "connector_capabilities";
    private static final String ERROR_MESSAGE = "connector_error_message";
    private static final String SUB_CONNECTORS = "connector_sub_connectors";

    private final Bundle bundle;

    public ConnectorSpec(Intent intent) {
        Bundle extra = intent.getBundleExtra(EXTRA_CONNECTOR);
        bundle = extra != null ? extra : new Bundle();
    }

    public String getPackage() {
        return bundle.getString(PACKAGE);
    }

    public String getName() {
        return bundle.getString(NAME);
    }

    public String getBalance() {
        return bundle.getString(BALANCE);
    }

    public int getLimitLength() {
        return bundle.getInt(LIMIT_LENGTH);
    }

    public String getErrorMessage() {
        return bundle.getString(ERROR_MESSAGE);
    }

    public boolean hasStatus(short status) {
        return (bundle.getShort(STATUS) & status) != 0;
    }

    public void addStatus(short status) {
        bundle.putShort(STATUS, (short) (bundle.getShort(STATUS) | status));
    }

    public boolean hasCapabilities(short capabilities) {
        return (bundle.getShort(CAPABILITIES) & capabilities) != 0;
    }

    public SubConnectorSpec[] getSubConnectors() {
        ArrayList<Bundle> subBundles = bundle.getParcelableArrayList(SUB_CONNECTORS);
        if (subBundles == null) {
            return new SubConnectorSpec[0];
        }
        SubConnectorSpec[] subConnectors = new SubConnectorSpec[subBundles.size()];
        for (int i = 0; i < subConnectors.length; i++) {
            subConnectors[i] = new SubConnectorSpec(subBundles.get(i));
        }
        return subConnectors;
    }

    public SubConnectorSpec getSubConnector(String id) {
        for (SubConnectorSpec subConnector : getSubConnectors()) {
            if (subConnector.getID().equals(id)) {
                return subConnector;
            }
        }
        return null;
    }

    public int getSubConnectorCount() {
        return getSubConnectors().length;
    }

    public Intent setToIntent(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(EXTRA_CONNECTOR, bundle);
        return intent;
    }

    /**
     * One way of sending a connector offers, kept in its own Bundle inside the connector's.
     */
    public static class SubConnectorSpec {

        private static final String ID = "sub_connector_id";
        private static final String NAME = "sub_connector_name";
        private static final String FEATURES = "sub_connector_features";

        private final Bundle bundle;

        SubConnectorSpec(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getID() {
            return bundle.getString(ID);
        }

        public String getName() {
            return bundle.getString(NAME);
        }

        public boolean hasFeatures(short features) {
            return (bundle.getShort(FEATURES) & features) != 0;
        }
    }
}
