/*
 * Records form submissions as Form script elements. addHTMLFormsListeners attaches this observer
 * to the submit event of each form found in the document at call time. When a form is submitted,
 * on() takes the event's current target, and processFormSubmit updates the href of the last
 * recorded click to the current URL before building a Form from the form's attributes and passing
 * it to Utils.addClick.
 */
package com.ixrorio.chromium.browser;

import com.ixrorio.browser.Utils;
import com.ixrorio.script.elements.Form;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.FormElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

import java.util.List;

public class ChromeFormSubmitListener implements Observer<Event> {
	private final String className = "ChromeFormSubmitListener";
	public final static String ON_CHANGE = "change";
	private final static String ON_SUBMIT = "submit";
	private Browser browser;
	StringBuffer info = new StringBuffer();
	
	public ChromeFormSubmitListener(Browser browser) {
		this.browser = browser;
	}
	
	@Override
	public void on(Event event) {
		String methodName = "handleEvent";
		Utils.scriptLog.debugLog(className, methodName, "", "" , "Method Called.");
		// currentTarget is the form the listener was attached to, not the control that triggered
		// the submit; processFormSubmit later casts it to FormElement.
		Element target = (Element) event.currentTarget().filter(t -> t!=null).get();
		processFormSubmit(event, target);
	}

	public void addHTMLFormsListeners(Document document) {

		String methodName = "addHTMLFormsListeners";
		Utils.scriptLog.debugLog(className, methodName, "", "" , "Method Called.");
		Element documentElement = document.documentElement().filter(e -> e != null).get();
		
		List<Element> forms = documentElement.findElementsByTagName("form");
		Element element;
		for (int i = 0; i < forms.size(); i++) {
					element = forms.get(i);
					// Removing before adding keeps a repeat call on the same document from
					// registering this observer twice on a form. Forms added to the page later are
					// covered only after another call.
					element.removeEventListener(EventType.SUBMIT, this, true);
					element.addEventListener(EventType.SUBMIT, this, true);
		}
	}

	private void processFormSubmit(Event event, Element currentTarget) {

		String methodName = "processFormSubmit";
		Utils.scriptLog.debugLog(className, methodName, "", "" , "Method Called.");
	
		//Update HREF of Last Click as we are going to submit a form
		Utils.updateHrefOfLastClick(browser.url());
		dumpFormElement((FormElement) currentTarget);
	}
	
	  private void dumpFormElement(FormElement element) {
			String methodName = "dumpFormElement";
			Utils.scriptLog.debugLog(className, methodName, "", "" , "Method Called.");
			StringBuffer buf = new StringBuffer();
		 	String newValue = element.nodeValue();
			buf.append(" NewValue = " + newValue);
			buf.append(Utils.dumpAllAttributes(element));
			
			Form el = getFormElement(element);
			// Replaces the value attribute that getFormElement stored with the form's nodeValue.
			el.setValue(newValue);
			Utils.addClick(browser,  el);		
		}
	
	private Form getFormElement(final Element element) {

		String methodName = "getFormElement";
		Utils.scriptLog.debugLog(className, methodName, "", "" , "Method Called.");
		String name = element.attributeValue("name");
		Form el = new Form();
		// The event type is recorded as submit, while the user action is recorded as change.
		el.setEventType(ON_SUBMIT);
		el.setId(element.attributeValue("id"));
		el.setUserAction(ON_CHANGE);
		el.setName(name);
		el.setXpath(Utils.getXPath(element));
		el.setHref(browser.url());
		el.setStepName(Utils.addStepName(browser.url()));
		el.setValue(element.attributeValue("value"));
		el.setTagName(element.nodeName());
		el.setAttributes(Utils.getAllAttributes(element));
		el.setPageTimeStamp(System.currentTimeMillis());
		return el;
	}
}
