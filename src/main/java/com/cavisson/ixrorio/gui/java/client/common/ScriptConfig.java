/*
 * Looks keys up in the local map first and calls Config.getValue only when the key is absent or
 * mapped to null.
 */
package com.cavisson.ixrorio.gui.java.client.common;

import java.util.HashMap;
import java.util.Map;

import pac1.Bean.Config;

/**
 * Recorder settings: params added here win over <workPath>/etc/config.properties.
 */
public class ScriptConfig
{
	private final Map<String, String> params = new HashMap<>();

	public void addConfigParam(String key, String value)
	{
		params.put(key, value);
	}

	public String getValue(String key)
	{
		String value = params.get(key);
		return value != null ? value : Config.getValue(key);
	}
}
