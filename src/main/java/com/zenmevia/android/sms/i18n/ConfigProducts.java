/*
 * Keeps the list of purchasable products, each tied to a country id and a type string such as the
 * TYPE_ constants, and answers lookups by id or by country and type. Like the country list, it
 * loads from a bundled raw resource and then from a file in app storage, keeping the higher
 * version. update replaces the list from the server on a background thread and saves it to that
 * file.
 */
package com.zenmevia.android.sms.i18n;

import android.content.Context;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.net.api.ConfigEndpoint;
import com.zenmevia.api.domain.config.ConfigGetProductsResponse;
import com.zenmevia.api.domain.config.ConfigProduct;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigProducts {

	private static final String PRODUCTS_FILE_NAME = "products.dat";
	
	public static final String TYPE_SMS0 = "sms0";
	public static final String TYPE_SMS1 = "sms1";
	public static final String TYPE_SUBSCRIPTION = "subscription";
	public static final String TYPE_CREDIT = "credit";
	
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_PRICE = "price";
	
	private static ConfigProducts instance;
	private Context context;
	private ConfigProduct products[];
	private int version;

	public static ConfigProducts getInstance() {
		if (instance == null) {
			instance = new ConfigProducts(App.getContext());
		}
		return instance;
	}

	private ConfigProducts(Context context) {
		this.context = context;
		load();
	}
	
	public ConfigProduct getProductById(int id) {
		for (ConfigProduct product : products) {
			if (product.getId() == id) {
				return product;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list in array order, which is empty, never null, when nothing matches.
	 */
	public List<ConfigProduct> getProductsByCountryType(int countryId, String type) {
		List<ConfigProduct> _products = new ArrayList<ConfigProduct>();
		for (ConfigProduct product : products) {
			if (product.getCountryId() == countryId && product.getType().equals(type)) {
				_products.add(product);
			}
		}
		return _products;
	}

	/**
	 * index counts only the matching products, from 0 in array order: with two sms0 products for a
	 * country, index 1 gives the second and index 2 gives null.
	 */
	public ConfigProduct getProductByCountryType(int countryId, String type, int index) {
		int _index = 0;
		for (ConfigProduct product : products) {
			if (product.getCountryId() == countryId && product.getType().equals(type)) {
				if (index == _index) {
					return product;
				}
				_index++;
			}
		}
		return null;
	}
	
	/**
	 * Unlike the country list, the fetched products replace the held ones without any check; a
	 * non-numeric or not newer version does nothing.
	 */
	public void update(final String _version) {
		try {
			final int _versionInt = Integer.parseInt(_version);
			if (_versionInt > version) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						ConfigGetProductsResponse response = ConfigEndpoint.getProducts(true, null);
						if (response.getErrorCode() == 0) {
							version = _versionInt;
							products = response.getProducts();
							save();
						}
					}
				};
				thread.start();
			}
		} catch (Exception e) {
		}
	}

	private void load() {
		// A file whose version is not above the one held after the raw resource, or that can't be
		// read, is deleted.
		boolean ok = load(context.getResources().openRawResource(R.raw.products));
		try {
			if (load(context.openFileInput(PRODUCTS_FILE_NAME))) {
				ok = true;
			} else {
				context.deleteFile(PRODUCTS_FILE_NAME);
			}
		} catch (FileNotFoundException e) {
		}
		// Neither source loaded, so the list is empty: id lookups return null and country lookups
		// return an empty list.
		if (!ok) {
			version = 0;
			products = new ConfigProduct[] { };
		}
	}

	private boolean load(InputStream is) {
		if (is != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(is);
				boolean loaded = false;
				final int _version = ois.readInt();
				// Only a newer version replaces the products; otherwise false is returned.
				if (version < _version) {
					products = (ConfigProduct[]) ois.readObject();
					version = _version;
					loaded = true;
				}
				ois.close();
				return loaded;
			}

			catch (Exception e) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
				App.warn("couldn't read products: " + e.getMessage());
			}
		}
		return false;
	}

	private void save() {
		try {
			FileOutputStream fos = context.openFileOutput(PRODUCTS_FILE_NAME, Context.MODE_PRIVATE);
			if (fos != null) {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeInt(version);
				oos.writeObject(products);
				oos.close();
			}
		} catch (IOException e) {
			App.error("couldn't write products", e);
		}
	}

}
