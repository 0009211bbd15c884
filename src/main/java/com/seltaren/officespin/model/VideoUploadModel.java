/*
 * Describes one video upload, with wager and city as strings; the defaults mark it multiplayer,
 * not host and not a daily challenge.
 */
package com.seltaren.officespin.model;

public class VideoUploadModel {

	public VideoUploadModel() {
		isDailyChallenge = false;
		isHost = false;
		isMultiPlayer = true;
	}
	
	public String filePath;
	public String wager;
	public String cityId;
	public String videoFileName;
	public String lastReport;
	public boolean isDailyChallenge;
	public boolean isHost;
	public boolean isMultiPlayer;
}
