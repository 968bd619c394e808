/*
 * A multi-autocomplete text field where message recipients are typed or picked as tokens separated
 * by ',' or ';'. GetContactsTask streams contacts into RecipientsAdapter, whose filter matches the
 * token at the caret against accent-folded names or normalized numbers and shows sorted
 * suggestions. A picked suggestion becomes a name token carrying an Annotation "number" span, and
 * the tokenizer's getNumbers walks the text, reading each token's number from that span or from
 * the raw text when no span is present. A text watcher drops the annotations in any edited range,
 * so an edited chip falls back to its visible text, and it records the last typed separator for
 * terminateToken.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Annotation;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Pattern;

public class RecipientsEditorView extends MultiAutoCompleteTextView
{
    private final RecipientsEditorTokenizer tokenizer;
    
    private final RecipientsAdapter adapter;
    
    private Handler uiHandler;
    
    private boolean avatarsEnabled; 
    
    /**
     * Text offset under the latest ACTION_DOWN, set in onTouchEvent through pointToPosition; it
     * stays -1 when no layout exists yet, and getContextMenuInfo then returns null.
     */
    private int longPressedPosition = -1;
    
    /**
     * Starts as ',' and changes only when the user types a single ',' or ';'; terminateToken
     * appends it, so completed tokens end with the separator the user has been typing.
     */
    private char lastSeparator = ',';
    
    public RecipientsEditorView(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
        
        // A threshold of 1 lets suggestions appear after the first character of a token.
        setThreshold(1);
        
        uiHandler = new Handler();
        
        tokenizer = new RecipientsEditorTokenizer(context, this);
        setTokenizer(tokenizer);
        
        addTextChangedListener(new TextWatcher()
        {
            private Annotation[] affected;
            
            public void afterTextChanged(Editable s)
            {
                if (affected != null)
                {
                    for (Annotation ann : affected)
                    {
                        s.removeSpan(ann);
                    }
                }
                
                affected = null;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Collects the annotations over the range about to be replaced, and
                // afterTextChanged removes them, so an edited chip loses its number and getNumbers
                // reads its visible text instead.
                affected = ((Spanned) s).getSpans(start, start + count, Annotation.class);
            }
    
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only single-character insertions count, so pasted text or a replaced completion
                // does not change lastSeparator.
                if ((before == 0) && (count == 1))
                {
                    char c = s.charAt(start);
                    if ((c == ',') || (c == ';'))
                    {
                        lastSeparator = c;
                    }
                }
            }
        });
        
        adapter = new RecipientsAdapter();
        setAdapter(adapter);
        
        // The getContactsTask field initializer has already run before this line of the
        // constructor body, so the task is non-null here; an AsyncTask instance can be executed
        // only once.
        getContactsTask.execute(new Void[0]);
    }

    public void setAvatarsEnabled(boolean avatarsEnabled)
    {
        this.avatarsEnabled = avatarsEnabled;
    }

    public boolean enoughToFilter()
    {
        if (!super.enoughToFilter())
        {
            return false;
        }
        else
        {
            // Suggestions are offered only while the caret is at the very end of the text, so
            // editing a token in the middle opens no drop-down.
            return (getSelectionEnd() == getText().length());
        }
    }

    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        // The token around the pressed offset is located with the tokenizer, its number is
        // resolved from the annotation or the raw text, and the matching Contact is looked up for
        // the context menu.
        if ((longPressedPosition >= 0) && (longPressedPosition <= getText().length()))
        {
            CharSequence text = getText();
            int start = tokenizer.findTokenStart(text, longPressedPosition);
            int end = tokenizer.findTokenEnd(text, start);
            
            if (end != start)
            {
                String number = getNumberAt(getText(), start, end, getContext());
                
                Contact recipient = App.getContactManager().getContact(number, false);
                
                return new RecipientContextMenuInfo(recipient);
            }
        }
        
        return null;
    }

    /**
     * Carries the contact resolved for the long-pressed token to whoever builds the context menu.
     */
    static class RecipientContextMenuInfo implements ContextMenu.ContextMenuInfo
    {
        final Contact recipient;

        RecipientContextMenuInfo(Contact recipient)
        {
            this.recipient = recipient;
        }
    }
    
    public int getRecipientCount()
    {
        // Counts every non-empty token, including numbers that I18n.isMsisdnAllowed would reject.
        return tokenizer.getNumbers().size();
    }
    
    public ArrayList<String> getValidNumbers(boolean allowPersonal)
    {
        ArrayList<String> result = new ArrayList<String>();
        
        // Each call re-parses the whole text through getNumbers and keeps only numbers allowed
        // under allowPersonal, in text order.
        for (String number : tokenizer.getNumbers())
        {
            if (I18n.isMsisdnAllowed(number, allowPersonal))
            {
                result.add(number);
            }
        }
        
        return result;
    }
    
    public boolean hasValidRecipient(boolean allowPersonal)
    {
        for (String number : tokenizer.getNumbers())
        {
            if (I18n.isMsisdnAllowed(number, allowPersonal))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean hasInvalidRecipient(boolean allowPersonal)
    {
        for (String number : tokenizer.getNumbers())
        {
            if (!I18n.isMsisdnAllowed(number, allowPersonal))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public String[] getNumbers()
    {
        return tokenizer.getNumbers().toArray(new String[0]);
    }

    /**
     * One Contact is looked up per allowed number, in the order the tokens appear; rejected
     * numbers are skipped.
     */
    public ArrayList<Contact> getContacts(boolean allowPersonal)
    {
        ArrayList<String> numbers = tokenizer.getNumbers();
        
        ArrayList<Contact> result = new ArrayList<Contact>();
        
        for (Iterator<String> iter = numbers.iterator(); iter.hasNext();)
        {
            String number = iter.next();
            
            if (I18n.isMsisdnAllowed(number, allowPersonal))
            {
                result.add(App.getContactManager().getContact(number, false));
            }
        }
        
        return result;
    }

    /**
     * Replaces the entire text; for contacts Ann and Bob the text becomes "Ann, Bob, " and the
     * caret goes to offset 10, ready for the next recipient.
     */
    public void populate(ArrayList<Contact> contacts)
    {
        // create tokens
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (Contact contact : contacts)
        {
            ssb.append(contactToToken(contact));
            ssb.append(", ");
        }
        // add them to the editor
        setText(ssb);

        // move focus to the end
        setSelection(ssb.length());
    }

    /**
     * Splits the text at ',' or ';' for MultiAutoCompleteTextView and extracts the number of each
     * token.
     */
    private class RecipientsEditorTokenizer implements Tokenizer
    {
        private final Context context;
        
        private final MultiAutoCompleteTextView list;

        RecipientsEditorTokenizer(Context context, MultiAutoCompleteTextView list)
        {
            this.list = list;
            this.context = context;
        }

        /**
         * Returns the end of the token that begins at offset cursor within text.
         *
         * @param text The text to search for a token.
         * @param cursor The index of a character in the token.
         * @return The index of the separator character that terminates the
         *         token.
         */
        public int findTokenEnd(CharSequence text, int cursor)
        {
            int len = text.length();

            // Example: in "Ann, Bob" with cursor 5 no separator follows, so the result is the
            // length, 8.
            for (int i = cursor; i < len; i++)
            {
                char c = text.charAt(i);
                if ((c == ',') || (c == ';'))
                {
                    return i;
                }
            }

            return len;
        }

        /**
         * Returns the start of the token that ends at offset cursor within
         * text.
         *
         * @param text The text to search for a token.
         * @param cursor The index of the last character to be considered
         *        in a token.
         * @return The index of the beginning of the token ending at cursor.
         */
        public int findTokenStart(CharSequence text, int cursor)
        {
            // Example: in "Ann, Bob" with cursor 8 the backward scan stops at 4, just after the
            // ',' at 3, and the space skip below moves the start to 5.
            int i = cursor;

            while (i > 0)
            {
                char c = text.charAt(i - 1);
                if ((c == ',') || (c == ';'))
                {
                    break;
                }
                else
                {
                    i--;
                }
            }

            // Leading spaces are skipped, but never past cursor, so the start never exceeds the
            // cursor.
            while (i < cursor)
            {
                if (text.charAt(i) == ' ')
                {
                    i++;
                }
                else
                {
                    break;
                }
            }
    
            return i;
        }

        /**
         * Returns text, modified, if necessary, to ensure that it ends with
         * a token terminator (the last typed separator and a space).
         *
         * @param text The text that should end in a terminator.
         * @return The terminated text.
         */
        public CharSequence terminateToken(CharSequence text)
        {
            int i = text.length();
            
            // Trailing spaces are ignored when looking for an existing separator, so "Ann, " is
            // returned unchanged.
            while (i > 0 && text.charAt(i - 1) == ' ')
            {
                i--;
            }
            
            if (i > 0 && (text.charAt(i - 1) == ',' || text.charAt(i - 1) == ';'))
            {
                return text;
            }
            else
            {
                // Example: "Ann" with lastSeparator ';' becomes "Ann; ".
                String terminatedText = lastSeparator + " ";
                
                if (text instanceof Spanned)
                {
                    SpannableString sp = new SpannableString(text + terminatedText);
                    // The spans are copied so the chip's number annotation survives in the text
                    // that replaces the typed token.
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                }
                else
                {
                    return text + terminatedText;
                }
            }
        }
        
        public ArrayList<String> getNumbers()
        {
            Editable text = list.getText();
            int length = text.length();
            int start = 0;
            int end = 0;
            ArrayList<String> numbers = new ArrayList<String>();
            
            // The loop runs to length inclusive, so the last token is emitted even without a
            // trailing separator.
            while (end < length + 1)
            {
                if (end == length || (text.charAt(end) == ',' || text.charAt(end) == ';'))
                {
                    // Empty segments, such as the gap in "Ann,,Bob" or a leading separator, are
                    // skipped because end equals start.
                    if (end > start)
                    {
                        numbers.add(getNumberAt(text, start, end, context));
                        
                        // be sure to take all the spanned text into account
                        int spanEnd = getSpanLength(text, start, end, context);
                        
                        // When an annotation reaches past the separator just found, the scan jumps
                        // to the annotation's end so one chip is not split; with no annotation the
                        // helper returns 0 and end is unchanged.
                        if (spanEnd > end)
                        {
                            end = spanEnd;
                        }
                    }
                    
                    end++;

                    // Spaces after the separator are skipped so the next token starts at its first
                    // visible character.
                    while ((end < length) && (text.charAt(end) == ' '))
                    {
                        end++;
                    }
                    
                    start = end;
                }
                else
                {
                    end++;    
                }
            }
            
            return numbers;
        }
    }

    /**
     * allContacts grows from progress updates on the UI thread, while contacts holds the current
     * suggestion list that getCount and getView read.
     */
    private class RecipientsAdapter extends BaseAdapter implements Filterable
    {
        ArrayList<Contact> allContacts = new ArrayList<Contact>();
        
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        
        Filter filter = new RecipientsFilter();
        
        public RecipientsAdapter()
        {
            
        }
        
        public void add(Contact contact)
        {
            allContacts.add(contact);
        }
    
        public Filter getFilter()
        {
            return filter;
        }
    
        public CharSequence getItem(int position)
        {
            // The item is a token rather than a Contact, so the filter's convertResultToString can
            // hand it to the text field with its number annotation.
            Contact contact = contacts.get(position);
    
            return contactToToken(contact);
        }
    
        public long getItemId(int position)
        {
            return position;
        }
    
        public int getCount()
        {
            return contacts.size();
        }
        
        public boolean isEmpty()
        {
            return (contacts.size() == 0);
        }
    
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Contact contact = contacts.get(position);
            RecipientsEditorItemView view;
            
            // Rows are inflated only when no view is offered for reuse; a recycled row is just
            // rebound to the new contact.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                
                view = (RecipientsEditorItemView) inflater.inflate(R.layout.recipients_editor_item_view, parent, false);
            }
            else
            {
                view = (RecipientsEditorItemView) convertView;
            }
    
            view.setContact(contact);
            
            return view;
        }
    
        public boolean hasStableIds()
        {
            return false;
        }
    
        private class RecipientsFilter extends Filter
        {
            public CharSequence convertResultToString(Object resultValue)
            {
                return (CharSequence) resultValue;
            }
    
            /**
             * Runs on the Filter's worker thread, with constraint being the token text between the
             * token start and the caret.
             */
            protected FilterResults performFiltering(CharSequence constraint)
            {
                String filteredNumber = null;
                
                Pattern namePattern = null;
                
                if (constraint != null)
                {
                    String input = replaceAccentsChars(constraint.toString());
                    
                    // Input accepted as a number is matched as a substring of each contact's
                    // normalized number; any other input is matched only against names.
                    if (I18n.isMsisdnAllowed(input))
                    {
                        // only consider msisdn
                        filteredNumber = I18n.normalizeMsisdn(input);
                    }
                    else
                    {
                        filteredNumber = input.toLowerCase();
                        
                        // The input is quoted, so regex characters in it, such as the "+" of
                        // "+Bob", are matched literally.
                        namePattern = Pattern.compile("\\b" + Pattern.quote(input), Pattern.CASE_INSENSITIVE);
                    }
                }
                
                FilterResults result = new FilterResults();
                ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
                
                // Reads allContacts under its lock because the UI thread adds contacts while the
                // list is being filtered.
                synchronized (allContacts)
                {
                    for (Contact contact : allContacts)
                    {
                        if (constraint == null)
                        {
                            // add all
                            filteredContacts.add(contact);
                        }
                        else
                        {
                            // Names get the same accent folding as the input, so typed "jose"
                            // finds "José".
                            if ((namePattern != null) && (contact.getName() != null))
                            {
                                String adjustedName = replaceAccentsChars(contact.getName());
                                
                                if (namePattern.matcher(adjustedName).find())
                                {
                                    filteredContacts.add(contact);
                                    continue;
                                }
                            }
                            
                            if (namePattern == null)
                            {
                                String normalizedNumber = I18n.normalizeMsisdn(contact.getNumber());
                                if (normalizedNumber.contains(filteredNumber))
                                {
                                    filteredContacts.add(contact);
                                }
                            }
                        }
                    }
                }
                
                if (filteredContacts.size() > 0)
                {
                    // Sorting here keeps the ordering work off the UI thread.
                    Collections.sort(filteredContacts, new CompareContacts());
                }
                
                result.values = filteredContacts;
                result.count = filteredContacts.size();
    
                return result;
            }
    
            protected void publishResults(CharSequence constraint, FilterResults results) 
            {
                // With no matches, the previous suggestion list is kept and notifyDataSetChanged
                // is not called.
                if (results.count > 0)
                {
                    contacts = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                }
            }
        }
    }

    private class CompareContacts implements Comparator<Contact>
    {
        /**
         * Orders by times contacted, descending, then starred first, then by name ignoring case; a
         * contact reached five times ranks above a starred one reached twice.
         */
        public int compare(Contact c1, Contact c2)
        {
            // put high times contacted at the top
            if (c1.getTimesContacted() > c2.getTimesContacted()) return -1;
            if (c2.getTimesContacted() > c1.getTimesContacted()) return 1;
            
            // put favorites at the top
            if (c1.isStarred() && !c2.isStarred()) return -1;
            if (c2.isStarred() && !c1.isStarred()) return 1;
    
            return c1.getName().compareToIgnoreCase(c2.getName());
        }
    }

    public static CharSequence contactToToken(Contact contact)
    {
        // in case of a group chat, we add all members and not the group itself
        if (contact.isGroupChat() && contact.getNumber() == null && contact.getId() > 0)
        {
            ArrayList<Contact> members = App.getContactManager().getContactGroupMembers(contact.getId(), null);
            
            SpannableStringBuilder result = new SpannableStringBuilder();
            
            for (Contact member : members)
            {
                if (result.length() > 0)
                {
                    result.append(", ");
                }
                
                result.append(contactToToken(member));
            }
            
            return result;
        }
        else
        {
            // strip any , or ;
            String name = contact.getName().replace(",", "").replace(";", "");
            
            SpannableString chip = new SpannableString(name);
            
            int len = chip.length();
            // An empty name gets no annotation, so that contact adds no token and no number.
            if (len == 0)
            {
                return chip;
            }
    
            // An exclusive-exclusive span does not grow to cover text typed at either edge of the
            // chip.
            chip.setSpan(new Annotation("number", contact.getNumber()), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    
            return chip;
        }
    }

    private int pointToPosition(int x, int y)
    {
        // View coordinates are shifted into layout coordinates by removing padding and adding
        // scroll before asking the layout for the line and character offset.
        x -= getCompoundPaddingLeft();
        y -= getExtendedPaddingTop();
        x += getScrollX();
        y += getScrollY();
        
        Layout layout = getLayout();
        if (layout == null)
        {
            return -1;
        }
        else
        {
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
    
            return offset;
        }
    }

    private GetContactsTask getContactsTask = new GetContactsTask();
    
    /**
     * Streams contacts from the background loader through publishProgress, so the adapter fills
     * incrementally on the UI thread.
     */
    private class GetContactsTask extends AsyncTask<Void, Contact, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            App.getContactManager().getContactsWithPhone(false, true, true, true, new EntryListener<Contact>()
            {
                public void onEntry(Contact entry)
                {
                    publishProgress(entry);
                }
            });
            
            return true;
        }
        
        @Override
        protected void onProgressUpdate(Contact... values)
        {
            adapter.add(values[0]);
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The current token is filtered again after loading finishes, because the user may
            // have typed before the contacts arrived; the drop-down is shown only while the view
            // is attached.
            if (enoughToFilter())
            {
                performFiltering(getText(), 0);
                
                if (isAttachedToWindow())
                {
                    showDropDown();
                }
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Cancelling the load means AsyncTask calls onCancelled instead of onPostExecute, so no
        // drop-down is shown for a detached view.
        getContactsTask.cancel(true);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        
        // The offset is recorded on touch-down, so a later long-press context menu targets the
        // token under the finger; the event always continues to the superclass.
        if (action == MotionEvent.ACTION_DOWN)
        {
            longPressedPosition = pointToPosition(x, y);
        }
        
        return super.onTouchEvent(event);
    }

    private static String getNumberAt(Spanned spanned, int start, int end, Context context)
    {
        return getFieldAt("number", spanned, start, end, context);
    }

    /**
     * Returns the end offset, not a length, of the first annotation overlapping start to end, or 0
     * when none does.
     */
    private static int getSpanLength(Spanned spanned, int start, int end, Context context)
    {
        Annotation[] annotations = spanned.getSpans(start, end, Annotation.class);
        if (annotations.length > 0)
        {
            return spanned.getSpanEnd(annotations[0]);
        }
        
        return 0;
    }

    private static String getFieldAt(String field, Spanned spanned, int start, int end, Context context)
    {
        Annotation[] annotations = spanned.getSpans(start, end, Annotation.class);
        
        String entry = getAnnotation(annotations, field);
        
        // A missing or empty annotation falls back to the typed text, so "555 1234" typed by hand
        // is returned as it stands.
        if (TextUtils.isEmpty(entry))
        {
            return TextUtils.substring(spanned, start, end);
        }
        else
        {
            return entry;
        }
    }
    
    private static String getAnnotation(Annotation[] annotations, String key)
    {
        for (int i = 0; i < annotations.length; i++)
        {
            if (annotations[i].getKey().equals(key))
            {
                return annotations[i].getValue();
            }
        }

        // Returns "" when no annotation has the key, which getFieldAt treats as absent.
        return "";
    }

    private String replaceAccentsChars(String input)
    {
        // Maps the listed accented letters to plain ones and then passes the result through
        // MessageUtil.replaceMessage7BitChars; both the filter input and contact names go through
        // it, so they compare on equal terms.
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
        {
            switch (input.charAt(i))
            {
                case '\u00E0': // à
                case '\u00E4': // ä
                    output.append('a');
                    break;
                case '\u00E8': // è
                case '\u00E9': // é
                    output.append('e');
                    break;
                case '\u00EC': // ì
                    output.append('i');
                    break;
                case '\u00F2': // ò
                case '\u00F6': // ö
                    output.append('o');
                    break;
                case '\u00F9': // ù
                case '\u00FC': // ü
                    output.append('u');
                    break;
                case '\u00C9': // É
                    output.append('E');
                    break;
                case '\u00C4': // Ä
                    output.append('A');
                    break;
                case '\u00D6': // Ö
                    output.append('O');
                    break;
                case '\u00DC': // Ü
                    output.append('U');
                    break;
                case '\u00D1': // Ñ
                    output.append('N');
                    break;
                case '\u00F1': // ñ
                    output.append('n');
                    break;
                default :
                    output.append(input.charAt(i));
                    break;
            }
        }

        return MessageUtil.replaceMessage7BitChars(output.toString());
    }
}
