// Stand-in for JxBrowser (not the library): a browser's main frame (the stand-in loads no child frames),
// with the hooks the stand-in DOM calls for a page's default actions.
package com.teamdev.jxbrowser.frame;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.net.File;
import com.teamdev.jxbrowser.net.MultipartFormData;
import com.teamdev.jxbrowser.net.TextData;
import com.teamdev.jxbrowser.ui.Rect;

public final class Frame {
	private final Browser browser;
	private volatile Document document;
	private volatile JsObject window = new JsObject();

	// Stand-in internal: made by its Browser.
	public Frame(Browser browser) {
		this.browser = browser;
		document = Document.parse("", "about:blank", this);
	}

	public Browser browser() {
		return browser;
	}

	public boolean isMain() {
		return true;
	}

	public String name() {
		return "";
	}

	public Optional<Document> document() {
		return Optional.of(document);
	}

	// Stand-in internal: the navigation shows a new document, which gets a new window object.
	public void document(Document document) {
		window = new JsObject();
		this.document = document;
	}

	// There is no script engine: "window" gives the frame's window object, any other script null.
	public Object executeJavaScript(String script) {
		return script != null && script.trim().equals("window") ? window : null;
	}

	// A link followed from the page; target "_blank" opens it in a popup browser of the same engine.
	public void navigateFromPage(String url, String target) {
		if (!"_blank".equalsIgnoreCase(target)) {
			browser.navigation().loadUrl(url);
			return;
		}
		CreatePopupCallback create = browser.callback(CreatePopupCallback.class);
		if (create != null && create.on(new CreatePopupCallback.Params()).suppressed())
			return;
		Browser popup = browser.engine().newBrowser();
		OpenPopupCallback open = browser.callback(OpenPopupCallback.class);
		if (open != null)
			open.on(new OpenPopupCallback.Params(popup, new Rect(0, 0, 800, 600)));
		// The popup's window and listeners may be set up on the Swing thread: let that run first.
		if (!EventQueue.isDispatchThread()) {
			try {
				EventQueue.invokeAndWait(() -> {
				});
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		popup.navigation().loadUrl(url);
	}

	// A file input's chooser: asks OpenFilesCallback (multiple) or OpenFileCallback and waits for its
	// answer, which may come later from another thread. Empty when cancelled or nobody answers.
	public List<Path> chooseFiles(boolean multiple, List<String> acceptableExtensions) {
		List<String> extensions = new ArrayList<>();
		for (String accept : acceptableExtensions)
			if (!accept.replace(".", "").isBlank())
				extensions.add(accept.startsWith(".") ? accept.substring(1) : accept);
		CompletableFuture<List<Path>> chosen = new CompletableFuture<>();
		if (multiple) {
			OpenFilesCallback callback = browser.callback(OpenFilesCallback.class);
			if (callback == null)
				return List.of();
			callback.on(new OpenFilesCallback.Params(extensions, ""), new OpenFilesCallback.Action() {
				public void open(Path... files) {
					chosen.complete(List.of(files));
				}

				public void cancel() {
					chosen.complete(List.of());
				}
			});
		} else {
			OpenFileCallback callback = browser.callback(OpenFileCallback.class);
			if (callback == null)
				return List.of();
			callback.on(new OpenFileCallback.Params(extensions, ""), new OpenFileCallback.Action() {
				public void open(Path file) {
					chosen.complete(List.of(file));
				}

				public void cancel() {
					chosen.complete(List.of());
				}
			});
		}
		return chosen.join();
	}

	// A form submitted from the page: GET puts the fields in the query, POST sends them url-encoded
	// or, for multipart/form-data, as parts with the files' contents.
	public void submitForm(String url, String method, String enctype, List<String[]> fields, List<String[]> files) {
		if (!"POST".equalsIgnoreCase(method)) {
			List<String[]> query = new ArrayList<>(fields);
			for (String[] file : files)
				query.add(new String[] {file[0], Path.of(file[1]).getFileName().toString()});
			browser.navigation().loadUrl(url.replaceAll("[?#].*$", "") + "?" + encode(query));
		} else if (enctype != null && enctype.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = "----StandInFormBoundary" + Long.toHexString(System.nanoTime());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			List<MultipartFormData.Part> parts = new ArrayList<>();
			for (String[] field : fields) {
				body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(UTF_8));
				parts.add(new MultipartFormData.Part(field[0], Optional.of(field[1]), Optional.empty()));
			}
			for (String[] file : files) {
				Path path = Path.of(file[1]);
				String name = path.getFileName().toString();
				body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + name
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
				try {
					body.writeBytes(Files.readAllBytes(path));
				} catch (IOException e) {
					// as in a browser, an unreadable file is sent empty
				}
				body.writeBytes("\r\n".getBytes(UTF_8));
				parts.add(new MultipartFormData.Part(file[0], Optional.empty(), Optional.of(new File(name, Optional.of(path.toString())))));
			}
			body.writeBytes(("--" + boundary + "--\r\n").getBytes(UTF_8));
			browser.navigation().loadPost(url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), new MultipartFormData(List.copyOf(parts)));
		} else {
			String body = encode(fields);
			browser.navigation().loadPost(url, "application/x-www-form-urlencoded", body.getBytes(UTF_8), new TextData(body));
		}
	}

	private static String encode(List<String[]> fields) {
		StringJoiner encoded = new StringJoiner("&");
		for (String[] field : fields)
			encoded.add(URLEncoder.encode(field[0], UTF_8) + "=" + URLEncoder.encode(field[1], UTF_8));
		return encoded.toString();
	}
}
