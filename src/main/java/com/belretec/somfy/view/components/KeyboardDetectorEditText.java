/*
 * Edit text that drops its focus when the keyboard's action key is used or Back is released. When
 * the runtime check in Utils returns true, neither behaviour is installed.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.belretec.somfy.view.Utils;

public class KeyboardDetectorEditText extends EditText {

	public KeyboardDetectorEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		addListener();
	}

	public KeyboardDetectorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addListener();
	}

	public KeyboardDetectorEditText(Context context) {
		super(context);
		addListener();
	}

	private void addListener() {
		if (Utils.isRunningOnChrome()) {
			return;
		}
		this.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
			
				// clearFocus is posted rather than called, so it runs after the current editor
				// action has been handled.
				KeyboardDetectorEditText.this
						.post(new Runnable() {

							@Override
							public void run() {
								KeyboardDetectorEditText.this.clearFocus();
							}
						});
				// Returning false leaves the action unconsumed, so the default handling for it
				// still runs.
				return false;
			}
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of Back clears the focus; every key is still passed on.
		if (!Utils.isRunningOnChrome() && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			this.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
