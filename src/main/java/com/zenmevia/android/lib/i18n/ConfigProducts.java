/*
 * Keeps the product list in one shared instance, taken from a bundled raw resource or from a
 * private file saved after an earlier download, whichever has the higher version, with an empty
 * list as the fallback. Lookups scan that array. update downloads a newer list on a background
 * thread and saves it with its version for the next start.
 */
package com.zenmevia.android.lib.i18n;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.ConfigEndpoint;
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

import org.apache.log4j.Logger;

public class ConfigProducts
{
   private static Logger logger = Logger.getLogger(ConfigProducts.class);
   
   private static ConfigProducts instance;
   
   /**
    * load either reads an array into this field or sets an empty one.
    */
   private ConfigProduct[] products;
   
   private int version;
   
   private Context context;
   
   private ConfigProducts(Context context)
   {
      this.context = context;
      
      load();
   }
   
   public static ConfigProducts getInstance()
   {
      if (instance == null)
      {
         instance = new ConfigProducts(App.getContext());
      }
      return instance;
   }
   
   /**
    * The saved file is accepted only when its version is above the bundled resource's; otherwise
    * it is deleted.
    */
   private void load()
   {
      boolean loaded = false;
      
      // load product from attached resource file
      InputStream inputStream = context.getResources().openRawResource(
            R.raw.products);
      if (load(inputStream))
      {
         loaded = true;
      }
      
      // load product from saved products.dat file
      try
      {
         inputStream = context.openFileInput("products.dat");
         if (load(inputStream))
         {
            loaded = true;
         }
         else
         {
            // no need to keep the old file around
            context.deleteFile("products.dat");
         }
      }
      catch (FileNotFoundException e)
      {
      }
      
      // fallback - hardcoded
      if (!loaded)
      {
         // Unlike the country list, this starts no download, so products stay empty until update
         // is called with a version above 0.
         version = 0;
         products = new ConfigProduct[0];
      }
   }
   
   private void save()
   {
      try
      {
         // Writes the version and then the array, the order load(InputStream) expects.
         FileOutputStream fos = context.openFileOutput("products.dat", Context.MODE_PRIVATE);
         if (fos != null)
         {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeInt(version);
            oos.writeObject(products);
            oos.close();
         }
      }
      catch (IOException ex)
      {
         logger.error("couldn't write products", ex);
      }
   }
   
   /**
    * Linear search by id that returns null when no product has that id.
    */
   public ConfigProduct getProductById(int productId)
   {
      for (ConfigProduct product : products)
      {
         if (product.getId() == productId)
         {
            return product;
         }
      }
      
      return null;
   }
   
   /**
    * Builds a new list of the products whose country id matches and whose type equals the given
    * string exactly. The list is empty when none match.
    */
   public List<ConfigProduct> getProductsByCountryType(int countryId,
         String type)
   {
      List<ConfigProduct> typedProducts = new ArrayList<ConfigProduct>();
      for (ConfigProduct product : products)
      {
         if ((product.getCountryId() == countryId)
               && product.getType().equals(type))
         {
            typedProducts.add(product);
         }
      }
      
      return typedProducts;
   }
   
   /**
    * A non-numeric versionString is ignored by the catch. Only a version above the held one starts
    * the download thread, and the caller returns at once.
    */
   public void update(final String versionString)
   {
      try
      {
         final int newVersion = Integer.parseInt(versionString);
         
         if (logger.isDebugEnabled())
         {
            logger.debug("check products update - old: " + version
                  + ", new: " + versionString);
         }
         
         if (newVersion > version)
         {
            new Thread()
            {
               @Override
               public void run()
               {
                  ConfigGetProductsResponse products = ConfigEndpoint
                        .getProducts(true, null);
                  if (products.getErrorCode() == 0)
                  {
                     // If the error code is not 0, nothing changes, so a later call with the same
                     // version tries again.
                     version = newVersion;
                     ConfigProducts.this.products = products.getProducts();
                     
                     save();
                  }
               }
            }.start();
         }
      }
      catch (Exception ex)
      {
         // ignore exception
      }
   }
   
   /**
    * Uses the same format and rule as the country loader: it accepts only a strictly higher
    * version and otherwise leaves the fields alone. A failure closes the stream, logs a warning
    * and returns false.
    */
   private boolean load(InputStream inputStream)
   {
      boolean success = false;
      
      if (inputStream != null)
      {
         try
         {
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            int productsVersion = ois.readInt();
            if (version < productsVersion)
            {
               products = (ConfigProduct[]) ois.readObject();
               
               success = true;
               
               version = productsVersion;
            }
            ois.close();
         }
         catch (Exception e)
         {
            success = false;
            
            try
            {
               inputStream.close();
            }
            catch (Exception ignore)
            {
            }
            
            logger.warn("couldn't read products: " + e.getMessage());
         }
      }
      
      return success;
   }
}
