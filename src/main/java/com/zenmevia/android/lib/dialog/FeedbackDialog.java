/*
 * Asks the user, at most once per FeedbackCategory, to send diagnostic feedback. showDialog checks
 * ShownFeedbackPreferences and opens the dialog through DialogContainerActivity with the category
 * in a Bundle. setBundle then picks the FeedbackFunction for that category, fills the title and
 * text, and marks the category shown. setBundle has to run before show, because show dismisses the
 * dialog when no category or function was set. Send builds the report on a background thread and
 * posts it to FeedbackEndpoint.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.net.api.FeedbackEndpoint;
import com.zenmevia.android.lib.util.ShownFeedbackPreferences;

import java.util.List;

public class FeedbackDialog extends ContainerDialog implements View.OnClickListener
{
  /**
   * All three categories currently use the same title and text resources. Only the attached
   * FeedbackFunction differs.
   */
  public enum FeedbackCategory
  {
    SyncUnreliable(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text),
    AttachmentFileSizeZero(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text),
    SmsSendError(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text);
    
    protected final int titleResId;
    public final int textResId;
    
    FeedbackCategory(int titleResId, int textResId)
    {
      this.titleResId = titleResId;
      this.textResId = textResId;
    }
  }
  
  private TextView text;
  private View send;
  private View close;
  
  private FeedbackCategory category;
  private FeedbackFunction function;
  
  /**
   * Lists every receiver registered for SMS_RECEIVED as "package:priority", separated by commas,
   * for example "a.b:999,c.d:0". With no receivers it returns an empty string.
   */
  private static class UnreliableMessageFunction implements FeedbackFunction
  {
    @Override
    public String generateFeedbackMessage()
    {
      StringBuilder sb = new StringBuilder();
      
      PackageManager pm = App.getContext().getPackageManager();
      List<ResolveInfo> receivers =  pm.queryBroadcastReceivers(new Intent("android.provider.Telephony.SMS_RECEIVED"), 0);
      for(ResolveInfo receiver : receivers)
      {
        if(sb.length() > 0)
        {
          sb.append(",");
        }
        
        sb.append(receiver.activityInfo.packageName).append(":").append(receiver.priority);
      }
      
      return sb.toString();
    }
  }
  
  private static class AttachmentsLogFunction implements FeedbackFunction
  {
    @Override
    public String generateFeedbackMessage()
    {
      return ShownFeedbackPreferences.getUploadLog();
    }
  }
  
  private static class SmsSendErrorFunction implements FeedbackFunction
  {
    @Override
    public String generateFeedbackMessage()
    {
      return ShownFeedbackPreferences.getSmsSendError();
    }
  }
  
  public interface FeedbackFunction
  {
    String generateFeedbackMessage();
  }
  
  /**
   * Does nothing once the category has been marked shown. The Bundle key must match the one read
   * in setBundle.
   */
  public static void showDialog(FeedbackCategory category)
  {
    Context context = App.getContext();
    if(!ShownFeedbackPreferences.isShown(category))
    {
      Bundle bundle = new Bundle();
      bundle.putSerializable("feedbackCategory", category);
      
      DialogContainerActivity.showDialog(context, DialogContainerActivity.DialogType.FEEDBACK, bundle);
    }
  }

  public FeedbackDialog(Context context)
  {
    super(context, R.style.Mysms_Dialog);
    
    setContentView(R.layout.feedback_dialog);
    send = findViewById(R.id.send);
    close = findViewById(R.id.close);
    
    send.setOnClickListener(this);
    close.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    if(v.equals(send))
    {
      // The report is built and sent off the UI thread. The dialog is dismissed right away for
      // either button.
      new Thread()
      {
        @Override
        public void run()
        {
          FeedbackEndpoint.send(category.name(), function.generateFeedbackMessage());
        }
      }.start();
    }
    
    dismiss();
  }
  
  @Override
  public void setBundle(Bundle bundle)
  {
    super.setBundle(bundle);
    
    if(bundle == null)
    {
      return;
    }
    
    category = (FeedbackCategory)bundle.getSerializable("feedbackCategory");
    switch(category)
    {
      case SyncUnreliable:
        function = new UnreliableMessageFunction();
        break;
      case AttachmentFileSizeZero:
        function = new AttachmentsLogFunction();
        break;
      case SmsSendError:
        function = new SmsSendErrorFunction();
        break;
      default:
        // Any other category leaves function null, so show dismisses the dialog.
        return;
    }
    
    setTitle(category.titleResId);
    text = (TextView)findViewById(R.id.text);
    text.setText(category.textResId);
    
    // The category is marked shown when the dialog is set up, not when feedback is sent, so
    // closing without sending also stops it from appearing again.
    ShownFeedbackPreferences.setShown(getContext(), category);
  }
  
  @Override
  public void show()
  {
    super.show();
    
    if(category == null || function == null)
    {
      dismiss();
    }
  }
}
