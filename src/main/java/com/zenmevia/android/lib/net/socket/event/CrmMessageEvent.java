/*
 * An event holding a CRM message's title, text, type, allowed buttons and display trigger, plus
 * local flags. The flags record whether the message was viewed and which button was clicked, and
 * separately whether each of those was sent. The constants give the values used by messageType,
 * buttonMask bits, buttonClicked and displayEvent.
 */
package com.zenmevia.android.lib.net.socket.event;

public class CrmMessageEvent extends Event {

    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_HTML = 1;
    public static final int MESSAGE_TYPE_URL = 2;
    public static final int MESSAGE_TYPE_MESSAGE = 3;
    
    /**
     * Button ids start at 1 and double as bit positions in buttonMask: button n is bit n-1.
     */
    public static final int BUTTON_CLOSE = 1;
    public static final int BUTTON_VIEW_LATER = 2;
    public static final int BUTTON_MARKET_REVIEW = 3;
    public static final int BUTTON_INVITE_FRIENDS = 4;
    public static final int BUTTON_APP_UPDATE = 5;
    public static final int BUTTON_OPEN_URL = 6;
    
    /**
     * Values for displayEvent.
     */
    public static final int DISPLAY_EVENT_IMMEDIATELY = 0;
    public static final int DISPLAY_EVENT_SMS_SENT = 1;
    public static final int DISPLAY_EVENT_APP_OPEN = 2;
    public static final int DISPLAY_EVENT_CONVERSATION_VIEW = 3;
    public static final int DISPLAY_EVENT_SETTINGS_VIEW = 4;
    
    private int crmMessageId;
    private String title;
    private String message;
    private int messageType;
    /**
     * One bit per button id, read through hasButton.
     */
    private int buttonMask;
    private int displayEvent;
    private long dateShowNext;
    
    private boolean viewed = false;
    /**
     * 0 means no button clicked, since button ids start at 1.
     */
    private int buttonClicked = 0;
    
    /**
     * Kept apart from viewed and buttonClicked so that recording an action and sending it are
     * tracked separately.
     */
    private boolean viewSent = false;
    private boolean buttonClickSent = false;

    public int getButtonClicked() {
        return buttonClicked;
    }

    public int getButtonMask() {
        return buttonMask;
    }

    public int getCrmMessageId() {
        return crmMessageId;
    }

    public long getDateShowNext() {
        return dateShowNext;
    }

    public int getDisplayEvent() {
        return displayEvent;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example, mask 5 (binary 101) gives true for button 1, false for 2 and true for 3.
     */
    public boolean hasButton(int button) {
        return ((this.buttonMask>>(button-1)) & 1) > 0;
    }

    public boolean isButtonClickSent() {
        return buttonClickSent;
    }

    public boolean isViewSent() {
        return viewSent;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setButtonClickSent(boolean buttonClickSent) {
        this.buttonClickSent = buttonClickSent;
    }

    public void setButtonClicked(int buttonClicked) {
        this.buttonClicked = buttonClicked;
    }

    public void setButtonMask(int buttonMask) {
        this.buttonMask = buttonMask;
    }

    public void setCrmMessageId(int crmMessageId) {
        this.crmMessageId = crmMessageId;
    }

    public void setDateShowNext(long dateShowNext) {
        this.dateShowNext = dateShowNext;
    }

    public void setDisplayEvent(int displayEvent) {
        this.displayEvent = displayEvent;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViewSent(boolean viewSent) {
        this.viewSent = viewSent;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
