/*
 * Holds a span element's class name, id and selected-index values and renders the element as the
 * text of an ns_span call for a generated script. toString builds that call from inherited step
 * state (step name, url, navigation flag, type, action, attributes, tag name, content, snapshot
 * file) and helper output for headers, ordinal, id/class, iframe xpath, final xpath and browser
 * options, using the indent width taken from ScriptFlowUtils.
 */
package com.ixrorio.script.elements;

import com.ixrorio.browser.Utils;

import pac1.Bean.ScriptFlowUtils;

public class Span extends AbstractElement {

	String classname = "";
	String id = "";
	String selectedIndex = "";
	String selectedIndexText = "";
	public static final String SPAN = "SPAN";

	public Span (){
		setType(SPAN);
	}

	public String getClassname() {
		return classname;
	}

	public String getId() {
		return id;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedIndexText() {
		return selectedIndexText;
	}

	public void setSelectedIndex(String selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedIndexText(String selectedIndexText) {
		this.selectedIndexText = selectedIndexText;
	}
	@Override
	public String toString() {
		String indent=ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent);
		String csspathVal="";
    	// The csspath argument is emitted only when a css path is set and not blank; otherwise
    	// csspathVal stays empty and the call has no csspath line.
    	if(getCssPath()!=null && !getCssPath().trim().equals("")){
    		csspathVal="\"csspath=" + getCssPath() + "\",\n"+ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent);
    	}
		// Navigation prints 1 only when the flag is exactly 1; any other value, such as 2 or -1,
		// prints "Navigation=0".
		return  "ns_span" +"(\""+stepname+"\",\n"+indent+
				"\"url="+href+"\",\n"+ScriptFlowUtils.appendIndent(ScriptFlowUtils.indent)+
				"\"Navigation="+(this.navigation==1 ? 1 : 0)+"\",\n"+
				""+getHeaders()+indent+"\"type=" + type + "\",\n"+indent+"\"action="+ this.userAction + "\",\n"+
				indent+getOrdinal() +
				"attributes="+Utils.getMapString(attributes)+",\n" +
				getIdClassStr()+indent +
	              csspathVal+ 
	              getIframeXpathData()+  getFinalXpath() +
				indent+"\"tagName=" + this.tagName + "\",\n"+indent+"\"content=" + getContent() + "\",\n"+
	              Utils.getRealBrowserOptionData()+indent+"\"Snapshots="+imageFile+ "\");";

	}

	@Override
	public String getSimpleName() {
		return NS_SPAN;
	}
}
