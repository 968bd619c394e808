/*
 * Holds one CRM message as parsed from JSON: its content and type, a button mask, a display event
 * and a next-show time, plus locally set flags for viewed, button clicked, view sent and click
 * sent.
 */
package com.zenmevia.android.sms.net.socket.event;

public class CrmMessageEvent extends Event {
    
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_HTML = 1;
    public static final int MESSAGE_TYPE_URL = 2;
    public static final int MESSAGE_TYPE_MESSAGE = 3;
    
    /**
     * Button ids are one-based: hasButton maps id n to bit n-1 of buttonMask.
     */
    public static final int BUTTON_CLOSE = 1;
    public static final int BUTTON_VIEW_LATER = 2;
    public static final int BUTTON_MARKET_REVIEW = 3;
    public static final int BUTTON_INVITE_FRIENDS = 4;
    public static final int BUTTON_APP_UPDATE = 5;

    public static final int DISPLAY_EVENT_IMMEDIATELY = 0;
    public static final int DISPLAY_EVENT_SMS_SENT = 1;
    public static final int DISPLAY_EVENT_APP_OPEN = 2;
    public static final int DISPLAY_EVENT_CONVERSATION_VIEW = 3;
    public static final int DISPLAY_EVENT_SETTINGS_VIEW = 4;
    
    private int crmMessageId;
    private int displayEvent;
    private int messageType;
    private String title;
    private String message;
    /**
     * A bit set of button ids; hasButton shows the layout.
     */
    private int buttonMask;
    private long dateShowNext;
    
    /**
     * These start at false or 0, so a freshly parsed event counts as not viewed and with no button
     * clicked unless the JSON supplies those values.
     */
    private boolean viewed = false;
    private int buttonClicked = 0;
    private boolean viewSent = false;
    private boolean buttonClickSent = false;

    public int getCrmMessageId() {
        return crmMessageId;
    }

    public void setCrmMessageId(int crmMessageId) {
        this.crmMessageId = crmMessageId;
    }

    public int getDisplayEvent() {
        return displayEvent;
    }

    public void setDisplayEvent(int displayEvent) {
        this.displayEvent = displayEvent;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getButtonMask() {
        return buttonMask;
    }

    public void setButtonMask(int buttonMask) {
        this.buttonMask = buttonMask;
    }
    
    /**
     * Shifts the mask right by buttonId - 1 and tests the low bit. Example: mask 5 (binary 101)
     * has BUTTON_CLOSE (bit 0) and BUTTON_MARKET_REVIEW (bit 2) but not BUTTON_VIEW_LATER (bit 1).
     */
    public boolean hasButton(int buttonId) {
        return ((buttonMask >> (buttonId - 1)) & 1) > 0;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isViewed() {
        return viewed;
    }

    /**
     * The initial 0 matches no BUTTON_ constant, since those start at 1.
     */
    public void setButtonClicked(int buttonClicked) {
        this.buttonClicked = buttonClicked;
    }

    public int getButtonClicked() {
        return buttonClicked;
    }
    
    public void setViewSent(boolean viewSend) {
        this.viewSent = viewSend;
    }

    public boolean isViewSent() {
        return viewSent;
    }

    public void setButtonClickSent(boolean buttonClickSend) {
        this.buttonClickSent = buttonClickSend;
    }

    public boolean isButtonClickSent() {
        return buttonClickSent;
    }

    public void setDateShowNext(long dateShowNext) {
        this.dateShowNext = dateShowNext;
    }

    public long getDateShowNext() {
        return dateShowNext;
    }

}
