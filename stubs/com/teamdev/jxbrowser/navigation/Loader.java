// Stand-in for JxBrowser (not the library): fetches one page, file: from disk and http(s) with
// HttpURLConnection, calling the engine's network callbacks and firing its network events.
package com.teamdev.jxbrowser.navigation;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.CanGetCookiesCallback;
import com.teamdev.jxbrowser.net.callback.CanSetCookieCallback;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;
import com.teamdev.jxbrowser.net.event.RequestCompleted;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;

final class Loader {
	record Request(String url, String method, String contentType, byte[] body, UploadData upload) {
	}

	record Page(String url, String html) {
	}

	private static final AtomicLong ids = new AtomicLong();
	private final Browser browser;
	private final Request request;
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;
	private volatile CompletableFuture<String[]> credentials;

	Loader(Browser browser, Request request) {
		this.browser = browser;
		this.request = request;
	}

	boolean stopped() {
		return stopped;
	}

	void stop() {
		stopped = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
		CompletableFuture<String[]> asked = credentials;
		if (asked != null)
			asked.complete(null);
	}

	Page fetch() throws Exception {
		URI uri = new URI(request.url());
		String scheme = String.valueOf(uri.getScheme()).toLowerCase();
		if (scheme.equals("file"))
			return new Page(request.url(), new String(Files.readAllBytes(Path.of(uri)), UTF_8));
		if (scheme.equals("about"))
			return new Page(request.url(), "");
		// Only the file, about, http and https schemes load here, while Chromium also loads others
		// such as data: URLs.
		if (!scheme.equals("http") && !scheme.equals("https"))
			throw new IOException("Unsupported URL " + request.url());
		return http(uri.toURL());
	}

