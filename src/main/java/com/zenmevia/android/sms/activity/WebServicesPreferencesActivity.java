/*
 * Screen with three toggle rows: a master switch for cloud services and two dependent switches for
 * receiving and sending. Each tap flips the matching in-memory flag, updates its check box through
 * the setters, and writes the new value to AccountPreferences at once. The update flag records
 * that something changed. On destroy, if anything changed, the preferences are pushed to the
 * server, createDevice is called, and the socket service and both alarms are started or stopped to
 * match useCloudServices.
 */
package com.zenmevia.android.sms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.socket.SocketConnectionService;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedActivity;

public class WebServicesPreferencesActivity extends ThemedActivity implements View.OnClickListener {
    
    private View item;
    private CheckBox enabled;
    private View sendItem;
    private CheckBox sendEnabled;
    private View receiveItem;
    private CheckBox receiveEnabled;
    private View functions;
    
    private AccountPreferences accountPreferences;
    /**
     * Set by any click on a toggle row, even when two clicks return a switch to its first value;
     * onDestroy pushes and restarts services only when it is true.
     */
    private boolean update = false;

    private boolean webServicesChecked = false;
    private boolean receiveChecked = false;
    private boolean sendChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_services_preferences_activity);
        
        accountPreferences = App.getAccountPreferences();
        
        item = findViewById(R.id.item);
        item.setOnClickListener(this);
        
        receiveItem = findViewById(R.id.receiveItem);
        receiveItem.setOnClickListener(this);
        
        sendItem = findViewById(R.id.sendItem);
        sendItem.setOnClickListener(this);
        
        functions = findViewById(R.id.functions);
        
        enabled = (CheckBox)findViewById(R.id.enabled);
        receiveEnabled = (CheckBox)findViewById(R.id.receiveEnabled);
        sendEnabled = (CheckBox)findViewById(R.id.sendEnabled);
        
        // setWebServicesChecked re-applies the receive and send flags, so these are loaded first
        // to have their stored values in place.
        setReceiveChecked(accountPreferences.isA2aReceiveEnabled());
        setSendChecked(accountPreferences.isA2aSendEnabled());
        setWebServicesChecked(accountPreferences.isCloudServicesEnabled());
    }
    
    @Override
    public void onClick(View v) {
        update = true;
        if (v.equals(item)) {
            setWebServicesChecked(!webServicesChecked);
            accountPreferences.setCloudServicesEnabled(webServicesChecked);
        }else if (v.equals(receiveItem)) {
            setReceiveChecked(!receiveChecked);
            accountPreferences.setA2aReceiveEnabled(receiveChecked);
        } else if (v.equals(sendItem)) {
            setSendChecked(!sendChecked);
            accountPreferences.setA2aSendEnabled(sendChecked);
        }
    }
    
    private void setWebServicesChecked(boolean enable) {
        webServicesChecked = enable;
        enabled.setChecked(enable);
        
        // Turning the master switch off disables the function group and both dependent rows, so
        // taps on them no longer reach onClick, while their check states are kept as they were.
        functions.setEnabled(enable);
        receiveItem.setEnabled(enable);
        sendItem.setEnabled(enable);
        
        setReceiveChecked(receiveChecked);
        setSendChecked(sendChecked);
    }
    
    private void setReceiveChecked(boolean enable) {
        receiveChecked = enable;
        receiveEnabled.setChecked(enable);
    }
    
    private void setSendChecked(boolean enable) {
        sendChecked = enable;
        sendEnabled.setChecked(enable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The push and the service changes run once when the screen closes, not on every tap.
        if (update) {
            accountPreferences.pushToServer();
            CreateDeviceActivity.createDevice(this);
            
            if (accountPreferences.useCloudServices()) {
                SocketConnectionService.start();
                WakeReceiver.startSyncAlarmManager();
                WakeReceiver.startSocketAlarmManager();
            }
            else {
                SocketConnectionService.stop();
                WakeReceiver.stopSyncAlarmManager();
                WakeReceiver.stopSocketAlarmManager();
            }
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(findViewById(R.id.divider1), R.attr.contentDividerStyle, R.styleable.contentDivider);
    }   
}
