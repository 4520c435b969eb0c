// Stand-in for JxBrowser (not the library): a multipart form body, its parts in order.
package com.teamdev.jxbrowser.net;

import java.util.List;
import java.util.Optional;

public record MultipartFormData(List<Part> data) implements UploadData {
	public record Part(String name, Optional<String> textValue, Optional<File> fileValue) {
	}
}
