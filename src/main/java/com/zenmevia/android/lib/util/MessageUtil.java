/*
 * Static helpers for SMS and MMS handling. The carrier path starts in determineBestCarrier, which
 * walks an ordered connector list and returns the first carrier that checkCarrier accepts; for
 * gateway connectors, checkCarrier also calls checkLengthAndEncoding, which uses isMessage7Bit. On
 * the incoming path, getMessagesFromIntent turns a broadcast into PDUs, ignoreIncomingMessage
 * filters them, and saveIncomingMessage stores them under the sync lock, writing a sync entry and
 * updating the notification. For sync, updateInsertMessageSync and isSameMessage match local
 * messages against sync entries, while the draft, signature and character-folding helpers support
 * the compose screen.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.google.android.mms.MmsException;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.api.domain.smsConnector.SmsConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MessageUtil
{
  /**
   * Shared by the incoming-save and sync paths; every debug call is guarded by isDebugEnabled so
   * that no log strings are built when debug is off.
   */
  private static Logger logger = Logger.getLogger(MessageUtil.class);
  
  /**
   * Package names of default SMS apps for which updateInsertMessageSync sets recently received
   * messages that were already marked read back to unread.
   */
  private static final List<String> READ_HACK_SMS_APPS = Arrays.asList(
    "com.textra");
    
  private static final int[] ADDRESS_FIELDS = new int[] {
    129,
    130,
    137,
    151
  };

  /**
   * Matches a leading sender prefix of a plus sign, digits, a colon and a space. For "+4312345:
   * Hi", group 1 is "+4312345".
   */
  private static final Pattern GROUP_SENDER_ADDRESS_PATTERN = Pattern.compile("(\\+\\d+):\\ ");

  /**
   * Tells whether one connector entry can deliver to the given addresses. The checks run in order:
   * a null entry fails; a lone echo or group-chat address needs the friends carrier; with
   * checkMms, several recipients need the MMS carrier; then each carrier type has its own rules.
   * determineBestCarrier passes its connected flag as validate, so when offline the friends, mysms
   * and gateway branches all reject.
   */
  public static boolean checkCarrier(SmsConnectorOrderData result, List<String> addresses, boolean validate, String message, int folder, boolean checkMms)
  { 
    if(result == null)
    {
      return false;
    }
    
    // A null or empty address list skips all of these checks and falls through to the final
    // return, which accepts any carrier except friends.
    if(addresses != null && !addresses.isEmpty())
    {
      // A single echo-contact or group-chat address is settled here, with no number checks: it is
      // accepted only by the friends carrier.
      if(addresses.size() == 1 && (ContactManager.ECHO_CONTACT_ADDRESS.equals(addresses.get(0)) || App.getContactManager().isAddressGroupChat(addresses.get(0))))
      {
        return result.isFriends();
      }
      
      // Only rejects carriers that cannot send MMS. An MMS-capable carrier still goes on to the
      // type-specific checks below.
      if(checkMms && addresses.size() > 1 && !result.isMobileCarrierMms())
      {
        return false;
      }
      
      if(result.isFriends())
      {
        // The friends carrier needs both the validate flag and a known own number; without either
        // it is rejected outright.
        if(validate && App.getAccountPreferences().getMsisdn() != null)
        {
          for(String address : addresses)
          {
            // Null or empty addresses are skipped and never cause a rejection, so a list of only
            // blank entries passes.
            if(address != null && address.length() > 0)
            {
              // requires being logged in
              if(!App.getApiAuthHandler().hasCredentials())
              {
                return false;
              }
              
              if(!I18n.isMsisdnAllowed(address, false))
              {
                return false;
              }
              
              if(!FriendsCache.isFriendAvailable(address))
              {
                return false;
              }
            }
          }
          return true;  
        }
        else
        {
          return false;
        }
      }
      else if(result.isMysms())
      {
        // The mysms carrier uses the same gate as friends, but it only checks that each normalized
        // number is valid, not that it is allowed or a friend.
        if(validate && App.getAccountPreferences().getMsisdn() != null)
        {
          for(String address : addresses)
          {
            if(address != null && address.length() > 0)
            {
              String msisdn = I18n.normalizeMsisdn(address);
              if(!I18n.isMsisdnValid(msisdn))
              {
                return false;
              }
            }
          }
          return true;  
        }
        else
        {
          return false;
        }
      }
      else if(result.isMobileCarrier() || result.isMobileCarrier2() || result.isMobileCarrierMms())
      {
        // Mobile carriers ignore the validate flag; each non-blank address only has to be an
        // allowed number after normalization.
        for(String address : addresses)
        {
          if(address != null && address.length() > 0)
          {
            String msisdn = I18n.normalizeMsisdn(address);
            if(!I18n.isMsisdnAllowed(msisdn, false))
            {
              return false;
            }
          }
        }
        return true;
      }
      else
      {
        SmsConnector connector = result.getSmsConnector();
        
        // A gateway entry without a connector, or any call made without validate, is rejected.
        if(connector != null && validate)
        {
          // A maximum of zero or less means no limit. With a maximum of 5, six addresses are
          // rejected.
          if(connector.getMaxRecipients() > 0 && addresses.size() > connector.getMaxRecipients())
          {
            return false;
          }
          
          String recipientRegex = connector.getRecipientRegex();
          
          for(String address : addresses)
          {
            if(address != null && address.length() > 0)
            {
              // Without a connector regex, the normal allowed-number check is used. Otherwise the
              // raw, unnormalized address must match the regex in full, as String.matches anchors
              // both ends.
              if(recipientRegex == null || recipientRegex.length() == 0)
              {
                String msisdn = I18n.normalizeMsisdn(address);
                if(!I18n.isMsisdnAllowed(msisdn, false))
                {
                  return false;
                }
              }
              else
              {
                if(!address.matches(recipientRegex))
                {
                  return false;
                }
              }
            }
          }
          
          // Only gateway connectors check the message text; the other carrier types accept any
          // text.
          return checkLengthAndEncoding(result, message);
        }
        else
        {
          return false;
        }
      }
    }
    
    // no number available
    return !result.isFriends();
  }
  
  
  /**
   * Accepts a null entry as no carrier and returns false. An entry without a connector always
   * passes. A connector needs non-null text that fits its length limit and encoding flags.
   */
  public static boolean checkLengthAndEncoding(SmsConnectorOrderData result, String message)
  {
    // no carrier available
    if(result == null)
    {
      return false;
    }
    
    // simple carrier
    if(result.getSmsConnector() == null)
    {
      return true;
    }
    
    // no text available
    if(message == null)
    {
      return false;
    }
    
    SmsConnector connector = result.getSmsConnector();
    
    // Only element 1 (compared with the connector maximum) and element 3 (checked against the
    // encoding flags) of the calculated array are used here.
    int[] length = CompatUtil.calculateLength(message, isMessage7Bit(message));
    int messageLength = length[1];
    int encoding = length[3];
    
    // A connector maximum of zero or less means no length limit.
    if(connector.getMaxLength() > 0 && messageLength > connector.getMaxLength())
    {
      return false;
    }
    
    // check connector encoding support (encodings 1, 2 and 3 are flagged by bits 1, 2 and 4)
    if(connector.getEncodings() > 0)
    {
      // The flag check runs only when the connector sets flags; zero allows every encoding. With
      // flags 5, encoding 1 passes (5&1=1), encoding 2 fails (5&2=0) and encoding 3 passes
      // (5&4=4). Any other encoding value passes.
      if(encoding == 1 && (connector.getEncodings() & 1) == 0)
      {
        return false;
      }
      if(encoding == 2 && (connector.getEncodings() & 2) == 0)
      {
        return false;
      }
      if(encoding == 3 && (connector.getEncodings() & 4) == 0)
      {
        return false;
      }
    }
    
    // if everything checks out, use the carrier
    return true;
  }
  
  /**
   * Uses the current connectivity as the validate flag and the cached connector order, with folder
   * 0 and no MMS check. It returns a carrier id, or -1 when none fits.
   */
  public static int determineBestCarrier(Context context, List<String> addresses, String message)
  {
    return determineBestCarrier(addresses, PendingJobService.isConnected(context), message, 0, SmsConnectorsCache.getConnectorOrderList(), false);
  }
 
  /**
   * Repairs the stored canonical address of a one-recipient conversation. It reads the thread's
   * message and, if that message's number is allowed and found inside the recipient number (raw,
   * normalized or API-normalized), it writes that number as the canonical address. It returns true
   * only when that update succeeds.
   */
  public static boolean fixCanonicalAddress(Context context, Conversation conversation)
  {
    if(conversation.getRecipients().size() == 1)
    {
      String address = conversation.getRecipients().get(0).getNumber();
      
      List<SmsMmsMessage> messages = MessageManager.getMessages(context, conversation.getThreadId(), 1);
      // Proceeds only when exactly one message comes back; zero or several leave the conversation
      // unchanged.
      if(messages.size() == 1)
      {
        SmsMmsMessage message = messages.get(0);
        
        // MMS details are loaded before the address is read below, as isSameMessage also does.
        if(message.isTypeMms() && !message.isMmsDetailsLoaded())
        {
          MessageManager.loadMmsDetails(context, message);
        }

        String msisdn = I18n.normalizeMsisdn(message.getAddress());
        // Uses containment, not equality, so a recipient number that holds the message address as
        // a substring still counts as a match.
        if(I18n.isMsisdnAllowed(message.getAddress()) &&
            (
                address.contains(message.getAddress()) ||
                address.contains(msisdn) ||
                I18n.normalizeMsisdn(I18n.normalizeMsisdnApi(address)).contains(msisdn)
            ))
        {
          if(MessageManager.updateCanonicalAddress(context, conversation.getRecipientIds()[0], message.getAddress()))
          {
            Contact contact = App.getContactManager().getContact(message.getAddress(), false);
            
            // Replaces the recipient in the caller's conversation object, so the caller sees the
            // new contact without reloading it.
            conversation.getRecipients().set(0, contact);
            
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Joins the normalized numbers with ';', the separator that isGroupMms tests for. A null array
   * gives "", and a single number gives no separator, so it is not treated as a group.
   */
  private static String getAddress(String[] numbers)
  {
    String address = "";
    if(numbers != null)
    {
      for(String number : numbers)
      {
        if(address.length() > 0)
        {
          address += ";";
        }
        address += I18n.normalizeMsisdn(number);
      }

    }
    return address;
  }
  
  /**
   * The reverse of getAddress. The argument must not be null, and String.split drops trailing
   * empty parts, so "a;b;" gives two entries.
   */
  public static String[] getAddressesFromGroupMms(String groupMmsAddress)
  {
    return groupMmsAddress.split(";");
  }
  
  /**
   * Reads the "pdus" extra as an array of byte arrays and converts each one with the "format"
   * extra. A missing extra gives an empty array, which ignoreIncomingMessage and
   * saveIncomingMessage treat as nothing received.
   */
  public static SmsMessage[] getMessagesFromIntent(Intent intent)
  {
    Object[] messages = (Object[])intent.getSerializableExtra("pdus");
    if(messages == null)
    {
      return new SmsMessage[0];
    }
    String format = intent.getStringExtra("format");

    byte[][] pdus = new byte[messages.length][];
    for(int i = 0; i < messages.length; i++)
    {
      // Each element must be a byte array, or the cast throws ClassCastException.
      pdus[i] = (byte[])messages[i];
    }
    
    byte[][] pduArray = pdus;
    SmsMessage[] msgs = new SmsMessage[pduArray.length];
    for(int i = 0; i < msgs.length; i++)
    {
      msgs[i] = CompatUtil.createFromPdu(pduArray[i], format);
    }
    
    return msgs;
  }
  
  /**
   * Reads the "ct_l" column for the URI. The value is returned only when exactly one row exists; a
   * null cursor, no rows or several rows all raise MmsException. The finally block closes the
   * cursor on every path, including the return.
   */
  public static String getMmsContentLocation(Context context, Uri contentUri) throws MmsException
  {
    Cursor cursor = context.getContentResolver().query(contentUri, new String[] {
      "ct_l"
    }, null, null, null);
    if(cursor != null)
    {
      try
      {
        if(cursor.getCount() == 1 && cursor.moveToFirst())
        {
          return cursor.getString(0);
        }
      } finally
      {
        cursor.close();
      }
    }
    throw new MmsException("Cannot get X-Mms-Content-Location from: " + contentUri);
  }
  
  /**
   * Marks a stored MMS as delivered: status 0, with the delivery time stored as the sent date. It
   * then saves the message and broadcasts the status change.
   */
  public static void handleReceivedMmsDeliveryIndicaton(Context context, SmsMmsMessage tempMessage, long dateDelivered)
  {
    tempMessage.setDeliveryStatus(0);
    tempMessage.setDateSent(dateDelivered);
    
    MessageManager.updateMessage(context, tempMessage);
    MessageManager.broadcastMessageDeliveryStatusUpdate(context, tempMessage);
  }

  /**
   * Adds the account signature, in italics, on its own line. In append mode the caret position is
   * saved before appending and restored afterwards, so typing resumes where it was. Otherwise the
   * field is replaced by the signature alone, or cleared when there is no signature; append mode
   * with no signature does nothing.
   */
  public static void handleSignature(EditText editText, boolean append)
  {
    String signature = App.getAccountPreferences().getSignature();
    if(signature != null && signature.length() > 0)
    {
      // add the signature in italics on a new line
      SpannableStringBuilder builder = new SpannableStringBuilder();
      builder.append("\n" + signature);
      builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(), Spanned.SPAN_INTERMEDIATE);
      
      if(append)
      {
        int index = editText.getSelectionStart();
        editText.append(builder);
        editText.setSelection(index);
      }
      else
      {
        editText.setText(builder);
      }
    }
    else if(!append)
    {
      editText.setText(null);
    }
  }
  
  /**
   * Takes one of three paths. For a notification indication it refreshes the list cache and the
   * notification. For an incoming message, when this is a fetch transaction or the listener
   * service is off, it also converts the MMS and starts a sync only if conversion reports true.
   * For anything else it marks the sync entry updated and broadcasts the status.
   */
  public static void handleSuccessfulMmsTransaction(Context context, long messageId, boolean fetchMessageTransaction)
  {
    // check message existence
    SmsMmsMessage message = MessageManager.getMessage(context, messageId, 1);  
    if(message != null)
    {
      // 130 == notification indication
      if(130 == message.getMmsMessageType())
      {
        MessageManager.clearConversationListCache();
        MessageNotification.updateNotification(context, message);
      }
      else if(message.getFolder() == 1 && (fetchMessageTransaction || !App.getAccountPreferences().isListenerServiceEnabled()))
      { 
        MessageManager.clearConversationListCache();
        
        MessageNotification.updateNotification(context, message);
        
        if(MmsConverter.convertMms(message))
        {
          DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
        }
      }
      else
      {
        MessageSyncUtil.setMessageUpdated(context, message, true);
        MessageManager.broadcastMessageDeliveryStatusUpdate(context, message);
      }
    }
    else
    {
      // A message deleted while its transaction ran is only logged; no sync or broadcast follows.
      Logger.getLogger(MessageUtil.class).debug("can't handle successful mms transaction, because message doens't exist anymore"); 
    }
  }
  
  /**
   * Only the first part is checked, for both the blacklist and the body filters. An empty array is
   * never ignored.
   */
  public static boolean ignoreIncomingMessage(SmsMessage[] msgs)
  {
    if(msgs.length > 0)
    {
      SmsMessage msg = msgs[0];
      
      // check blacklist
      if(BlacklistUtil.isMsisdnBlocked(I18n.normalizeMsisdn(msg.getOriginatingAddress())))
      {
        return true;
      }
      
      // ignore "//ANDROID:" messages and voice sms notifications
      String messageBody = msg.getDisplayMessageBody();
      // The prefix test is case-insensitive because the body is uppercased, and the voice phrase
      // is found anywhere in the lowercased body.
      if(messageBody != null && (messageBody.toUpperCase().startsWith("//ANDROID:") || messageBody.toLowerCase().contains("has sent you a voice sms message. call")))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Treats a message as a draft when it has text other than just what handleSignature inserts.
   * With signature "Sent", the body "\nSent" is not a draft, but "Hi\nSent" and "Hi" are. An empty
   * body is never a draft, and a null body would throw.
   */
  public static boolean isDraft(String messageBody)
  {
    if(messageBody.length() == 0)
    {
      return false;
    }
    
    String signature = App.getAccountPreferences().getSignature();
    if(signature == null || signature.length() <= 0 || !messageBody.equals("\n" + signature))
    {
      return true;      
    }
    
    return false;
  }
  
  public static boolean isGroupMms(String address)
  {
    if(address == null)
    {
      return false;
    }
    
    // group mms addresses are separated by ';'
    return address.contains(";");
  }
  
  /**
   * String.matches anchors the whole input, so a single character outside the class makes this
   * false, while the empty string returns true. The result chooses the length calculation in
   * checkLengthAndEncoding.
   */
  public static boolean isMessage7Bit(String message)
  {
    return message.matches("[@\\u00a3\\$\\u00a5\\u00e8\\u00e9\\u00f9\\u00ec\\u00f2\\u00c7\\n\\u00d8\\u00f8\\r\\u00c5\\u00e5\\u0394_\\u03a6\\u0393\\u039b\\u03a9\\u03a0\\u03a8\\u03a3\\u0398\\u039e\\uffff\\u00c6\\u00e6\\u00df\\u00c9 !\"#\\u00a4%&'\\(\\)\\*\\+,\\-\\.\\/0123456789:;<=>\\?\\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\\u00c4\\u00d6\\u00d1\\u00dc\\u00a7\\u00bfabcdefghijklmnopqrstuvwxyz\\u00e4\\u00f6\\u00f1\\u00fc\\u00e0\\f\\^\\{\\}\\\\\\[~\\]\\|\\u20ac\\u00c1\\u00c0\\u00c2\\u00c3\\u0100\\u0102\\u01cd\\u01e0\\u00e1\\u00e2\\u00e3\\u0101\\u0103\\u01ce\\u01e1\\u01de\\u01df\\u01fa\\u01fb\\u0106\\u0108\\u010a\\u010c\\u00e7\\u0107\\u0109\\u010b\\u010d\\u00d0\\u010e\\u0110\\u010f\\u0111\\u00c8\\u00ca\\u00cb\\u0112\\u0114\\u0116\\u0118\\u011a\\u00ea\\u00eb\\u0113\\u0115\\u0117\\u0119\\u011b\\u011c\\u011e\\u0120\\u0122\\u01e4\\u01e6\\u01f4\\u011d\\u011f\\u0121\\u0123\\u01e5\\u01e7\\u01f5\\u0124\\u0126\\u0125\\u0127\\u0128\\u012a\\u012c\\u012e\\u0130\\00cc\\u00cd\\u00ce\\u00cf\\u01cf\\u0129\\u012b\\u012d\\u012f\\u0131\\u00ed\\u00ee\\u00ef\\u01d0\\u0134\\u0135\\u0136\\u01e8\\u0137\\u01e9\\u0139\\u013b\\u013d\\u013f\\u0141\\u013a\\u013c\\u013e\\u0140\\u0142\\u0143\\u0145\\u0147\\u01f8\\u0144\\u0146\\u0148\\u01f9\\u00d2\\u00d3\\u00d4\\u00d5\\u014c\\u014e\\u0150\\u01d1\\u01ea\\u01ec\\u00f3\\u00f4\\u00f5\\u014d\\u014f\\u0151\\u01d2\\u01eb\\u01ed\\u0154\\u0156\\u0158\\u0155\\u0157\\u0159\\u015a\\u015c\\u015e\\u0160\\u015b\\u015d\\u015f\\u0161\\u0162\\u0164\\u0166\\u0163\\u0165\\u0167\\u00d9\\u00da\\u00db\\u0168\\u016a\\u016c\\u016e\\u0170\\u0172\\u01d3\\u00fa\\u00fb\\u0169\\u016b\\u016d\\u016f\\u0171\\u0173\\u01d4\\u01d5\\u01d7\\u01d9\\u01db\\u01d6\\u01d8\\u01da\\u01dc\\u0174\\u0175\\u00dd\\u0176\\u0178\\u00fd\\u00ff\\u0177\\u0179\\u017b\\u017d\\u017a\\u017c\\u017e]*");
  }
  
  /**
   * Compares using the entry's address, body and folder. Multimedia links are ignored when either
   * side is MMS. A null local message is never equal; the entry must not be null.
   */
  public static boolean isSameMessage(Context context, SmsMmsMessage localMessage, MessageSyncEntry sync)
  {
    if(localMessage == null)
    {
      return false;
    }
    
    return isSameMessage(context, localMessage, sync.getAddress(), sync.getBody(), sync.getFolder(), localMessage.isTypeMms() || sync.isMms());
  }

  public static Matcher matchGroupMessageSender(String message)
  {
    // Returns an unpositioned matcher; the caller chooses lookingAt, find or matches.
    return GROUP_SENDER_ADDRESS_PATTERN.matcher(message);
  }
  
  public static String removeGroupMessageSender(String message)
  {
    Matcher matcher = matchGroupMessageSender(message);
    // lookingAt anchors at the start but not the end: "+4312345: Hello" becomes "Hello", while
    // "Hello +43: x" is returned unchanged.
    if(matcher.lookingAt())
    {
      return message.substring(matcher.end());
    }
    return message;
  }
  
  /**
   * Used on incoming SMS bodies. A null body becomes "", and each form feed becomes a newline.
   */
  private static String replaceFormFeeds(String formFeedText)
  {
    if(formFeedText == null)
    {
      return "";
    }
    
    return formFeedText.replace('\f', '\n'); 
  }
  
  /**
   * Folds characters one for one, so the output is as long as the input. Each case label is a char
   * code, replaced by the letter appended: code 256 becomes 'A' and code 257 becomes 'a'. Unlisted
   * characters are copied as they are.
   */
  public static String replaceMessage7BitChars(String message)
  {
    StringBuilder builder = new StringBuilder();
    for(int i = 0; i < message.length(); i++)
    {
      char c = message.charAt(i);
      switch(c)
      {
        case 192 :
        case 193 :
        case 194 :
        case 195 :
        case 256 :
        case 258 :
        case 461 :
        case 480 :
          builder.append('A');
          break;
        case 225 :
        case 226 :
        case 227 :
        case 257 :
        case 259 :
        case 462 :
        case 481 :
          builder.append('a');
          break;
        case 200 :
        case 202 :
        case 203 :
        case 274 :
        case 276 :
        case 278 :
        case 280 :
        case 282 :
          builder.append('E');
          break;
        case 234 :
        case 235 :
        case 275 :
        case 277 :
        case 279 :
        case 281 :
        case 283 :
          builder.append('e');
          break;
        case 204 :
        case 205 :
        case 206 :
        case 207 :
        case 296 :
        case 298 :
        case 300 :
        case 302 :
        case 304 :
        case 463 :
          builder.append('I');
          break;
        case 237 :
        case 238 :
        case 239 :
        case 297 :
        case 299 :
        case 301 :
        case 303 :
        case 305 :
        case 464 :
          builder.append('i');
          break;
        case 210 :
        case 211 :
        case 212 :
        case 213 :
        case 332 :
        case 334 :
        case 336 :
        case 465 :
        case 490 :
        case 492 :
          builder.append('O');
          break;
        case 243 :
        case 244 :
        case 245 :
        case 333 :
        case 335 :
        case 337 :
        case 466 :
        case 491 :
        case 493 :
          builder.append('o');
          break;
        case 217 :
        case 218 :
        case 219 :
        case 360 :
        case 362 :
        case 364 :
        case 366 :
        case 368 :
        case 370 :
        case 467 :
          builder.append('U');
          break;
        case 250 :
        case 251 :
        case 361 :
        case 363 :
        case 365 :
        case 367 :
        case 369 :
        case 371 :
        case 468 :
          builder.append('u');
          break;
        case 221 :
        case 374 :
        case 376 :
          builder.append('Y');
          break;
        case 253 :
        case 255 :
        case 375 :
          builder.append('y');
          break;
        case 262 :
        case 264 :
        case 266 :
        case 268 :
          builder.append('C');
          break;
        case 231 :
        case 263 :
        case 265 :
        case 267 :
        case 269 :
          builder.append('c');
          break;
        case 208 :
        case 270 :
        case 272 :
          builder.append('D');
          break;
        case 271 :
        case 273 :
          builder.append('d');
          break;
        case 284 :
        case 286 :
        case 288 :
        case 290 :
        case 484 :
        case 486 :
        case 500 :
          builder.append('G');
          break;
        case 285 :
        case 287 :
        case 289 :
        case 291 :
        case 485 :
        case 487 :
        case 501 :
          builder.append('g');
          break;
        case 292 :
        case 294 :
          builder.append('H');
          break;
        case 293 :
        case 295 :
          builder.append('h');
          break;
        case 308 :
          builder.append('J');
          break;
        case 309 :
          builder.append('j');
          break;
        case 310 :
        case 488 :
          builder.append('K');
          break;
        case 311 :
        case 489 :
          builder.append('k');
          break;
        case 313 :
        case 315 :
        case 317 :
        case 319 :
        case 321 :
          builder.append('L');
          break;
        case 314 :
        case 316 :
        case 318 :
        case 320 :
        case 322 :
          builder.append('l');
          break;
        case 323 :
        case 325 :
        case 327 :
        case 504 :
          builder.append('N');
          break;
        case 324 :
        case 326 :
        case 328 :
        case 505 :
          builder.append('n');
          break;
        case 340 :
        case 342 :
        case 344 :
          builder.append('R');
          break;
        case 341 :
        case 343 :
        case 345 :
          builder.append('r');
          break;
        case 346 :
        case 348 :
        case 350 :
        case 352 :
          builder.append('S');
          break;
        case 347 :
        case 349 :
        case 351 :
        case 353 :
          builder.append('s');
          break;
        case 354 :
        case 356 :
        case 358 :
          builder.append('T');
          break;
        case 355 :
        case 357 :
        case 359 :
          builder.append('t');
          break;
        case 372 :
          builder.append('W');
          break;
        case 373 :
          builder.append('w');
          break;
        case 377 :
        case 379 :
        case 381 :
          builder.append('Z');
          break;
        case 378 :
        case 380 :
        case 382 :
          builder.append('z');
          break;
        case 469 :
        case 471 :
        case 473 :
        case 475 :
          // These cases map to another char code instead of an ASCII letter, so codes 469, 471,
          // 473 and 475 all become code 220.
          builder.append((char)220);
          break;
        case 470 :
        case 472 :
        case 474 :
        case 476 :
          builder.append((char)252);
          break;
        case 478 :
          builder.append((char)196);
          break;
        case 479 :
          builder.append((char)228);
          break;
        case 506 :
          builder.append((char)197);
          break;
        case 507 :
          builder.append((char)229);
          break;
        default :
          builder.append(message.charAt(i));
      }
    }
    return builder.toString();
  }
  
  /**
   * Creates or updates a draft (folder 3, marked read) and returns that message: a new instance
   * when none was given, otherwise the passed one. The list-update broadcast is sent every time,
   * even if nothing changed, but the toast shows only when the draft changed and hideToast is
   * false.
   */
  public static SmsMmsMessage saveDraftMessage(Context context, SmsMmsMessage localMessage, String messageBody, String[] addresses, long threadId, boolean hideToast, long draftSaveTimestamp)
  {
    boolean changedDraft = false;
    if(localMessage == null)
    {
      changedDraft = true;
      
      // save new message
      localMessage = new SmsMmsMessage();
      
      localMessage.setThreadId(threadId);
      localMessage.setBody(messageBody);
      localMessage.setFolder(3);
      localMessage.setRead(true);
      localMessage.setAddress(getAddress(addresses));
      // A timestamp of 0, or any past time, becomes now; now plus 5000 ms is kept as it is.
      localMessage.setDate(draftSaveTimestamp <= System.currentTimeMillis() ? System.currentTimeMillis() : draftSaveTimestamp); // security check
      
      MessageManager.insertMessage(context, localMessage);
    }
    else
    {
      // update message
      if(!messageBody.equals(localMessage.getBody()) || threadId != localMessage.getThreadId() || draftSaveTimestamp > System.currentTimeMillis())
      {
        changedDraft = true;
        
        // Reached only when the body or thread differs, or the timestamp lies in the future. An
        // unchanged draft is not rewritten and shows no toast. The body must not be null here.
        localMessage.setThreadId(threadId);
        
        localMessage.setBody(messageBody);
        localMessage.setRead(true);
        localMessage.setDate(draftSaveTimestamp <= System.currentTimeMillis() ? System.currentTimeMillis() : draftSaveTimestamp); // security check
        
        // keep the old addresses if none are given
        if(addresses != null)
        {
          localMessage.setAddress(getAddress(addresses));
        }

        // dont check for mms details
        MessageManager.updateMessage(context, localMessage, false);
      }
    }
    
    // update conversation list ui, because the draft may have changed
    Intent intent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
    // Limits the broadcast to this app's own package.
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
    
    if(changedDraft && !hideToast)
    {
      Toast.makeText(context, R.string.info_draft_message_saved_text, Toast.LENGTH_SHORT).show();
    }
    
    return localMessage;
  }
  
  /**
   * Stores the parts of one received SMS as a single unread incoming message. It returns 4 for no
   * parts, 5 when a duplicate is found, 2 when the insert gives no id, and 1 on success. On
   * success it also writes a sync entry, or an ignored entry for sync-blocked numbers, and updates
   * the notification.
   */
  public static int saveIncomingMessage(Context context, SmsMessage[] msgs, int phoneId)
  {
    if(msgs.length == 0)
    {
      return 4;
    }
    
    // process received multipart message
    SmsMessage msg = msgs[0];
    String address = I18n.normalizeMsisdn(msg.getOriginatingAddress());
    
    String body = msg.getDisplayMessageBody();
    
    // Bodies are joined in part order, but msg ends up as the last part, so the reply path,
    // service center, timestamps and subject below come from the last part while the address comes
    // from the first.
    for(int i = 1; i < msgs.length; i++)
    {
      msg = msgs[i];
      body += msg.getDisplayMessageBody();
    }

    // create new local message
    SmsMmsMessage localMessage = new SmsMmsMessage();
    localMessage.setMmsMessageType(0);
    localMessage.setFolder(1);
    
    localMessage.setAddress(address);
    
    // The thread is found from the single normalized sender address.
    long canonicalAddressId = MessageManager.getThreadIdFromCanonicalAddresses(context, new String[]{ address });
    localMessage.setThreadId(canonicalAddressId);
    
    localMessage.setBody(replaceFormFeeds(body));
    localMessage.setRead(false);
    
    localMessage.setReplyPathPresent(msg.isReplyPathPresent());
    localMessage.setSmscAddress(msg.getServiceCenterAddress());

    // With the server timestamp preference off, this is 0 and local time is used; a non-positive
    // server timestamp also falls back to local time.
    long timestamp = App.getAccountPreferences().useServerTimestamp() ? msg.getTimestampMillis() : 0;
    
    // use local time if no server timestamp is available
    if(timestamp <= 0)
    {
      timestamp = System.currentTimeMillis();
    }
    localMessage.setDate(timestamp);
    
    localMessage.setDateSent(msg.getTimestampMillis());
    
    // store subject if available
    if(msg.getPseudoSubject().length() > 0)
    {
      localMessage.setSubject(msg.getPseudoSubject());
    }
    
    int checkRange = MessageSyncAction.CHECK_RANGE;
    // The lock is taken only when a check range is set. It covers the duplicate search, the insert
    // and the sync entry, and the finally block releases it on every return, including 5 and 2.
    boolean lock = checkRange > 0;
    if(lock)
    {
      MessageSyncAction.lock("MessageService");
    }
    
    try
    {
      // Any result from the range search counts as a duplicate, so nothing is inserted.
      if(checkRange > 0 && !MessageManager.getMessages(context, localMessage, checkRange, true).isEmpty())
      {
        return 5;
      }
      
      MessageManager.insertMessage(context, localMessage);
      
      // A non-positive id after insertMessage is treated as a failed insert.
      if(localMessage.getId() > 0)
      {
        // save sync entry or mark message as ignored
        if(BlacklistUtil.isMsisdnSyncBlocked(address))
        {
          // Sync-blocked numbers get an ignored entry and never start a sync; the notification
          // below is still updated.
          boolean updated = MessageSyncUtil.setMessageIgnored(context, localMessage, 0);
          if(logger.isDebugEnabled())
          {
            logger.debug("set message as ignored - ok: " + updated + ", number: " + address);
          }
        }
        else
        {
          boolean inserted = MessageSyncUtil.setMessageInserted(context, localMessage, 0);
          if(logger.isDebugEnabled())
          {
            logger.debug("set message as inserted - ok: " + inserted + ", number: " + address);
          }
          
          // A sync starts only when cloud services are enabled; the sync entry is written either
          // way.
          if(App.getAccountPreferences().useCloudServices())
          {
            DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
          }
        }
        
        MessageNotification.updateNotification(context, localMessage);
      }
      else
      {
        return 2;
      }
    }
    finally
    {
      if(lock)
      {
        MessageSyncAction.unlock();
      }
    }
    
    return 1;
  }

  /**
   * Same as the three-argument form with possibleDuplicate false, so the read-state change is
   * never applied.
   */
  public static boolean updateInsertMessageSync(Context context, SmsMmsMessage localMessage)
  {
    return MessageUtil.updateInsertMessageSync(context, localMessage, false);
  }
  
  /**
   * Returns false for sync-blocked messages and notification indications, the conversion result
   * for other MMS, true after an SMS entry is created, and the update result when an entry already
   * exists. An unread incoming message without an entry updates the notification before the
   * blocklist check.
   */
  public static boolean updateInsertMessageSync(Context context, SmsMmsMessage localMessage, boolean possibleDuplicate)
  {
    // check existing sync entry
    MessageSyncEntry sync = MessageSyncUtil.getMessage(context, localMessage);
    
    // try to find similar message
    if(sync == null)
    {
      int timeCheckRange = MessageSyncAction.CHECK_RANGE;
      // && binds tighter than ||, so the search runs when a range is set, or for a message that is
      // not incoming while this app is not the default. With range 0, an outgoing message searches
      // the last 3600000 ms.
      if(timeCheckRange > 0 || localMessage.getFolder() != 1 && !App.isDefaultSmsApp(context, false))
      {
        // search the last hour if no check range is set
        List<MessageSyncEntry> compareMessages = MessageSyncUtil.searchMessage(context, localMessage, timeCheckRange > 0 ? timeCheckRange : 3600000, true, false);
        if(compareMessages != null && compareMessages.size() > 0)
        {
          // Only the first result is used.
          sync = compareMessages.get(0);
        }
      }
    }
    
    // create new entry if not possible to sync
    if(sync == null)
    {
      if(localMessage.getFolder() == 1 && !localMessage.getRead())
      {
        MessageNotification.updateNotification(context, localMessage);
      }
      
      if(BlacklistUtil.isMsisdnSyncBlocked(localMessage.getAddress()))
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("ignore blocked message for sync: " + localMessage.getId());
        }
        
        // Passes 3 for MMS and 0 for SMS as the last argument.
        MessageSyncUtil.setMessageIgnored(context, localMessage, localMessage.isTypeMms() ? 3 : 0);
        
        return false;
      }
      else
      {
        // recently received messages already marked as read by some default sms apps are marked as unread again
        if(possibleDuplicate && localMessage.getFolder() == 1 && localMessage.getRead() && System.currentTimeMillis() - localMessage.getDate() < (localMessage.isTypeMms() ? 10 * 60 * 1000 : 30 * 1000))
        {
          // The window is 30 s for SMS and 10 min for MMS. An SMS dated 20 s ago and already read
          // is set back to unread only if the default SMS package is listed; this changes the
          // object passed on below.
          if(READ_HACK_SMS_APPS.contains(Telephony.Sms.getDefaultSmsPackage(context)))
          {
            // Changing the message state from read to unread
            localMessage.setRead(false);          
          }
        }
        
        // normal flow
        if(localMessage.isTypeMms())
        {
          // Notification indications are not converted and give false.
          if(localMessage.getMmsMessageType() != 130)
          {
            if(logger.isDebugEnabled())
            {
              logger.debug("convert new message to mms: " + localMessage.getId());
            }        
            
            return MmsConverter.convertMms(localMessage);
          }
          else
          {
            return false;
          }
        }
        else
        {
          // create sync entry for inserted message
          if(logger.isDebugEnabled())
          {
            logger.debug("creating sync entry for inserted message: " + localMessage.getId());
          }
          
          MessageSyncUtil.setMessageInserted(context, localMessage, 0);
        }
      }
    }
    else
    {
      return MessageSyncUtil.updateMessageSyncEntry(context, sync, localMessage);
    }
    
    return true;
  }
  
  /**
   * Works through the entries in list order and returns the first carrier id that passes
   * checkCarrier. An empty list, or no match, gives -1.
   */
  public static int determineBestCarrier(List<String> recipients, boolean connected, String message, int folder, List<SmsConnectorOrderData> availableSmsConnectors, boolean checkMms)
  {
    SmsConnectorOrderData[] smsConnectorOrderDataArray = availableSmsConnectors.toArray(new SmsConnectorOrderData[availableSmsConnectors.size()]);
    for(SmsConnectorOrderData smsConnectorOrderData : smsConnectorOrderDataArray)
    {
      if(checkCarrier(smsConnectorOrderData, recipients, connected, message, folder, checkMms))
      {
        return smsConnectorOrderData.getCarrierId();
      }
    }
  
    return -1;
  }
  
  /**
   * First requires a matching folder for incoming messages, then the same recipients, then the
   * same body. The body must be exactly equal, or, with ignoreMultimediaLinks, equal once links
   * are removed; for groups, the entry body may also carry a leading sender prefix.
   */
  public static boolean isSameMessage(Context context, SmsMmsMessage localMessage, String address, String body, int folder, boolean ignoreMultimediaLinks)
  {
    if(localMessage == null)
    {
      return false;
    }
    
    // an incoming local message only matches an incoming entry
    if(localMessage.getFolder() == 1 && folder != 1)
    {
      return false;
    }
    
    // MMS details are loaded first, because the address and body are read below.
    if(localMessage.isTypeMms() && !localMessage.isMmsDetailsLoaded())
    {
      MessageManager.loadMmsDetails(context, localMessage);
    }
    
    boolean sameReceiver = false;
    
    if(isGroupMms(address))
    {
      // group chat
      List<String> senders = Arrays.asList(localMessage.getAddress().split(";"));
      // Copied into an ArrayList because Arrays.asList is fixed-size, and remove would throw
      // UnsupportedOperationException.
      List<String> receivers = new ArrayList<>(Arrays.asList(address.split(";")));
      
      // incoming group messages may miss one address
      boolean allowOneMissing = folder == 1;
      
      // just compare group lists
      int missing = 0;
      for(String singleSender : senders)
      {
        // Each match removes one entry, so repeated numbers must be matched the same number of
        // times. Local "a;b;c" against incoming "a;b" has one missing address, which is allowed;
        // against outgoing "a;b" it fails.
        if(!receivers.remove(singleSender) &&
           !receivers.remove(I18n.normalizeMsisdn(singleSender)))
        {
          missing++;
          
          if(missing > (allowOneMissing ? 1 : 0))
          {
            return false;
          }
        }
      }
      
      // Addresses left on the entry side mean the entry has extra recipients, so the groups
      // differ.
      if(receivers.size() > 0)
      {
        return false;
      }
      
      sameReceiver = true;
    }
    else
    {
      // just compare the address
      sameReceiver = localMessage.getAddress().equals(address) || I18n.normalizeMsisdn(localMessage.getAddress()).equals(address);
    }
    
    if(sameReceiver)
    { 
      String localMessageBody = localMessage.getBody();
      
      // TextUtils.equals also treats two null bodies as equal.
      if(TextUtils.equals(localMessageBody, body))
      {
        return true;
      }
      else if(ignoreMultimediaLinks)
      {
        // compare messages without multimedia links
        String removedLocalMessageBody = MultimediaAttachment.removeMultimediaLinks(localMessageBody);
        String removedMessageBody = MultimediaAttachment.removeMultimediaLinks(body);
        
        if(TextUtils.equals(removedLocalMessageBody, removedMessageBody))
        {
          return true;
        }
        else if(isGroupMms(address)) // only check for group mms
        {
          // message body could contain 'sender: ' at the beginning
          String removedMessageBody2 = removeGroupMessageSender(removedMessageBody);
          
          return TextUtils.equals(removedLocalMessageBody, removedMessageBody2);
        }
      }
    }
    
    return false;
  }
  
  /**
   * The sync-entry form of delivery handling: it sets status 0 and the status date, saves the
   * entry, then starts a sync.
   */
  public static void handleReceivedMmsDeliveryIndicaton(Context context, MessageSyncEntry sync, long dateDelivered)
  {
    sync.setStatus(0);
    sync.setDateStatus(dateDelivered);
    MessageSyncUtil.updateMessageSyncEntry(context, sync, true, true);
    
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
  }
}
