/*
 * Builds a row of edit fields from a mask string. Each run of the placeholder character becomes
 * one field, sized for that many digits, and every other character becomes a fixed label. With no
 * mask, a single numeric field is used. getText and setText treat all fields as one string cut
 * into field-sized pieces, and the selection methods map a caret position in that string to a
 * field and an offset. A shared watcher redistributes the whole text after each edit, so
 * characters overflow into the next field. update must be called after the mask is set, because
 * the constructor only reads attributes.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * Create Views for a given input mask. This is used, to show a masked input
 * field for entering MSISDNs.
 * 
 * <pre>
 * <com.zenmevia.android.lib.view.InputMaskView
 *   android:id="@+id/mask"
 *   android:layout_width="fill_parent"
 *   android:layout_height="wrap_content"
 *   app:mask="991 (##) ### ##"
 *   app:char_representation="#"
 * />
 * </pre>
 * 
 * 
 */
public class InputMaskView extends LinearLayout {

  private Context                    context;
  
  private String                     mask;
  private char                       charRepresentation;
  /**
   * Length limit for the unmasked field, where 0 or less means no limit. It is also that field's
   * length for caret mapping.
   */
  private int                        maxLength;
  
  private EditText                   singleInput;
  private ArrayList<InputFieldItem>  inputFields  = new ArrayList<InputFieldItem>();

  private InputTextWatcher           inputTextWatcher = new InputTextWatcher();
  
  private class InputEditText extends EditText {
    
    public InputEditText(Context context) {
      super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Delete with the caret at a field's start edits the combined text. With 12345 in fields of
      // 2 and 3 and the caret at the start of the second field, position 2 gives 1345 with the
      // caret at 1. The key is consumed even when nothing is deleted.
      if (getSelectionEnd() == 0) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
          int selectionStart = InputMaskView.this.getSelectionStart();
          if (selectionStart > 0) {
            String text = InputMaskView.this.getText();
            if (selectionStart <= text.length()) {
              InputMaskView.this.setText(text.substring(0, selectionStart - 1) + text.substring(selectionStart));
              InputMaskView.this.setSelectionStart(selectionStart - 1);
            }
          }
          return true;
        }
      }
      
