// Stand-in for JxBrowser (not the library): a DOM node, wrapping a jsoup node (one wrapper per node).
package com.teamdev.jxbrowser.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public class Node {
	final Document doc;
	final org.jsoup.nodes.Node node;

	Node(Document doc, org.jsoup.nodes.Node node) {
		this.doc = doc;
		this.node = node;
	}

	// Upper case for HTML elements; svg/math names as parsed; "#text" etc. for the others.
	public String nodeName() {
		if (node instanceof org.jsoup.nodes.Element e)
			return Parser.NamespaceHtml.equals(e.tag().namespace()) ? e.tagName().toUpperCase() : e.tagName();
		return node.nodeName();
	}

	public String nodeValue() {
		if (node instanceof TextNode t)
			return t.getWholeText();
		if (node instanceof DataNode d)
			return d.getWholeData();
		if (node instanceof Comment c)
			return c.getData();
		return "";
	}

	public String textContent() {
		return node instanceof org.jsoup.nodes.Element e ? e.wholeText() : nodeValue();
	}

	// e.g. /HTML/BODY/DIV[2]/A; the index appears when siblings share the name.
	public String xPath() {
		org.jsoup.nodes.Node par = node.parent();
		String step = node instanceof org.jsoup.nodes.Element ? nodeName() : node.nodeName().substring(1) + "()";
		if (par == null)
			return "/" + step;
		int count = 0, index = 0;
		for (org.jsoup.nodes.Node s : par.childNodes()) {
			if (s.nodeName().equals(node.nodeName()))
				count++;
			if (s == node)
				index = count;
		}
		return parent().map(Node::xPath).orElse("") + "/" + step + (count > 1 ? "[" + index + "]" : "");
	}

	// Empty above the root element.
	public Optional<Node> parent() {
		org.jsoup.nodes.Node par = node.parent();
		return par == null || par instanceof org.jsoup.nodes.Document ? Optional.empty() : Optional.of(doc.wrap(par));
	}

	public List<Node> children() {
		List<Node> list = new ArrayList<>();
		for (org.jsoup.nodes.Node c : node.childNodes())
			list.add(doc.wrap(c));
		return list;
	}

	public Document document() {
		return doc;
	}
}
