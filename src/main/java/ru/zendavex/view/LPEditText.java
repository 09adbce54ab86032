/*
 * Edit field that intercepts the Back key before the soft keyboard sees it and sends it to
 * UserHomeActivity's back handling instead.
 */
package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.zendavex.ui.UserHomeActivity;

public class LPEditText extends EditText {
	
	public LPEditText(Context context) {
		super(context);
	}
	
	public LPEditText(Context context, AttributeSet attrs){
    	super(context, attrs);
    }
	
	public LPEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
            // Only the key release triggers the back action.
            if(event.getAction() == KeyEvent.ACTION_UP) UserHomeActivity.getInstance().onBackPressed();
			// Both press and release are consumed, so the keyboard never handles Back on its own.
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
