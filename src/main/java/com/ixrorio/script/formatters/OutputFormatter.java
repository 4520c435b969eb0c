package com.ixrorio.script.formatters;

import com.ixrorio.script.elements.AbstractElement;

import java.util.List;
import java.util.Map;

/**
 * Writes the script files of a recording from its recorded steps and its captured pages
 * (page name -> List of URLTracker).
 */
public interface OutputFormatter {

	void generateScripts(List<AbstractElement> pageList, Map urlMap);
}
