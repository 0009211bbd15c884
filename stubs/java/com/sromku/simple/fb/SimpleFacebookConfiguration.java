/*
 * Stand-in for simple-fb's SimpleFacebookConfiguration and its Builder: the app id, namespace,
 * permissions and audience the app configures. The stand-in's login asks the permissions.
 */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class SimpleFacebookConfiguration {

	public static class Builder {
		private String appId;
		private String namespace;
		private Permissions[] permissions = new Permissions[0];
		private SessionDefaultAudience defaultAudience;

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			this.namespace = namespace;
			return this;
		}

		public Builder setPermissions(Permissions[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public Builder setDefaultAudience(SessionDefaultAudience defaultAudience) {
			this.defaultAudience = defaultAudience;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}

	final String appId;
	final String namespace;
	final Permissions[] permissions;
	final SessionDefaultAudience defaultAudience;

	private SimpleFacebookConfiguration(Builder builder) {
		// Only permissions is read elsewhere; simple-fb also uses the app id and default audience
		// when it opens a session.
		appId = builder.appId;
		namespace = builder.namespace;
		permissions = builder.permissions;
		defaultAudience = builder.defaultAudience;
	}
}
