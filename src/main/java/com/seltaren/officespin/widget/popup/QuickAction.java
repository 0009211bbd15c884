/*
 * Builds a popup from the popup_horizontal layout and shows it as a drop-down under an anchor
 * view. showToolTip is the entry point: it fills textView1 with the text and shows the popup at
 * once. Each call makes a new window, and the returned object is the only handle that can dismiss
 * it. A tap on the content or outside it closes the popup.
 */
package com.seltaren.officespin.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltaren.officespin.R;

/**
 * A tooltip: a small popup with one line of text just below its anchor view. A touch outside it
 * or on it closes it.
 */
public class QuickAction {

	private final PopupWindow mWindow;
	private final View mRootView;

	private QuickAction(Context context) {
		mRootView = LayoutInflater.from(context).inflate(R.layout.popup_horizontal, null);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without a background a PopupWindow ignores touches outside it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
		// A tap on the popup's own content closes it too, not only a touch outside.
		mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * A new window is built for every tooltip, so two calls leave two popups open until each one
	 * is dismissed.
	 */
	public static QuickAction showToolTip(Context context, View anchor, String text) {
		QuickAction quickAction = new QuickAction(context);
		((TextView) quickAction.mRootView.findViewById(R.id.textView1)).setText(text);
		quickAction.show(anchor);
		return quickAction;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * The popup's content; its TextView textView1 holds the text.
	 */
	public View getRootView() {
		return mRootView;
	}
}
