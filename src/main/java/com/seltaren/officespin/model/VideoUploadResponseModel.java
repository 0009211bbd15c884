/*
 * Upload reply holding a response code and a message; it defaults to RESULT_OK with an empty
 * message.
 */
package com.seltaren.officespin.model;

public class VideoUploadResponseModel {
	public String response;
	public String message;
	
	public final static String RESULT_OK = "1";
	
	public VideoUploadResponseModel() {
		this.response = RESULT_OK;
		this.message = "";
	}
}
