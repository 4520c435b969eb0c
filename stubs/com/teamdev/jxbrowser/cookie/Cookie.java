// Stand-in for JxBrowser (not the library): a cookie; an empty domain means the host of the URL it is put for.
package com.teamdev.jxbrowser.cookie;

public record Cookie(String name, String value, String domain, String path) {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String name = "", value = "", domain = "", path = "/";

		private Builder() {
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		public Builder domain(String domain) {
			this.domain = domain;
			return this;
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Cookie build() {
			return new Cookie(name, value, domain, path);
		}
	}
}
