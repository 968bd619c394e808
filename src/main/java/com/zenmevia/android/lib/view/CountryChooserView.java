/*
 * A clickable field that shows a country's dial prefix and, optionally, its name, and lets the
 * user pick another country from a dialog. When inflation finishes, it picks a starting country
 * from the layout's country attribute or from App.getCountryCode() and shows it through
 * setCountryData. The first click builds a deduplicated, name-sorted CountryData list from
 * ConfigCountries in a background task and then opens the dialog; later clicks reuse that list.
 * The click listener is removed while the list loads and while the dialog is open, and restored on
 * dismiss, so repeated taps open one dialog at a time. If an OnCountrySelectListener is set, it
 * receives the choice and the view does not update itself.
 */
package com.zenmevia.android.lib.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.ConfigCountries;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.api.domain.config.ConfigCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class CountryChooserView extends RelativeLayout implements View.OnClickListener, DialogInterface.OnDismissListener {
    
    private static Logger logger = Logger.getLogger(CountryChooserView.class);
    
    private TextView countryNameTextView;
    private TextView dialPrefix;
    private LinearLayout viewWrapper;

    private ConfigCountries cc;
    /**
     * Built on the first click and kept for later dialogs; null means not loaded yet. The adapter
     * reads this list directly, so the dialog must only be shown once it is filled.
     */
    private List<CountryData> countries = null;
    private CountryData selectedCountry;
    
    /**
     * Comes from the country XML attribute; when null, App.getCountryCode() supplies the starting
     * value in onFinishInflate.
     */
    private String defaultCountry = null;
    /**
     * Comes from the changeable attribute, default true; false means no click listener, not
     * focusable or clickable, and setCountryCode is ignored.
     */
    private boolean changeable = true;
    private boolean showCountryName = false;

    
    /**
     * When set, it receives dialog choices instead of setCountryData being called, so it must call
     * setCountryCode itself to change what is shown.
     */
    private OnCountrySelectListener listener;

    public CountryChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CountryChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.country_chooser, this, true);

        viewWrapper = (LinearLayout) this.findViewById(R.id.wrapper);

        // Without attributes the field defaults stay. The text views are looked up later, in
        // onFinishInflate, not here.
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CountryChooserView, 0, 0);
            this.defaultCountry = a.getString(R.styleable.CountryChooserView_country);
            this.changeable = a.getBoolean(R.styleable.CountryChooserView_changeable, true);
            a.recycle();
        }
    }
    

    /**
     * Builds a Locale with an empty language so getDisplayCountry gives the region name in the
     * default locale; if that throws, the raw code is returned.
     */
    private String getCountryName(String country) {
        String countryName = country;
        try {
            Locale locale = new Locale("", country);
            countryName = locale.getDisplayCountry();
        } catch (Exception e) {
            logger.warn("could not get name for defaultCountry: " + country);
        }
        return countryName;
    }
    
    /**
     * Yields null when ConfigCountries has no entry for the code. Requires cc, which is assigned
     * in onFinishInflate.
     */
    private CountryData getCountryData(String countryCode) {
        return getCountryData(this.cc.getCountry(countryCode));
    }
    
    /**
     * Null data or data without a code leaves both display and selection unchanged. The prefix
     * gets a plus sign, so 49 shows as "+49". The shown name comes from Locale, not from the
     * string resource used in the dialog rows.
     */
    private void setCountryData(CountryData data) {

        if(data == null || data.code == null) {
            return;
        }

        this.dialPrefix.setText("+" + data.dialPrefix);
        this.countryNameTextView.setText(getCountryName(data.code));
        this.selectedCountry = data;
    }

    private void showCountryChooser() {
    	// The dismiss listener is attached to the shown dialog so that onDismiss can restore click
    	// handling.
    	getCountryChooserDialog().show().setOnDismissListener(this);
    }
    
    /**
     * The adapter wraps the cached countries list, and the item callback casts the chosen position
     * back to CountryData, so countries must be loaded before this is called.
     */
    public AlertDialog.Builder getCountryChooserDialog() {
        CountriesAdapter adapter = new CountriesAdapter();
        return AlertUtil.createThemedDialog(getContext(), getContext().getString(R.string.country_chooser_title), adapter, (dialog, which) -> {
            CountryData country = (CountryData) adapter.getItem(which);

            if (CountryChooserView.this.listener != null) {
                CountryChooserView.this.listener.onCountrySelect(country.code, country.dialPrefix);
            } else {
                setCountryData(country);
            }

            // Cancelling also dismisses the dialog, which runs onDismiss and re-enables clicks.
            dialog.cancel();
        }, false);
    }
    
    public String getCountryCode() {
        return (this.selectedCountry != null) ? this.selectedCountry.code : null;
    }
    
    public String getDialPrefix() {
        // The prefix is returned as decimal text without the plus sign; both getters return null
        // until a country is selected.
        return (this.selectedCountry != null) ? Integer.toString(this.selectedCountry.dialPrefix) : null;
    }

    @Override
    public void onClick(View view) {
        // Removed first so that taps during loading or while the dialog is open do nothing.
        setOnClickListener(null);

        if(this.countries == null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    CountryChooserView.this.countries = new ArrayList<>();

                    for (ConfigCountry country : CountryChooserView.this.cc.getCountries()) {
                        CountryData data = getCountryData(country);
                        // contains relies on CountryData.equals, so entries with the same code,
                        // name and prefix are added only once.
                        if (data != null && !CountryChooserView.this.countries.contains(data)) {
                            CountryChooserView.this.countries.add(data);
                        }
                    }

                    Collections.sort(CountryChooserView.this.countries, new Comparator<CountryData>() {

                        @Override
                        public int compare(CountryData cc1, CountryData cc2) {
                            String name1 = null, name2 = null;
                            if (cc1 != null && cc2 != null && (name1 = cc1.name) != null && (name2 = cc2.name) != null) {
                                // Lower-cases the names and folds ä, ö and ü into plain vowels so
                                // umlauted names sort with their base letter. Pairs where either
                                // name is null compare as equal.
                                name1 = name1.toLowerCase().replace('ä', 'a').replace('ö', 'o').replace('ü', 'u');
                                name2 = name2.toLowerCase().replace('ä', 'a').replace('ö', 'o').replace('ü', 'u');
                                return name1.compareTo(name2);
                            }
                            return 0;
                        }
                    });

                    return (Void)null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread after the list is complete, so the dialog sees every
                    // entry.
                    showCountryChooser();
                }
            }.execute();
        } else {
            showCountryChooser();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views that are not changeable never get a click listener, so no dialog can open.
        if(changeable) {
            setOnClickListener(this);
        }
        
        // cc must be set before the getCountryData calls below.
        this.cc = ConfigCountries.getInstance();
        this.countryNameTextView = (TextView)this.findViewById(R.id.countryName);
        // Reapplies the flag now that the name view exists; the flag defaults to hidden.
        setShowCountryName(this.showCountryName);
        this.dialPrefix = (TextView)this.findViewById(R.id.dialPrefix);

        setFocusable(changeable);
        setClickable(changeable);

        // A country selected before this point is kept; otherwise the attribute, then App's code,
        // decide.
        if(selectedCountry == null) {
            String cc = this.defaultCountry != null ? this.defaultCountry : App.getCountryCode();
            if(cc != null) {
                selectedCountry = getCountryData(cc);
            }
        }

        this.setBackgroundResource(R.drawable.spinner_background);
        setCountryData(selectedCountry);
    }
    
    public void setCountryCode(String countryCode) {
        // Ignored when the view is not changeable or the code is null. An unknown code sets the
        // selection to null.
        if(this.changeable && countryCode != null) {
            CountryData data = this.selectedCountry = getCountryData(countryCode);
            // The display is refreshed only once the prefix view has been looked up in
            // onFinishInflate.
            if(dialPrefix != null) {
                setCountryData(data);
            }
        }
    }

    public void setOnCountrySelectListener(OnCountrySelectListener listener) {
        this.listener = listener;
    }

    public void setShowCountryName(boolean showCountryName) {
        this.showCountryName = showCountryName;

        // The wrapper fills the width when the name is shown and wraps its content when only the
        // prefix is shown.
        RelativeLayout.LayoutParams params = new LayoutParams(
            (showCountryName)
                ? LayoutParams.MATCH_PARENT
                : LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        viewWrapper.setLayoutParams(params);

        // The name view is null before onFinishInflate, so early calls only store the flag and the
        // layout params.
        if(this.countryNameTextView != null) {
            this.countryNameTextView.setVisibility((showCountryName) ? View.VISIBLE : View.GONE);
        }
    }

    class CountriesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CountryChooserView.this.countries.size();
        }

        @Override
        public Object getItem(int position) {
            return CountryChooserView.this.countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given and inflates a new row only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_chooser_item, parent, false);
            }

            CountryData data = (CountryData)getItem(position);
            TextView countryNameTextView = (TextView)convertView.findViewById(R.id.countryName);
            TextView dialPrefixTextView = (TextView)convertView.findViewById(R.id.dialPrefix);
            
            countryNameTextView.setText(data.name);
            dialPrefixTextView.setText("+" + data.dialPrefix);

            return convertView;
        }
    }
    
    /**
     * The name starts as the Locale display name and is replaced by the string resource named
     * "country_" plus the lower-cased code, for example country_de, when one exists in the app
     * package. getIdentifier returns 0 when there is none.
     */
    private CountryData getCountryData(ConfigCountry country) {
        CountryData data = null;
        if (country != null) {
            data = new CountryData();
            data.code = country.getCode();
            data.dialPrefix = country.getDialPrefix();
            data.name = getCountryName(country.getCode());
        
            int identifier = getResources().getIdentifier(
                "country_" + data.code.toLowerCase(), 
                "string", 
                getContext().getPackageName());
            if(identifier > 0) {
                try {
                    data.name = getResources().getString(identifier);
                } catch (Resources.NotFoundException e) {
                }
            }
        }
        return data;
    }

    /**
     * Value holder for one list entry. equals compares code, name and prefix and is used to skip
     * duplicates while the list is built.
     */
    class CountryData {
        String code;
        int dialPrefix;
        String name;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            CountryData other = (CountryData) obj;
            if (!TextUtils.equals(code, other.code))
                return false;
            if (!TextUtils.equals(name, other.name))
                return false;
            if (dialPrefix != other.dialPrefix)
                return false;
            return true;
        }
    }

    /**
     * Receives the chosen code and the numeric prefix without a plus sign, for example 49.
     */
    public interface OnCountrySelectListener {
        public void onCountrySelect(String countryCode, int dialPrefix);
    }

}
