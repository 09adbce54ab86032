// Stand-in for the Cloudipsp SDK's CardInputView: an empty card form; confirm() hands back a Card (the
// payment stand-in turns every card payment down anyway).
package com.cloudipsp.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardInputView extends LinearLayout {

    public interface ConfirmationErrorHandler {
        void onCardInputErrorClear(CardInputView view, EditText editText);

        void onCardInputErrorCatched(CardInputView view, EditText editText, String error);
    }

    private boolean helpedNeeded = true;

    public CardInputView(Context context) {
        super(context);
    }

    public CardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHelpedNeeded(boolean helpedNeeded) {
        this.helpedNeeded = helpedNeeded;
    }

    public Card confirm(ConfirmationErrorHandler handler) {
        return new Card();
    }
}
