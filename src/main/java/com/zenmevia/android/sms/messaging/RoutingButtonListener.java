/*
 * Picks the route (carrier) for sending an SMS to the current recipients, and lets the user
 * override it through a dialog opened by long-pressing the send button. init loads the connector
 * order list on a background thread while lock is held, and updateNumbers waits for that lock on
 * its own thread. It then re-sorts the list for national or international recipients, chooses a
 * carrier and reports it through RoutingCallback. Text edits re-run the choice when the current
 * carrier no longer fits the message length or encoding. selectRouting is a static entry point
 * that resolves a conversation's numbers and either applies the only usable route or shows the
 * dialog.
 */
package com.zenmevia.android.sms.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.dialog.InviteFriendDialog;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.net.api.UserSmsRoutingThread;
import com.zenmevia.android.sms.util.Lock;
import com.zenmevia.android.sms.util.MessageUtil;
import com.zenmevia.android.sms.util.RoutingUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.android.sms.util.connectors.SmsConnectorsCache;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.ArrayList;
import java.util.List;

public class RoutingButtonListener implements View.OnLongClickListener, TextWatcher {
  
  /**
   * The resource value is taken as minutes and converted to milliseconds, e.g. 60 becomes
   * 3,600,000.
   */
  private static final long UPDATE_INTERVAL = App.getContext().getResources().getInteger(R.integer.routing_update_interval) * 60 * 1000;  
  
  /**
   * Result of checkNationalInternational; it selects the sort order and makes a mixed recipient
   * list default to the mobile carrier.
   */
  private static enum Recipients {
    NATIONAL_ONLY, INTERNATIONAL_ONLY, MIXED
  }
    
  /**
   * Bit flags tested against connector.getEncodings(); they are separate from the SmsMessage
   * encoding constants they are paired with in checkLengthAndEncoding.
   */
  private static final int ENCODING_7BIT = 1;
  private static final int ENCODING_8BIT = 2;
  private static final int ENCODING_UCS2 = 4; 
  
  private Context context;
  
  private String messageBody;
  
  private Button sendButton;
  private RoutingCallback callback;
  
  /**
   * Replaced as a whole, never changed in place: first by the loader thread in init, then by
   * sort().
   */
  private List<SmsConnectorOrderData> orderList = new ArrayList<SmsConnectorOrderData>();
  
  private List<String> contactNumbers = null;
  /**
   * Carrier the user picked explicitly, or -1; once set, it wins over every automatic choice in
   * syncedUpdateNumbers.
   */
  private int selectedCarrier = -1;
  /**
   * Carrier currently in effect, or -1 before any route has been found.
   */
  private int carrier = -1;
  
  private RoutingAdapter routingAdapter;
  
  /**
   * Taken in init before the loader thread starts and released by that thread once orderList is
   * set; updateNumbers threads take it around syncedUpdateNumbers.
   */
  private Lock lock = new Lock();

  /**
   * Receives the chosen carrier's id, name, small icon (bitmap and resource id) and colors.
   */
  public static interface RoutingCallback {
    void onCarrierSelected(int carrierId, String carrierName, Bitmap smallIcon, int smallIconResourceId,
      int[] loginColors);
  }

  /**
   * Without a send button or editor, no long-click or text watching is set up; selectRouting uses
   * this form.
   */
  public RoutingButtonListener(Context context, String messageBody) {    
    this.context = context;
    this.messageBody = messageBody;
    init();
  }
  
  /**
   * Registers itself as the editor's TextWatcher, so messageBody follows every edit after
   * construction.
   */
  public RoutingButtonListener(Context context, Button sendButton, EditText editor, RoutingCallback callback) {    
    this.context = context;
    this.sendButton = sendButton;
    this.callback  = callback;
    this.messageBody = editor.getText().toString();
    editor.addTextChangedListener(this);
    init();
  }
  
  private void init() {
    if(sendButton != null) {
      sendButton.setOnLongClickListener(this);
    }
    // The lock is taken on the calling thread before the loader starts, so it is already held when
    // any later updateNumbers thread asks for it.
    lock.lock();
    new Thread() {
      public void run() {
        orderList = SmsConnectorsCache.getConnectorOrderList();
        lock.unlock();
      }
    }.start();
  }

