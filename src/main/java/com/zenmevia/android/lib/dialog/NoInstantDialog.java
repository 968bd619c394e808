/*
 * Asks how to send within a conversation through three buttons: yes, mysms and sim. The choice is
 * reported through fireAction as one of the ACTION_ codes, and the dialog then closes. initDialog
 * reads the conversation's recipient numbers, so the constructor must assign the conversation
 * before calling it. The mysms button is hidden when any recipient number fails validation.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedBaseDialog;
import com.zenmevia.android.lib.util.RoutingUtil;

import java.util.List;

public class NoInstantDialog extends ThemedBaseDialog implements View.OnClickListener {
    
    /**
     * Distinct codes passed to fireAction so that a receiver can tell which of the three buttons
     * was pressed.
     */
    public static final int ACTION_YES = 10;
    public static final int ACTION_MYSMS = 11;
    public static final int ACTION_SIM = 12;
    
    private Conversation conversation;
    
    private Button yes;
    private Button mysms;
    private Button sim;
    
    public NoInstantDialog(Context context, Conversation conversation) {
        super(context);
        // Must be set before initDialog runs, because initDialog reads the recipient numbers from
        // this field.
        this.conversation = conversation;
        initDialog();
    }
    
    protected void initDialog() {
        setContentView(R.layout.no_instant_dialog);
        setTitle(R.string.no_instant_dialog_title);
        yes = (Button)findViewById(R.id.yes);
        mysms = (Button)findViewById(R.id.mysms);
        sim = (Button)findViewById(R.id.sim);
        
        yes.setOnClickListener(this);
        mysms.setOnClickListener(this);
        sim.setOnClickListener(this);
        
        // hide the mysms option if any recipient number is not a valid msisdn
        List<String> numbers = RoutingUtil.getNumbers(conversation);
        // Null numbers are skipped, and an empty list leaves mysms visible. A single invalid
        // number is enough to hide it, so the loop stops at the first one.
        for (String number : numbers) {
            if (number != null && !I18n.isMsisdnValid(I18n.normalizeMsisdn(number))) {
                mysms.setVisibility(View.GONE);
                break;
            }
        }
    } 

    @Override
    public void onClick(View v) {
        if (v.equals(yes)) {
            fireAction(ACTION_YES);
        }
        else if (v.equals(mysms)) {
            fireAction(ACTION_MYSMS);
        }
        else if (v.equals(sim)) {
            fireAction(ACTION_SIM);
        }
        // Runs for every click, even one from a view matching none of the buttons, in which case
        // no action fires.
        dismiss();
    }
    
    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(yes, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(mysms, android.R.attr.buttonStyle, R.styleable.button);
        theme.applyStyle(sim, android.R.attr.buttonStyle, R.styleable.button);
    }

}
