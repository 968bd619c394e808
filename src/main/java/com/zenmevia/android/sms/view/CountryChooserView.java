/*
 * Shows the selected country as a "+prefix" label plus a flag drawable or the bare country code,
 * and on click opens a dialog listing every configured country sorted by name. Entries are built
 * from ConfigCountries into CountryData, with names from the default locale replaced by a
 * "country_<code>" string resource when one exists. The list is built once in a background task on
 * first click and kept in countries, which the dialog's adapter reads. The view turns off its own
 * click listener while the dialog is open, restores it on dismiss, and reports the picked code
 * through OnCountrySelectListener.
 */
package com.zenmevia.android.sms.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.i18n.ConfigCountries;
import com.zenmevia.api.domain.config.ConfigCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryChooserView extends LinearLayout implements View.OnClickListener, DialogInterface.OnDismissListener {

  /**
   * Null until the first click builds it; reused for every later dialog.
   */
  private List<CountryData> countries = null;

  /**
   * Created on the first show and reused afterwards.
   */
  private Dialog chooserDialog;

  private TextView dialPrefix;

  private TextView countryCode;

  private ImageView countryFlag;

  private ConfigCountries cc;

  private OnCountrySelectListener listener;

  /**
   * Becomes null when a code unknown to ConfigCountries is set; the getters then return null.
   */
  private CountryData selectedCountry;

  public interface OnCountrySelectListener {

    public void onCountrySelect(String countryCode);
  }

  public CountryChooserView(Context context) {
    super(context);
  }

  public CountryChooserView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The whole layout is the tap target that opens the chooser.
    setOnClickListener(this);

    cc = ConfigCountries.getInstance();

    dialPrefix = (TextView) findViewById(R.id.dialPrefix);
    countryCode = (TextView) findViewById(R.id.countryCode);
    countryFlag = (ImageView) findViewById(R.id.countryFlag);

    // A country set through setCountryCode before inflation wins over the app's default country.
    if (selectedCountry == null) {
      String country = App.getCountryCode();
      if (country != null) {
        selectedCountry = getCountryData(country);
      }
    }
    setCountryData(selectedCountry);
  }

  public void setOnCountrySelectListener(OnCountrySelectListener listener) {
    this.listener = listener;
  }

  private CountryData getCountryData(String countryCode) {
    return getCountryData(cc.getCountry(countryCode));
  }

  /**
   * Returns null for a null country. The locale name is replaced by the "country_<code in lower
   * case>" string resource when that id resolves, e.g. code "AT" looks up country_at.
   */
  private CountryData getCountryData(ConfigCountry country) {
    CountryData data = null;
    if (country != null) {
      data = new CountryData();
      data.code = country.getCode();
      data.dialPrefix = country.getDialPrefix();
      data.name = getCountryName(country.getCode());

      // localize and overwrite country name if possible
      int id = getResources().getIdentifier("country_" + data.code.toLowerCase(), "string", App.class.getPackage().getName());
      if (id > 0) {
        try {
          data.name = getResources().getString(id);
        } catch (Resources.NotFoundException e) {
          // ignore
        }
      }
    }
    return data;
  }

  private void setCountryData(CountryData data) {
    // Null data or a null code leaves the shown values and selectedCountry untouched.
    if (data != null && data.code != null) {
      dialPrefix.setText("+" + data.dialPrefix);

      // A drawable named "flag_<code in lower case>" is shown in place of the code text; without
      // one, e.g. no flag_at for "AT", the text "AT" is shown.
      int id = getResources().getIdentifier("flag_" + data.code.toLowerCase(), "drawable", App.class.getPackage().getName());
      if (id > 0) {
        countryCode.setVisibility(View.GONE);
        countryFlag.setVisibility(View.VISIBLE);
        countryFlag.setImageResource(id);
      } else {
        countryFlag.setVisibility(View.GONE);
        countryCode.setVisibility(View.VISIBLE);
        countryCode.setText(data.code);
      }
      selectedCountry = data;
    }
  }

  /**
   * Before inflation the views are null, so only selectedCountry is stored and onFinishInflate
   * displays it later.
   */
  public void setCountryCode(String countryCode) {
    if (countryCode != null) {
      selectedCountry = getCountryData(countryCode);
      if (dialPrefix != null) {
        setCountryData(selectedCountry);
      }
    }
  }

  public String getCountryCode() {
    return selectedCountry != null ? selectedCountry.code : null;
  }

  public String getDialPrefix() {
    // A dial prefix of 43 gives "+43".
    return selectedCountry != null ? "+" + selectedCountry.dialPrefix : null;
  }

  public void onClick(View view) {
    // Removing the listener keeps repeated taps from starting more tasks or dialogs; onDismiss
    // puts it back.
    setOnClickListener(null);
    if (countries == null) {
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          // Runs off the UI thread; the dialog is only shown from onPostExecute, after the list is
          // complete.
          countries = new ArrayList<CountryData>();
          for (ConfigCountry country : cc.getCountries()) {
            CountryData data = getCountryData(country);
            if (data != null) {
              // contains uses CountryData.equals, so an entry with the same code, name and prefix
              // is added once.
              if (!countries.contains(data)) {
                countries.add(data);
              }
            }
          }

          Collections.sort(countries, new Comparator<CountryData>() {

            public int compare(CountryData c1, CountryData c2) {
              // Null entries or names compare as equal.
              if (c1 == null || c2 == null) {
                return 0;
              }
              String s1 = c1.name;
              String s2 = c2.name;

              if (s1 == null || s2 == null) {
                return 0;
              }

              // Lower-casing and mapping ä, ö and ü to plain vowels sorts such names among their
              // base letter: "Ägypten" becomes "agypten" and sorts before "belgien" instead of
              // after every name starting with z.
              s1 = s1.toLowerCase().replace('ä', 'a').replace('ö', 'o').replace('ü', 'u');
              s2 = s2.toLowerCase().replace('ä', 'a').replace('ö', 'o').replace('ü', 'u');
              return s1.compareTo(s2);
            }
          });
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          showCountryChooser();
        }
      }.execute();
    } else {
      showCountryChooser();
    }
  }

  /**
   * An empty language with the code as region lets getDisplayCountry return the country name in
   * the default locale; on any exception the raw code is kept as the name.
   */
  private String getCountryName(String code) {
    String name = code;
    try {
      Locale l = new Locale("", code);
      name = l.getDisplayCountry();
    } catch (Exception e) {
      App.warn("could not get name for country: " + code);
    }
    return name;
  }

  private void showCountryChooser() {
    final CountriesAdapter adapter = new CountriesAdapter();
    if (chooserDialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.country_chooser_title);

      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

        // Only the code is reported; this handler does not change selectedCountry or the shown
        // prefix.
        public void onClick(DialogInterface dialog, int item) {
          CountryData data = (CountryData) adapter.getItem(item);

          if (listener != null) {
            listener.onCountrySelect(data.code);
          }
          // Cancelling closes the dialog, which triggers onDismiss and restores the click
          // listener.
          dialog.cancel();
        }
      });
      chooserDialog = builder.create();
    }

    // Set on every show so each close of the reused dialog restores clicking.
    chooserDialog.setOnDismissListener(this);
    chooserDialog.show();
  }

  public void onDismiss(DialogInterface dialog) {
    setOnClickListener(this);
  }

  /**
   * Reads the shared countries list directly, so it is only usable once that list has been built.
   */
  class CountriesAdapter extends BaseAdapter {

    public int getCount() {
      return countries.size();
    }

    public Object getItem(int position) {
      return countries.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // Rows are inflated only when no recycled view is passed in; recycled rows just get new
        // text.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_chooser_item, parent, false);
      }

      CountryData data = (CountryData) getItem(position);
      TextView countryName = (TextView) convertView.findViewById(R.id.countryName);
      TextView dialPrefix = (TextView) convertView.findViewById(R.id.dialPrefix);

      countryName.setText(data.name);
      dialPrefix.setText("+" + data.dialPrefix);

      return convertView;
    }
  }

  /**
   * Value holder whose equals compares all three fields, which lets the list builder skip
   * duplicates.
   */
  class CountryData {

    String code;

    String name;

    int dialPrefix;

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null) {
        return false;
      }

      CountryData c = (CountryData) obj;
      return (TextUtils.equals(code, c.code) && TextUtils.equals(name, c.name) && dialPrefix == c.dialPrefix);
    }
  }
}
