/*
 * Starts a LoadFileTask for the given url; the loaded result comes back through the listener.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;

import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.task.LoadFileTask;

public class XmlParser {

	public void parseFileFromAsserts(String url,LoadFileInterface listener,Activity mActivity){
		LoadFileTask task=new LoadFileTask(listener,mActivity);
		task.execute(url);
	}

}
