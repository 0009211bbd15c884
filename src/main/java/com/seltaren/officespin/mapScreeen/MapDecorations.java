/*
 * Keeps the map decorations in one static array. loadDecorations reads mapDecorations.json with
 * LoadFileTask and parses it with Gson into that field. getMapDecorations returns the array, which
 * stays null until a load completes and is read by MapActivity.loadGifs.
 */
package com.seltaren.officespin.mapScreeen;

import android.app.Activity;

import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.model.MapDecorationsModel;
import com.seltaren.officespin.task.LoadFileTask;
import com.google.gson.Gson;

public class MapDecorations {
	private static MapDecorationsModel[] decorations;
	
	public static void loadDecorations(Activity mActivity) {
		LoadFileTask task = new LoadFileTask(new LoadFileInterface() {
			@Override
			public void loadComplete(String json, Activity activity) {
				Gson gson = new Gson();
				decorations = gson.fromJson(json, MapDecorationsModel[].class);
				setMapDecorations(decorations);
			}
		}, mActivity);
		task.execute("mapDecorations.json");
	}
	
	public static MapDecorationsModel[] getMapDecorations() {
		return decorations;
	}
	
	public static void setMapDecorations(MapDecorationsModel[] items) {
		decorations = items;
	}
}
