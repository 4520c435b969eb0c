// Stand-in for JxBrowser (not the library): the options an engine is created with.
package com.teamdev.jxbrowser.engine;

public final class EngineOptions {
	final String licenseKey;
	final Integer remoteDebuggingPort;

	private EngineOptions(Builder builder) {
		licenseKey = builder.licenseKey;
		remoteDebuggingPort = builder.remoteDebuggingPort;
	}

	/**
	 * This stub ignores the rendering mode, which JxBrowser keeps in the options.
	 */
	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder();
	}

	public static final class Builder {
		private String licenseKey;
		private Integer remoteDebuggingPort;

		private Builder() {
		}

		public Builder licenseKey(String licenseKey) {
			this.licenseKey = licenseKey;
			return this;
		}

		public Builder remoteDebuggingPort(int port) {
			remoteDebuggingPort = port;
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(this);
		}
	}
}
