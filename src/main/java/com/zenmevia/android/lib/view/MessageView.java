/*
 * Displays one SMS/MMS message as a list row: body text, optional contact name, avatar,
 * attachments and a status line with a failure icon or progress spinner. After inflation binds the
 * child views, the caller sets the message, the outbox DAO and the direction, group and
 * last-in-list flags, then calls updateView to apply padding sides, avatar visibility, status and
 * colors. For messages with delivery status 47, the status decision also reads the sync entry and
 * its outbox row. A refuse-to-animate flag blocks animations until the next message is set.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.theme.util.MessageDateFormatter;
import com.zenmevia.android.theme.util.MessageStatusDisplay;
import com.zenmevia.android.theme.util.ThemeUtil;

public class MessageView extends LinearLayout
{
  /**
   * Must be set through setOutboxDb before updateView runs on a message with delivery status 47,
   * because handleStatusDisplay uses it whenever a sync entry is found.
   */
  private MessageOutboxDao outboxDb;

  // when set, animations are ignored and cleared
  private boolean refuseToAnimate = false;

  /**
   * Loaded by initColors from the constructor; statusBodyColor is derived from outBodyColor
   * through ThemeUtil.getAlphaColor.
   */
  protected int inBodyColor;
  protected int outBodyColor;
  protected int statusBodyColor;

  /**
   * Set by setMessageObj; updateView, handleStatusDisplay and updateCheckedState all read it, so
   * it must be set before any of them is called.
   */
  private SmsMmsMessage messageObj;

  private TextView contactName;
  private TextView text;
  private ImageView avatar;
  private ImageView failed;
  private FrameLayout paddingElement;
  private View paddingElementRight;
  private TextView statusText;
  private View progress;
  private MultimediaAttachmentsView attachmentsView;

  /**
   * showAvatar only matters inside updateView when groupMode is on, and setGroupMode resets it to
   * true, so setShowAvatar must follow setGroupMode to take effect.
   */
  private boolean showAvatar;
  private boolean groupMode;
  private boolean incoming;
  private boolean lastMessageInList;

  public MessageView( Context context, AttributeSet attrs )
  {
    super( context, attrs );

    initColors();
  }

  /**
   * Hides all three status views first, then takes exactly one branch in priority order: status
   * 47, MMS type 130 download state, failure state, locked, then last-message or always-shown
   * states. The color is reset on each call because the failure branch overrides it on a reused
   * view.
   */
  private void handleStatusDisplay()
  {
    statusText.setVisibility( View.GONE );
    failed.setVisibility( View.GONE );
    progress.setVisibility( View.GONE );

    statusText.setTextColor( statusBodyColor );

    // Converted once here and passed to MessageStatusDisplay by the later branches.
    int delivered = MessageSyncUtil.convertStatusToMysms( messageObj.getDeliveryStatus() );

    if( messageObj.getDeliveryStatus() == 47 )
    {
      // check the outbox if there is a fail status
      MessageSyncEntry message = MessageSyncUtil.getMessage( getContext(), messageObj );

      MessageOutbox entry = null;
      boolean isStuck = false;

      if( message != null )
      {
        entry = outboxDb.getOutboxFromMessageSyncId( message.getId() );
        if( entry != null )
        {
          int errorCode = entry.getErrorCode();
          // An entry counts as stuck when it was queued more than 3600000 ms (one hour) ago or its
          // error code is 101, 202 or 200; for example, one queued two hours ago with three
          // retries is stuck and gets no spinner.
          isStuck = System.currentTimeMillis() - entry.getQueueDate() > 3600000L || errorCode == 101
            || errorCode == 202 || errorCode == 200;
        }
      }

      // The spinner needs an outbox entry, more than one retry and a non-stuck state.
      if( entry != null && entry.getRetryCount() > 1 && !isStuck )
        progress.setVisibility( View.VISIBLE );

      String statusDisplay;
      // A sync entry whose status date lies in the future is shown as scheduled, built from the
      // scheduled label, the formatted day and the formatted time.
      if( message != null && message.getDateStatus() != null && message.getDateStatus() > System.currentTimeMillis() && messageObj.getDeliveryStatus() == 47 )
      {
        MessageDateFormatter formatter = MessageDateFormatter.getInstance( getContext() );

        statusDisplay = getContext().getString( R.string.message_status_scheduled ) + " " + formatter.formatScheduling( message.getDateStatus() ) + " " + formatter.formatTime( message.getDateStatus() );
      }
      else
      {
        // an attachment upload in progress is shown as its own status
        if( entry != null && entry.isUploadAttachment() )
          delivered = -10;

        // May return null, in which case the status text stays hidden.
        statusDisplay = MessageStatusDisplay.getStatusToDisplay( getContext(), delivered, lastMessageInList );
      }

      if( statusDisplay != null )
      {
        statusText.setText( statusDisplay );
        statusText.setVisibility( View.VISIBLE );
      }
    }
    else if( messageObj.isTypeMms() && messageObj.getMmsMessageType() == 130 )
    {
      // Download status 135 shows the failed text, 129 the downloading text, and any other value
      // the try-again text.
      if( messageObj.getDownloadStatus() == 135 )
      {
        statusText.setText( getContext().getString( R.string.message_detail_status_mms_download_failed ) );
        statusText.setVisibility( View.VISIBLE );
      }
      else if( messageObj.getDownloadStatus() == 129 )
      {
        statusText.setText( getContext().getString( R.string.message_downloading_text ) );
        statusText.setVisibility( View.VISIBLE );
      }
      else
      {
        statusText.setText( getContext().getString( R.string.message_detail_status_mms_download_try_again ) );
        statusText.setVisibility( View.VISIBLE );
      }
    }
    // display error states
    else if( MessageStatusDisplay.isInFailureState( delivered ) )
    {
      // A failure shows the left padding and the failed icon, and switches the status text to the
      // error color.
      paddingElement.setVisibility(View.VISIBLE);
      failed.setVisibility( View.VISIBLE );
      failed.setVisibility( View.VISIBLE );

      String toDisplay = MessageStatusDisplay.getStatusToDisplay( getContext(), delivered, lastMessageInList );
      if( toDisplay != null )
      {
        statusText.setText( toDisplay );
        statusText.setTextColor( getContext().getResources().getColor( R.color.message_error_state_text ) );
        statusText.setVisibility( View.VISIBLE );
      }
    }
    // locked messages
    else if( messageObj.isLocked() )
    {
      statusText.setText( getContext().getString( R.string.message_locked ) );
      statusText.setVisibility( View.VISIBLE );
    }
    // other states are shown only for the last message, unless they are always displayed
    else if( lastMessageInList || MessageStatusDisplay.isInStateToDisplayAlways( delivered ) )
    {
      // Passes true instead of lastMessageInList, so a state shown because it always displays is
      // formatted as for the last message.
      String toDisplay = MessageStatusDisplay.getStatusToDisplay( getContext(), delivered, true );
      if( toDisplay != null )
      {
        statusText.setText( toDisplay );
        statusText.setVisibility( View.VISIBLE );
      }
    }
  }

  @Override
  public Animation getAnimation()
  {
    // Clears any attached animation while refusing, so a reused row does not keep an animation
    // attached earlier.
    if( refuseToAnimate ) clearAnimation();
    return super.getAnimation();
  }

  public MultimediaAttachmentsView getAttachmentView()
  {
    return attachmentsView;
  }

  public ImageView getAvatarView()
  {
    return avatar;
  }

  public SmsMmsMessage getMessageObj()
  {
    return messageObj;
  }

  public TextView getStatusText()
  {
    return statusText;
  }

  public float getTextSize()
  {
    return text.getTextSize();
  }

  protected void initColors()
  {
    inBodyColor = getContext().getResources().getColor( R.color.message_list_incoming_text_color );

    outBodyColor = getContext().getResources().getColor( R.color.message_list_outgoing_text_color );
    statusBodyColor = ThemeUtil.getAlphaColor( outBodyColor );
  }

  public boolean isIncoming()
  {
    return incoming;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    // Every child view is bound here, so the setters and updateView only work after inflation has
    // finished.
    paddingElement = (FrameLayout)findViewById( R.id.paddingElement );

    paddingElementRight = findViewById( R.id.paddingElementRight );

    failed = (ImageView)findViewById( R.id.failed );
    avatar = (ImageView)findViewById( R.id.avatar );

    contactName = (TextView)findViewById( R.id.contactName );
    text = (TextView)findViewById( R.id.text );

    attachmentsView = (MultimediaAttachmentsView)findViewById( R.id.multimediaAttachments );
    statusText = (TextView)findViewById( R.id.statusText );
    progress = findViewById( R.id.progress );
  }

  public void refuseToAnimate()
  {
    refuseToAnimate = true;
  }

  @Override
  public void setAnimation( Animation animation )
  {
    if( refuseToAnimate ) return;
    super.setAnimation( animation );
  }

  public void setContactName( String name )
  {
    // contactName can be null when the layout lacks it; a null name hides the field and empties
    // its text.
    if( contactName != null )
    {
      contactName.setVisibility( name == null ? View.GONE : View.VISIBLE );
      contactName.setText( name == null ? "" : name );
    }
  }

  public void setGroupMode( boolean groupMode )
  {
    this.groupMode = groupMode;
    this.showAvatar = true;
  }

  public void setIncoming( boolean incoming )
  {
    this.incoming = incoming;
  }

  public void setLastMessageInList( boolean lastMessageInList )
  {
    this.lastMessageInList = lastMessageInList;
  }

  public void setMessageObj( SmsMmsMessage messageObj )
  {
    // Uses attachmentsView, so inflation must have completed. Folder 1 marks the message incoming,
    // and the same test picks the incoming or outgoing color for the attachments.
    this.messageObj = messageObj;

    // every new message can start animation again
    this.refuseToAnimate = false;

    setIncoming( messageObj.getFolder() == 1 );

    attachmentsView.setMessage( messageObj, messageObj.getFolder() == 1 ? inBodyColor : outBodyColor );
  }

  public void setOutboxDb( MessageOutboxDao outboxDb )
  {
    this.outboxDb = outboxDb;
  }

  public void setShowAvatar( boolean showAvatar )
  {
    this.showAvatar = showAvatar;
  }

  public void setText( CharSequence body )
  {
    // A null or empty body hides the text view and leaves its previous text unchanged.
    if( TextUtils.isEmpty( body ) )
    {
      text.setVisibility( View.GONE );
    }
    else
    {
      text.setText( body );
      text.setVisibility( View.VISIBLE );
    }
  }

  @Override
  public void startAnimation( Animation animation )
  {
    if( refuseToAnimate ) return;
    super.startAnimation( animation );
  }

  public boolean updateAttachments( String imagePath )
  {
    // A null path returns false without touching the attachments view; otherwise that view's own
    // result is returned.
    if( imagePath == null ) return false;
    return attachmentsView.updateAttachments( imagePath );
  }

  public void updateCheckedState()
  {
    // A checked message gets the tinted selector as background; an unchecked one gets null, which
    // removes any background.
    Drawable selector = getResources().getDrawable( R.drawable.list_selected_holo_light );

    // highlight checked messages
    if( messageObj.isChecked() )
      selector = ThemeUtil.getTintDrawable( getContext(), selector, R.color.tertiary_text_color, false );
    else
      selector = null;

    setBackgroundDrawable( selector );
  }

  public void updateView()
  {
    // Incoming rows pad on the right and outgoing rows on the left; group mode then shows both,
    // and a failure state in handleStatusDisplay can show the left padding again.
    if( incoming )
    {
      paddingElementRight.setVisibility(View.VISIBLE);
      paddingElement.setVisibility(View.GONE);
    }
    else
    {
      paddingElement.setVisibility(View.VISIBLE);
      paddingElementRight.setVisibility(View.GONE);
    }

    if( groupMode )
    {
      if( showAvatar ) avatar.setVisibility(View.VISIBLE);
      else avatar.setVisibility(View.GONE);

      paddingElement.setVisibility(View.VISIBLE);
      paddingElementRight.setVisibility(View.VISIBLE);
    }

    handleStatusDisplay();

    if( contactName != null )
    {
      contactName.setTextColor( incoming ? inBodyColor : outBodyColor );
    }

    // Body and link colors follow the direction flag, not the message folder, so setIncoming set
    // after setMessageObj wins here.
    text.setTextColor( incoming ? inBodyColor : outBodyColor );
    text.setLinkTextColor( incoming ? inBodyColor : outBodyColor );
  }
}
