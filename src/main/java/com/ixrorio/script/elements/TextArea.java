/*
 * Renders a text-area element as the text of an ns_text_area call for a generated script, in the
 * same argument layout as the other elements but carrying the typed value instead of content.
 */
package com.ixrorio.script.elements;

import com.ixrorio.browser.Utils;

import pac1.Bean.ScriptFlowUtils;

public class TextArea extends AbstractElement {

	public static final String TEXTAREA = "TEXTAREA";

	public TextArea (){
		setType(TEXTAREA);
	}
	@Override
	public String toString() {

		String indent=ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent);

		String csspathVal="";
    	if(getCssPath()!=null && !getCssPath().trim().equals("")){
    		csspathVal="\"csspath=" + getCssPath() + "\",\n"+ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent);
    	}

		// The value argument is the inherited value written as it is, with no quoting or escaping,
		// and Navigation prints 1 only for a flag of exactly 1.
		return "ns_text_area" +"(\""+stepname+"\",\n"+indent+
				"\"url="+href+"\",\n"+ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent)+
				"\"Navigation="+(this.navigation==1 ? 1 : 0)+"\",\n"+
				""+getHeaders()+
				indent+"\"type="+type+	"\",\n"+indent+
				"\"action="+this.userAction+  "\",\n"+
				indent+getOrdinal()+
				"attributes="+Utils.getMapString(attributes)+",\n" +
				getIdClassStr() + indent+csspathVal+ 
	              getIframeXpathData()+ getFinalXpath() +
				indent+
				"\"tagName="+this.tagName+ 	"\",\n"+indent+
				"\"value="+value+"\",\n"+
				Utils.getRealBrowserOptionData()+indent+"\"Snapshots="+imageFile+ "\");";

	}
	@Override
	public String getSimpleName() {
		return NS_TEXT_AREA;
	}
}
