/*
 * Abstract base dialog that tells an optional listener each time it stops, and keeps a bundle and
 * listener supplied by callers.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.os.Bundle;

public abstract class ContainerDialog extends BaseDialog {
    
    public interface OnCloseListener {
        public void onClose();
    }
    
    private Bundle bundle = null;
    private OnCloseListener onCloseListener;

    protected ContainerDialog(Context context, int type) {
        super(context);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if(onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
    
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

}
