package com.belretec.somfy.view.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Drag shadow made from a picture of the dragged view. A list row (isListItem) is shown at half
 * its size so it does not cover the screen. The same picture is handed out by getShadowDrawable
 * for the drop animation.
 */
public class CustomDragShadowBuilder extends View.DragShadowBuilder {
	private final Drawable shadowDrawable;

	public CustomDragShadowBuilder(FragmentActivity activity, View view, boolean isListItem) {
		super(view);
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		if (isListItem) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 2), Math.max(1, height / 2), true);
		}
		shadowDrawable = new BitmapDrawable(activity.getResources(), bitmap);
		shadowDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Drawable getShadowDrawable() {
		return shadowDrawable;
	}

	@Override
	public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
		outShadowSize.set(shadowDrawable.getBounds().width(), shadowDrawable.getBounds().height());
		outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		shadowDrawable.draw(canvas);
	}
}
