/*
 * Prepares an MMS message on a background thread and hands it to MessageManager for sending, after
 * a "sending" toast shown on the UI thread.
 */
package com.zenmevia.android.sms.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenmevia.android.sms.R;

public class SendMmsTask extends AsyncTask<Void, Void, SmsMmsMessage> {
    
    private Context context = null;
    private SmsMmsMessage message = null;
    private String text = null;
    private String[] numbers = null;
    private long threadId = -1L;
    private MessageAttachment attachment = null;
    
    public SendMmsTask(Context context, SmsMmsMessage message, String text, String[] numbers, long threadId, MessageAttachment attachment) {
        this.context = context;
        this.message = message;
        this.text = text;
        this.numbers = numbers;
        this.threadId = threadId;
        this.attachment = attachment;
    }
    
    @Override
    protected void onPreExecute() {
        Toast.makeText(context, R.string.sending_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected SmsMmsMessage doInBackground(Void... params) {
        // An SMS passed in is dropped, so a fresh MMS is built instead. An existing MMS is reused,
        // and its thread, date, body, read flag and attachment are overwritten.
        if(message != null && message.isTypeSms()) {
            message = null;
        }
        if(message == null) {
            message = new SmsMmsMessage();
            // Type 1 is set only on a newly built message; a reused message keeps its own type.
            message.setType(1);
            message.setThreadId(threadId);
            message.setDate(System.currentTimeMillis());
            message.setBody(text);
            message.setRead(true);
            message.addAttachment(attachment);
        }
        else {
            message.setThreadId(threadId);
            message.setDate(System.currentTimeMillis());
            message.setBody(text);
            message.setRead(true);
            // Clearing first leaves exactly the one given attachment on a reused message.
            message.clearAttachments();
            message.addAttachment(attachment);
        }
        
        MessageManager.sendMmsMessage(context, numbers, message);
        
        // The same object that was sent is returned as the task result.
        return message;
    }
}
