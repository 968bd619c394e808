/*
 * A themed dialog that reports a problem and offers one button. Clicking the button starts a mail
 * through MailUtil and then cancels the dialog. The constructor sets the title and button text and
 * shows the button icon, and applyTheme styles the teaser and button text and picks the icon from
 * the theme.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedBaseDialog;
import com.zenmevia.android.lib.util.MailUtil;

public class ProblemDialog extends ThemedBaseDialog {

    private TextView teaser;

    private TextView buttonText;
    
    private TextView titleTextView;

    private ImageView buttonIcon;

    private View button;

    public ProblemDialog(final Context context) {
        super(context);

        setContentView(R.layout.problem_dialog);
        
        teaser = (TextView) findViewById(R.id.teaser);
        
        titleTextView = (TextView) findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.problem_dialog_title);

        buttonText = (TextView) findViewById(R.id.button_text);
        buttonText.setText(R.string.problem_dialog_button_text);

        buttonIcon = (ImageView) findViewById(R.id.button_icon);
        buttonIcon.setVisibility(View.VISIBLE);

        button = findViewById(R.id.button_layout);

        // The whole button layout takes the click, not just the text or icon, so the full area
        // responds.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MailUtil.sendMail(context);
                // cancel() rather than dismiss() also notifies any cancel listener registered on
                // the dialog.
                ProblemDialog.this.cancel();
            }
        });
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        theme.applyStyle(teaser, R.attr.infoTextStyle, R.styleable.infoText);

        theme.applyStyle(buttonText, R.attr.infoTextStyle, R.styleable.infoText);

        // The icon is taken from the theme attribute, with message_icon passed as the fallback
        // drawable.
        MysmsTheme.setImage(buttonIcon, theme, R.attr.chooserListItemMessageDrawable,
                R.drawable.message_icon);
    }
}
