/*
 * Bean naming a call by its id and the action to take on it; the action arrives as a string and
 * becomes an Action value when set.
 */
package com.zenmevia.android.lib.net.socket.event;

/**
 * Event asking the phone to act on one of its calls.
 */
public class RemoteCallControlEvent extends Event {
    
    public enum Action {
        HANGUP, SILENCE_PHONE, ACCEPT, SPEAKER_ON, SPEAKER_OFF
    }
    
    private int callId;
    
    private Action action;

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public Action getAction() {
        return action;
    }

    /**
     * The action comes as its name, e.g. "HANGUP".
     */
    public void setAction(String action) {
        // Action.valueOf throws IllegalArgumentException for a name not in Action, including
        // another case such as "hangup", and NullPointerException for null.
        this.action = Action.valueOf(action);
    }
}
