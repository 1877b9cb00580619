package com.belretec.somfy.view.components;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span that opens its URL like URLSpan but is drawn without an underline.
 */
public class URLNoUnderlineSpan extends URLSpan {

	public URLNoUnderlineSpan(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
