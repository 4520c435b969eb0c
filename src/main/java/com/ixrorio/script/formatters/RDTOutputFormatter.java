package com.ixrorio.script.formatters;

import com.ixrorio.script.RDTelements.Click;

import java.util.List;
import java.util.Map;

/**
 * Writes the script files of a real device testing recording from its Click/SendKey steps.
 */
public interface RDTOutputFormatter {

	void generateScripts(List<Click> steps, Map urlMap);
}
