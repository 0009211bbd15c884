/*
 * Stand-in for simple-fb's Logger: the switch that makes SimpleFacebook log its failures with a
 * stack trace.
 */
package com.sromku.simple.fb.utils;

public class Logger {

	public static boolean DEBUG_WITH_STACKTRACE = false;
}