	private Page http(URL url) throws IOException {
		Engine engine = browser.engine();
		Network network = engine.network();
		UrlRequest urlRequest = new UrlRequest(String.valueOf(ids.incrementAndGet()), request.url(), request.method());
		List<HttpHeader> headers = new ArrayList<>();
		headers.add(HttpHeader.of("User-Agent", "Mozilla/5.0 (stand-in browser)"));
		headers.add(HttpHeader.of("Accept", "text/html,application/xhtml+xml,*/*;q=0.8"));
		if (request.body() != null)
			headers.add(HttpHeader.of("Content-Type", request.contentType()));
		CanGetCookiesCallback canGet = network.callback(CanGetCookiesCallback.class);
		if (canGet == null || canGet.on(new CanGetCookiesCallback.Params(request.url())).allowed()) {
			String path = url.getPath().isEmpty() ? "/" : url.getPath();
			String cookies = engine.cookieStore().cookies().stream().filter(c -> domainMatches(url.getHost(), c.domain()) && path.startsWith(c.path()))
					.map(c -> c.name() + "=" + c.value()).collect(Collectors.joining("; "));
			if (!cookies.isEmpty())
				headers.add(HttpHeader.of("Cookie", cookies));
		}
		BeforeStartTransactionCallback beforeStart = network.callback(BeforeStartTransactionCallback.class);
		if (beforeStart != null) {
			List<HttpHeader> override = beforeStart.on(new BeforeStartTransactionCallback.Params(urlRequest, List.copyOf(headers))).httpHeaders();
			if (override != null)
				headers = override;
		}
		BeforeSendUploadDataCallback beforeUpload = network.callback(BeforeSendUploadDataCallback.class);
		if (beforeUpload != null && request.body() != null)
			beforeUpload.on(new BeforeSendUploadDataCallback.Params(urlRequest, request.upload()));
		String authHeader = null, authValue = null;
		while (true) {
			// Only a DirectProxyConfig has an effect here; any other proxy configuration falls
			// back to Java's default proxy selection instead of the configured proxy, as JxBrowser
			// would use.
			HttpURLConnection c = (HttpURLConnection) (engine.proxy().config() instanceof DirectProxyConfig ? url.openConnection(java.net.Proxy.NO_PROXY) : url.openConnection());
			connection = c;
			if (stopped)
				throw new IOException("The load was stopped");
			c.setUseCaches(false);
			c.setRequestMethod(request.method());
			// One value per header name: a later entry replaces an earlier one.
			for (HttpHeader header : headers)
				c.setRequestProperty(header.name(), header.value());
			if (authHeader != null)
				c.setRequestProperty(authHeader, authValue);
			if (request.body() != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(request.body());
				}
			}
			int code = c.getResponseCode();
			// Credentials are asked for once per load and are sent only as Basic authentication,
			// unlike Chromium, which also handles schemes such as Digest and NTLM.
			if ((code == 401 || code == 407) && authHeader == null) {
				String[] answer = askCredentials(network, code == 407);
				if (answer == null)
					throw new IOException("No credentials for " + request.url());
				authHeader = code == 407 ? "Proxy-Authorization" : "Authorization";
				authValue = "Basic " + Base64.getEncoder().encodeToString((answer[0] + ":" + answer[1]).getBytes(UTF_8));
				c.disconnect();
				continue;
			}
			List<HttpHeader> received = new ArrayList<>();
			c.getHeaderFields().forEach((name, values) -> {
				if (name != null)
					values.forEach(value -> received.add(HttpHeader.of(name, value)));
			});
			ReceiveHeadersCallback receive = network.callback(ReceiveHeadersCallback.class);
			if (receive != null)
				receive.on(new ReceiveHeadersCallback.Params(urlRequest, List.copyOf(received), code));
			String finalUrl = c.getURL().toString();
			CanSetCookieCallback canSet = network.callback(CanSetCookieCallback.class);
			for (HttpHeader header : received)
				if (header.name().equalsIgnoreCase("Set-Cookie") && (canSet == null || canSet.on(new CanSetCookieCallback.Params(finalUrl)).allowed()))
					engine.cookieStore().put(finalUrl, cookie(header.value()));
			byte[] data;
			try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
				data = in == null ? new byte[0] : in.readAllBytes();
			}
			network.fire(new RequestCompleted(urlRequest, code));
			return new Page(finalUrl, new String(data, charset(c.getContentType())));
		}
	}

	// Asks AuthenticateCallback and waits for its answer, which may come later from another thread;
	// null when there is no callback, it cancels or the load is stopped.
	private String[] askCredentials(Network network, boolean proxy) {
		AuthenticateCallback callback = network.callback(AuthenticateCallback.class);
		if (callback == null)
			return null;
		CompletableFuture<String[]> answer = new CompletableFuture<>();
		credentials = answer;
		if (stopped)
			return null;
		callback.on(new AuthenticateCallback.Params(request.url(), proxy), new AuthenticateCallback.Action() {
			public void authenticate(String user, String password) {
				answer.complete(new String[] {user, password});
			}

			public void cancel() {
				answer.complete(null);
			}
		});
		return answer.join();
	}

	// A Set-Cookie value: name=value with its Domain and Path (other attributes are not kept).
	private static Cookie cookie(String setCookie) {
		String[] attributes = setCookie.split(";");
		String[] nameValue = attributes[0].split("=", 2);
		Cookie.Builder cookie = Cookie.newBuilder().name(nameValue[0].trim()).value(nameValue.length > 1 ? nameValue[1].trim() : "");
		for (int i = 1; i < attributes.length; i++) {
			String[] attribute = attributes[i].split("=", 2);
			String name = attribute[0].trim(), value = attribute.length > 1 ? attribute[1].trim() : "";
			if (name.equalsIgnoreCase("Domain"))
				cookie.domain(value);
			else if (name.equalsIgnoreCase("Path") && value.startsWith("/"))
				cookie.path(value);
		}
		return cookie.build();
	}

	private static boolean domainMatches(String host, String domain) {
		return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
	}

	private static Charset charset(String contentType) {
		if (contentType != null)
			for (String parameter : contentType.split(";"))
				if (parameter.trim().toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(parameter.trim().substring(8).replace("\"", ""));
					} catch (IllegalArgumentException e) {
						break;
					}
				}
		return UTF_8;
	}
}