  public boolean onLongClick(View v) {   
    showRoutingOptions();
    return true;
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  /**
   * Re-runs the choice in two cases. The first is when the current carrier no longer passes the
   * length and encoding check; a carrier with no matching entry gives null, which also fails. The
   * second is when the user's own choice differs from the active carrier and now passes again. The
   * && binds tighter than ||.
   */
  public void afterTextChanged(Editable s) {
    messageBody = s.toString();
    
    if(!checkLengthAndEncoding(getCarrierData())
        || (selectedCarrier != -1 && carrier != selectedCarrier) 
            && checkLengthAndEncoding(getCarrierData(selectedCarrier))) {
      updateNumbers(contactNumbers);
    }
  }
  
  public void updateNumbers(final List<String> contactNumbers) {
    updateNumbers(contactNumbers, null);
  }
     
  /**
   * Works on a new thread, so callback runs on that worker thread, not on the UI thread.
   */
  private void updateNumbers(final List<String> contactNumbers, final Runnable callback) {
    new Thread() {
      public void run() {     
        lock.lock();
        syncedUpdateNumbers(contactNumbers);        
        lock.unlock();  
        
        if(callback != null) {
          callback.run();
        }
      }
    }.start();
  }
  
  /**
   * Must run with lock held. Sorting replaces orderList, and determineCarrier() depends on that
   * order.
   */
  private void syncedUpdateNumbers(List<String> contactNumbers) {  
    this.contactNumbers = contactNumbers;
    
    int newCarrier = -1;
    
    // An empty or null recipient list counts as NATIONAL_ONLY, so it gets the national sort.
    Recipients recipientCheck = checkNationalInternational();
    sort(recipientCheck != Recipients.INTERNATIONAL_ONLY);
    
    if(selectedCarrier >= 0) {
      newCarrier = selectedCarrier;
    } else if((contactNumbers != null) && (contactNumbers.size() == 1)) {
      newCarrier = SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId;
      
      String contactNumber = contactNumbers.get(0);
      
      if(!"mysms".equals(contactNumber)
          && !checkCarrier(getCarrierData(newCarrier)) 
          && (contactNumber != null) && (contactNumber.length() > 0)) {
      
        contactNumber = I18n.normalizeMsisdn(contactNumber);
      
        newCarrier = RoutingUtil.getStoredCarrier(context, contactNumber); 
      }
    } else if (recipientCheck == Recipients.MIXED) {
      newCarrier = SmsConnectorOrderDb.StaticConnector.MOBILE_CARRIER.carrierId;
    }
    
    // A candidate that is missing from the list or fails checkCarrier is replaced by the first
    // passing entry in the order just sorted.
    if(newCarrier == -1 || !checkCarrier(getCarrierData(newCarrier))) {
      newCarrier = determineCarrier();
    }
    
    // When nothing passes, the previous carrier stays in effect and no callback is fired.
    if(newCarrier != -1) {
      carrier = newCarrier;
      updateRouting();    
    }
    
    checkAsyncUpdate();
  }
  
  /**
   * Starts a server routing fetch only with a stored password and exactly one non-null recipient
   * whose normalized number is a valid login. The fetch also needs the stored update time for that
   * number to be older than UPDATE_INTERVAL. With a 3,600,000 ms interval, a number last updated
   * 4,000,000 ms ago is fetched.
   */
  private void checkAsyncUpdate() {
    AccountPreferences preferences = App.getAccountPreferences();
    if((preferences.getPassword() != null)
     && (contactNumbers != null) && (contactNumbers.size() == 1)
     && (contactNumbers.get(0) != null)) {
      
      String contactNumber = I18n.normalizeMsisdn(contactNumbers.get(0));
      
      if(I18n.isMsisdnLoginValid(contactNumber)) {
        long lastUpdate = RoutingUtil.getLastUpdate(context, contactNumber);
        long diff = System.currentTimeMillis() - lastUpdate;
        
        if(diff > UPDATE_INTERVAL) {
          UserSmsRoutingThread.SmsRoutingCallback callback = new UserSmsRoutingThread.SmsRoutingCallback() {
                      
            @Override
            public void onFinished(int errorCode) {
              // A successful fetch re-runs the selection only while the user has not picked a
              // carrier, so a manual choice is never overridden.
              if((errorCode == 0)
                  && !isModified()) {
                updateNumbers(contactNumbers);
              }
            }
          };
          new UserSmsRoutingThread(UserSmsRoutingThread.SyncAction.GET, contactNumber, callback).start();
        }
      }
    }
  }
  
  private SmsConnectorOrderData getCarrierData() {
    return getCarrierData(carrier);
  }
  
  /**
   * Linear search over the current order; returns null when no entry has the id.
   */
  private SmsConnectorOrderData getCarrierData(int carrierId) {
    for(SmsConnectorOrderData carrierData : orderList) {
      if(carrierData.getCarrierId() == carrierId) {
        return carrierData;
      }
    }
    return null;
  }

  /**
   * Decides whether a route can carry the message to the current recipients; every route type has
   * its own rule below.
   */
  private boolean checkCarrier(SmsConnectorOrderData carrierData) {

    boolean carrierMatch = false;

    if(carrierData != null) {
      // With no recipients, any route except friends passes.
      if(contactNumbers == null || contactNumbers.isEmpty()) {
        if(!carrierData.isFriends()) {
          carrierMatch = true;
        }
      } else if((contactNumbers != null) && (contactNumbers.size() == 1)
          && "mysms".equals(contactNumbers.get(0))) {  
        if(carrierData.isFriends()) {
          carrierMatch = true;
        }
      } else {
        AccountPreferences prefs = App.getAccountPreferences();

        // Friends needs exactly one non-empty number, a stored password and the number listed as
        // available in FriendsCache.
        if(carrierData.isFriends()) {
          if((contactNumbers != null) 
              && (contactNumbers.size() == 1)) {
          
            String number = contactNumbers.get(0);
            if((number != null) && (number.length() > 0)
                && (prefs.getPassword() != null)
                && FriendsCache.isFriendAvailable(number)) {
              carrierMatch = true;
            }
          }
        } else if(carrierData.isMysms()) {
          if(contactNumbers != null) {
            for(String number : contactNumbers) {
              if((number != null) && (number.length() > 0)) {
                if(!I18n.isMsisdnValid(I18n.normalizeMsisdn(number))) {
                  return false;
                }
              }
            }
          }
          carrierMatch = true;
        } else if(carrierData.isMobileCarrier()) {
          carrierMatch = true;
        } else {
          // A maximum of 0 or less means unlimited recipients. With a maximum of 5, six recipients
          // fail.
          SmsConnector connector = carrierData.getSmsConnector();
          
          if((connector != null)
              && ((connector.getMaxRecipients() <= 0)
                  || ((contactNumbers != null) 
                          && (contactNumbers.size() <= connector.getMaxRecipients())))) {

            boolean recipientRegexMatch = true;
            
            // check recipient regex
            String recipientRegex = connector.getRecipientRegex();
            if((recipientRegex != null) && (recipientRegex.length() > 0)
                && (contactNumbers != null)) {
              
              for(String number : contactNumbers) {
                if((number != null) && (number.length() > 0)) {
                  // String.matches needs the whole number to match the regex, not just a part of
                  // it.
                  if(!number.matches(recipientRegex)) {
                    recipientRegexMatch = false;
                    break;
                  }
                }
              }
            }
            
            if(recipientRegexMatch && checkLengthAndEncoding(carrierData)) {
              carrierMatch = true;
            }
          }
        }
      }
    }

    return carrierMatch;
  }
  
  /**
   * Returns false for null data. Data without an SmsConnector (the built-in routes) always passes.
   */
  private boolean checkLengthAndEncoding(SmsConnectorOrderData data) {
    boolean carrierMatch = false;
    if(data != null) {
      if(data.getSmsConnector() == null) {
        carrierMatch = true; 
      } else {
        SmsConnector connector = data.getSmsConnector();
        
        // calculateLength returns {message count, code units used, code units remaining,
        // encoding}. Index 1 is therefore the number of characters or code units, and it is
        // compared against getMaxLength.
        int[] length = SmsMessage.calculateLength(messageBody, MessageUtil.isMessage7Bit(messageBody));
        int segments = length[1];
        int encoding = length[3];
        
        // A limit of 0 or less means no length limit; with a limit of 160, a 200-unit text fails.
        if((connector.getMaxLength() <= 0) || (segments <= connector.getMaxLength())) {
          // Encodings of 0 or less accept all; otherwise the text's encoding needs its flag set.
          // For example, UCS-2 text fails on a connector with encodings 3 (7-bit and 8-bit only).
          if((connector.getEncodings() <= 0)
              || (((encoding != SmsMessage.ENCODING_7BIT) || ((connector.getEncodings() & ENCODING_7BIT) != 0))
                  && ((encoding != SmsMessage.ENCODING_8BIT) || ((connector.getEncodings() & ENCODING_8BIT) != 0))
                  && ((encoding != SmsMessage.ENCODING_16BIT) || ((connector.getEncodings() & ENCODING_UCS2) != 0)))) {
            carrierMatch = true;
          }
        }
      }
    }
    
    return carrierMatch;
  }
  
  /**
   * Normalizes each non-empty number and folds the results: domestic numbers followed by a foreign
   * one turn NATIONAL_ONLY into MIXED, and the reverse order gives the same result.
   */
  private Recipients checkNationalInternational() {
    Recipients ret = null;
    if(contactNumbers != null) {
      for(String number : contactNumbers) {
        if((number != null) && (number.length() > 0)) {
          number = I18n.normalizeMsisdn(number);
          if(I18n.isMsisdnDomestic(number)) {
            if(ret == null) {
              ret = Recipients.NATIONAL_ONLY;
            } else if(ret == Recipients.INTERNATIONAL_ONLY) {
              ret = Recipients.MIXED;
            }
          } else {
            if(ret == null) {
              ret = Recipients.INTERNATIONAL_ONLY;
            } else if(ret == Recipients.NATIONAL_ONLY) {
              ret = Recipients.MIXED;
            }
          }
        }
      }
    }
    
    if(ret == null) {
      ret = Recipients.NATIONAL_ONLY;
    }
    
    return ret;
  }
  
  /**
   * Sorts a copy and then swaps the reference, so code still iterating the old list keeps its old
   * order.
   */
  private void sort(boolean national) {
    List<SmsConnectorOrderData> sorted = new ArrayList<SmsConnectorOrderData>(orderList);
    if(national) {
      SmsConnectorOrderData.sortNational(sorted);
    } else {
      SmsConnectorOrderData.sortInternational(sorted);
    }
    orderList = sorted;
  }

  /**
   * Returns the first entry in the current order that passes checkCarrier, or -1 if none do.
   */
  private int determineCarrier() {
    for(SmsConnectorOrderData data : orderList) {
      if(checkCarrier(data)) {
        return data.getCarrierId();
      } 
    }
    
    return -1;
  }

  /**
   * Nothing is reported without a callback, or when the carrier has no entry in orderList.
   */
  private void updateRouting() {
    if(callback != null) {
      SmsConnectorOrderData carrierData = getCarrierData();
      if(carrierData != null) {
        callback.onCarrierSelected(carrier, carrierData.getName(), carrierData.getSmallIconBitmap(),
          carrierData.getSmallIconResource(), carrierData.getColors());
      }      
    }
  }
  
  public int getCarrier() {
    return carrier;
  }
  
  /**
   * True only after the user, or selectRouting's single-route case, has set selectedCarrier.
   */
  public boolean isModified() {
    return selectedCarrier >= 0;
  }
  
  /**
   * The Handler is created on the calling thread, so the dialog work later runs there; that thread
   * must have a Looper.
   */
  public static void selectRouting(final Context context, String messageBody, long threadId, final int preselection, final RoutingCallback callback) {
    Conversation conv = MessageManager.getConversation(context, threadId, true);
    List<String> numbers = RoutingUtil.getNumbers(conv);
    
    final RoutingButtonListener listener = new RoutingButtonListener(context, messageBody);
    final Handler handler = new Handler();
    
    // callback is still null during this update, so the automatic choice is not reported; only the
    // result decided below is.
    listener.updateNumbers(numbers, new Runnable() {

      public void run() {
        handler.post(new Runnable() {
          
          public void run() {

            // The caller's preselection replaces whatever syncedUpdateNumbers chose.
            listener.carrier = preselection;
            listener.callback = callback; 
            
            int possibleRoutes = 0;
            SmsConnectorOrderData lastPossibleCarrier = null;
            // Counts the routes that pass and keeps the last one; zero or several passing routes
            // both lead to the dialog.
            for(SmsConnectorOrderData data : listener.orderList) {
              if(listener.checkCarrier(data)) {
                lastPossibleCarrier = data;
                possibleRoutes++;
              }
            }

            if(possibleRoutes == 1) {
              
              // Adopting the only possible route is recorded as an explicit selection, so later
              // automatic updates keep it.
              if(lastPossibleCarrier.getCarrierId() != listener.carrier) {
                listener.carrier = lastPossibleCarrier.getCarrierId(); 
                listener.selectedCarrier = lastPossibleCarrier.getCarrierId();
              }           
              
              listener.updateRouting();
            } else {
              listener.showRoutingOptions();
            }
          }
        });
      }
    });

  }  
  
  private void showRoutingOptions() {
    // Captured when the dialog opens and used to check the matching radio row.
    final int showCarrier = carrier;

    final Contact contact;
    final boolean a2aAvailable;
    
    // A contact is looked up only for a single recipient that is "mysms" or a valid normalized
    // MSISDN; friends availability then comes from that contact's number.
    if((contactNumbers != null) 
        && (contactNumbers.size() == 1)
        && (contactNumbers.get(0) != null) 
        && ("mysms".equals(contactNumbers.get(0)) 
                || (I18n.isMsisdnValid(I18n.normalizeMsisdn(contactNumbers.get(0)))))) {    
      // get contact for friends carrier dialog
      contact = App.getContactManager().getContact(contactNumbers.get(0), false);

      a2aAvailable = FriendsCache.isFriendAvailable(contact.getNumber());
    } else {   
      contact = null;
      a2aAvailable = false;
    }
    
    routingAdapter = new RoutingAdapter(context,showCarrier,contact,a2aAvailable);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_routing_title);
    builder.setAdapter(routingAdapter, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int item) {
        SmsConnectorOrderData selectedCarrierData = routingAdapter.getItem(item);
        // Choosing friends for a known contact who is not available opens an invite instead of
        // changing the route.
        if((contact != null) && selectedCarrierData.isFriends() && !a2aAvailable) {
          new InviteFriendDialog(context, contact).show();        
        } else {
          // A row that fails checkCarrier is ignored; a passing row becomes the user's explicit
          // choice and is reported.
          if(checkCarrier(selectedCarrierData)) {
            if(selectedCarrierData.getCarrierId() != carrier) {
              carrier = selectedCarrierData.getCarrierId(); 
              selectedCarrier = selectedCarrierData.getCarrierId();               
            }
            
            updateRouting();
          }
        }
        dialog.cancel();
      }
    });
    final AlertDialog alert = builder.create();
    try {
      alert.show();
    } catch(WindowManager.BadTokenException e) {
      App.warn("tried to show routing options but activity is no longer running");
    }    
  }
  
  /**
   * Builds the dialog rows from a copy of orderList taken at construction, so later sorts do not
   * reorder an open dialog.
   */
  class RoutingAdapter extends BaseAdapter {
    
    private Contact contact;
    private boolean a2aAvailable;
    
    /**
     * Shadows the outer field; here it is only the carrier whose radio button is shown checked.
     */
    private int selectedCarrier = -1;

    private List<SmsConnectorOrderData> listData;

    public RoutingAdapter(Context context, int carrier, Contact contact, boolean a2aAvailable) {
      this.contact = contact;
      this.a2aAvailable = a2aAvailable;

      this.selectedCarrier = carrier;
      
      listData = new ArrayList<SmsConnectorOrderData>();
      listData.addAll(orderList);
    }

    public void setSelectedCarrier(int selectedCarrier) {

      this.selectedCarrier = selectedCarrier;

    }

    public int getCount() {      
      return listData.size();
    }

    public SmsConnectorOrderData getItem(int position) {      
      return listData.get(position);
    }

    /**
     * The row id is the carrier id, not the position.
     */
    public long getItemId(int position) {      
      return listData.get(position).getCarrierId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

      View view;

      SmsConnectorOrderData carrierData = (SmsConnectorOrderData) getItem(position);

      // For the friends row, availability replaces the checkCarrier result.
      boolean allowed = checkCarrier(carrierData);
      
      if(carrierData.isFriends()) {
        allowed = a2aAvailable;
      }
      
      // An unavailable friends row for a known contact gets the invite layout, headed with the
      // contact's name.
      if ((carrierData.isFriends()) && !allowed && (contact != null) && !a2aAvailable) {

        view = LayoutInflater.from(context).inflate(R.layout.routing_dialog_a2a_invite_view,
            parent, false);

        TextView header = (TextView) view.findViewById(R.id.header);
        header.setText(context.getString(R.string.friends_invite_header, contact.getName()));

      } else {
        
        view = LayoutInflater.from(context).inflate(R.layout.routing_dialog_item_view, 
            parent, false);

        ImageView carrierIcon = (ImageView) view.findViewById(R.id.carrier_icon);
        Bitmap bitmap = carrierData.getIconBitmap();
        // Falls back to the resource icon when no bitmap is loaded.
        if (bitmap == null) {
          carrierIcon.setImageResource(carrierData.getIconResource());
        } else {          
          carrierIcon.setImageBitmap(bitmap);
        }
    
        TextView carrierText = (TextView) view.findViewById(R.id.carrier);
        carrierText.setText(carrierData.getName());
    
        RadioButton radio = (RadioButton) view.findViewById(R.id.carrier_radio);
    
        if (carrierData.getCarrierId() == selectedCarrier) {
          radio.setChecked(true);
        } else {
          radio.setChecked(false);
        }

        if (!allowed) {
          // Start and end alpha are both 0.3, and fill-after keeps it, so rows that cannot be used
          // stay dimmed.
          AlphaAnimation alpha = new AlphaAnimation(0.3F, 0.3F);
          alpha.setFillAfter(true);
          view.startAnimation(alpha);
        } else {
          view.clearAnimation();
        }
      }
      
      return view;
    }
  }
}