      return super.onKeyDown(keyCode, event);
    }
    
  }
  
  private class InputTextWatcher implements TextWatcher {
    
    /**
     * Set by setText while it writes the fields, so those change events do not start another
     * redistribution.
     */
    private boolean ignoreChange;
    
    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if(ignoreChange) {
        return;
      }
      
      // redistribute the text over the input fields
      String text = getText();
      // With fields of 2 and 3, typing 3 after 12 in the first field gives text 123 and caret 3.
      // Redistribution yields 12 and 3, and the caret lands at offset 1 of the second field.
      int selectionStart = getSelectionStart();
      setText(text);
      setSelectionStart(Math.min(selectionStart,text.length()));
    }
    
  };

  /**
   * Holds input field data
   * 
   */
  private class InputFieldItem {

    private EditText inputField;
    private int      length;

    public InputFieldItem(EditText inputField, int length) {
      this.inputField = inputField;
      this.length = length;
    }

    public EditText getInputField() {
      return inputField;
    }

    public int getLength() {
      return length;
    }

  }

  public InputMaskView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InputMask);
    this.mask = ta.getString(R.styleable.InputMask_mask);
    String representation = ta.getString(R.styleable.InputMask_char_representation);
    if (representation == null) {
      this.charRepresentation = '#';
    } else {
      // Only the first character of the attribute counts. Without the attribute, the placeholder
      // is '#'.
      this.charRepresentation = representation.charAt(0);
    }
    ta.recycle();
  }

  private void createEditText(int length, char type) {
    InputEditText e = new InputEditText(context);

    // calculate width based on length
    char[] res = new char[length];
    Arrays.fill(res, '0');
    
    // The test uses the placeholder passed in, so every field gets numeric input when the
    // placeholder is 0, 9 or #.
    if(type == '0' || type == '9' || type == '#') {
      e.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    // The width is that of length zero digits plus padding.
    e.setWidth((int) (e.getPaint().measureText(new String(res)) + e.getCompoundPaddingLeft() + e.getCompoundPaddingRight()));
    e.addTextChangedListener(inputTextWatcher);
    
    addView(e);

    inputFields.add(new InputFieldItem(e, length));
  }

  public char getCharRepresentation() {
    return charRepresentation;
  }

  public String getMask() {
    return mask;
  }

  public int getMaxLength() {
    return maxLength;
  }
  
  /**
   * 
   * @return correct position in masked text
   */
  public int getSelectionStart() {
    int selectionStart = 0;

    // find the selection start
    int count = 0;
    // Earlier fields count by their mask length, not their actual text. With no focused field the
    // result is 0.
    for (int i = 0; i < inputFields.size(); i++) {
      EditText inputField = inputFields.get(i).getInputField();
      if (inputField.hasFocus()) {
        selectionStart = inputField.getSelectionStart() + count;
      }
      count += inputFields.get(i).getLength();
    }

    return selectionStart;
  }
  
  public String getText() {
    if(singleInput != null) {
      return singleInput.getText().toString();
    } else {
      // get all parts
      StringBuilder builder = new StringBuilder();
      for (InputFieldItem item : inputFields) {
        builder.append(item.getInputField().getText().toString());
      }
      return builder.toString();
    }
  }

  public void setCharRepresentation(char c) {
    this.charRepresentation = c;
  }

  public void setMask(String mask) {
    this.mask = mask;
  }
  
  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Sets the correct position in masked text
   * 
   * @param selectionStart
   */
  public void setSelectionStart(int selectionStart) {

    // build data
    int count = 0, remainingLength = selectionStart;
    for (int i = 0; i < inputFields.size(); i++) {
      EditText inputField = inputFields.get(i).getInputField();
      remainingLength = selectionStart - count;

      // A position past a field's length moves on to the next field. A position beyond the last
      // field puts the caret at that field's end.
      if (remainingLength >= inputFields.get(i).getLength()) {
        if(i == inputFields.size() - 1) {
          // we are in the last input field, so we will set the selection to the end
          inputField.setSelection(inputFields.get(i).getLength());
        }
        count += inputFields.get(i).getLength();
      } else {
        inputField.setSelection(remainingLength);
        if (!inputField.hasFocus()) {
          inputField.requestFocus();
        }
        break;
      }
    }
  }

  public void setText(String text) {
    if (text == null) {
      return;
    }
    
    if(singleInput != null) {
      singleInput.setText(text);
    } else {
      inputTextWatcher.ignoreChange = true;
      int count = 0;
      for (InputFieldItem item : inputFields) {
        int l = item.getLength();
        // Each field gets the slice starting at its offset, cut at the text end. For example,
        // 12345 over fields of 2 and 3 gives 12 and 345, and 123 gives 12 and 3.
        if (text.length() >= count) {
          String part = text.substring(count, count + l >= text.length() ? text.length() : count + l);
          item.getInputField().setText(part);
        } else {
          item.getInputField().setText("");
        }
        count += l;
      }
      inputTextWatcher.ignoreChange = false;
    }
  }
  
  /**
   * Updates view after changing mask. This will force a rebuild of views
   */
  public void update() {
    if(inputFields.size() > 0 || singleInput != null) {
      removeAllViews();
      inputFields.clear();
      singleInput = null;
    }
    
    if(mask != null) {
      // build Views
      int count = 0;
      // A run of placeholders becomes a field when a literal or the mask end follows it. A literal
      // first closes the current run, even an empty one. For ##-### this gives a 2-wide field, a -
      // label and a 3-wide field.
      for (int i = 0; i < mask.length(); i++) {
        char c = mask.charAt(i);
        if (c != charRepresentation) {
          // create an edit text
          createEditText(count, charRepresentation);
          count = 0;

          // create a text view
          TextView t = new TextView(context);
          t.setText(String.valueOf(c));
          addView(t);
        } else {
          if (i == mask.length() - 1) {
            count++;
            createEditText(count, charRepresentation);
          } else {
            count++;
          }
        }
      }
    } else {
      // no mask selected, display single edit text field
      singleInput = new EditText(context);
      singleInput.setInputType(InputType.TYPE_CLASS_NUMBER);
      singleInput.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      // restrict size
      if(maxLength > 0) {
        singleInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
      }
      inputFields.add(new InputFieldItem(singleInput, maxLength));
      addView(singleInput);
    }
    
    // Focus goes to the first field, so typing starts at position 0.
    if (inputFields.size() > 0) {
      inputFields.get(0).getInputField().requestFocus();
    }
  }
  
}
