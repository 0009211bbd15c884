/*
 * Dialog content contract: init binds views to the host activity and MainDialog; onExit releases
 * them.
 */
package com.seltaren.officespin.dialogs;

import android.app.Activity;
import android.view.View;

import com.seltaren.officespin.interfaces.BaseActivityInterface;

public interface DialogInteface {
	public void init(final Activity activity, final View view,
			BaseActivityInterface baseActivityInterface, MainDialog mainDialog);

	public void onExit();
}
