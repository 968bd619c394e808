package com.zenmevia.android.sms.messaging;

import android.content.res.Resources;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.MessageUtil;

public abstract class SmsCharCounter implements TextWatcher {
    
  /**
   * A newline, the attachment base URL and one "x" per key character; a key length of 8 adds eight
   * x's.
   */
  private static final String DUMMY_ATTACHMENT_TEXT;
  
  static {
    Resources res = App.getContext().getResources();
    
    String attachmentBaseUrl = res.getString(R.string.attachment_base_url);
    int attachmentKeyLength = res.getInteger(R.integer.attachment_key_length);
    for (int i = 0; i < attachmentKeyLength; i++) {
      attachmentBaseUrl += "x";
    }
    DUMMY_ATTACHMENT_TEXT = '\n' + attachmentBaseUrl;
  }
  
  private boolean hasAttachment = false;
  
  public void setHasAttachment(boolean hasAttachment) {
    this.hasAttachment = hasAttachment;
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  public void afterTextChanged(Editable s) {
    String text = s.toString();
    
    if(hasAttachment) {
      text += DUMMY_ATTACHMENT_TEXT;
    }
    
    // calculateLength returns {message count, code units used, code units remaining, encoding};
    // onChange receives them in that order.
    int[] length = SmsMessage.calculateLength(text, MessageUtil.isMessage7Bit(text));
    
    // With more than one part, remaining units equal to a full part for the encoding (153 septets,
    // 134 bytes or 67 UCS-2 units) mean the last part is empty. The count is therefore lowered by
    // one and 0 remaining is reported; for example 3 parts with 153 left are reported as 2 parts
    // with 0.
    if((length[0] > 1)
        && ((length[3] == SmsMessage.ENCODING_7BIT && length[2] == 153)
          || (length[3] == SmsMessage.ENCODING_8BIT && length[2] == 134) 
          || (length[3] == SmsMessage.ENCODING_16BIT && length[2] == 67))) { 
      onChange(length[0] - 1, length[1], 0);
    } else {
      onChange(length[0], length[1], length[2]);
    }
  }
  
  public abstract void onChange(int messages, int remaining, int charsPerMessage);

}
