/*
 * Stand-in for simple-fb's Feed and its Builder: a post for the user's feed.
 */
package com.sromku.simple.fb.entities;

public class Feed {

	public static class Builder {
		private String message;
		private String name;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Feed build() {
			return new Feed(message, name);
		}
	}

	private final String message;
	private final String name;

	private Feed(String message, String name) {
		this.message = message;
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}
}
