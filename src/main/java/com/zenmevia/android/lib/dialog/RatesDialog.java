/*
 * Shows a static dialog with a title and a teaser text; the teaser is fetched through
 * I18n.getString rather than straight from the context.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;

public class RatesDialog extends BaseDialog {

    public RatesDialog(Context context) {
        super(context);
        
        setContentView(R.layout.rates_dialog);
        setTitle(context.getString(R.string.rates_dialog_title));
        
        TextView teaserView = (TextView) findViewById(R.id.teaser);
        teaserView.setText(I18n.getString(context, R.string.rates_dialog_teaser_text));
    }
}
