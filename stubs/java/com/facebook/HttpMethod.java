/*
 * Stand-in for the Facebook Android SDK 3.x HttpMethod: the app only reads the graph.
 */
package com.facebook;

/**
 * Only GET exists here; the SDK's HttpMethod also has POST and DELETE.
 */
public enum HttpMethod {
	GET
}
