/*
 * Turns a time in seconds into a minutes:seconds string, prefixing 0 to minutes or seconds below
 * 10; 75.4 gives "01:" then Utils.roundDown1 of 15.4.
 */
package com.seltaren.officespin.game;

import com.seltaren.officespin.utils.Utils;

public class GameUtils {
	
	public static String parseTime(float time){
		float sec = (time % 60);
        int  min = (int) (time / 60);
        String t = min + ":";
        if(min < 10){
        	t = "0"+t;
        }
        
        if(sec < 10){
        	t = t+"0"+Utils.roundDown1(sec);
        }else{
        	t = t+Utils.roundDown1(sec);
        }
		return t;
	}
}
