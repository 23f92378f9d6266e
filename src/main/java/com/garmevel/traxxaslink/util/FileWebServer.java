package com.garmevel.traxxaslink.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves one folder over HTTP: "/" lists its files with an upload form, "/name" sends a file, and
 * a form post stores the uploaded file in the folder under its own name.
 */
public class FileWebServer extends NanoHTTPD {
	private final File root;
	private String title = "";

	public FileWebServer(int port, File root) {
		super(port);
		this.root = root;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			if (session.getMethod() == Method.POST) {
				Map<String, String> files = new HashMap<>();
				session.parseBody(files);
				List<String> names = session.getParameters().get("file");
				String upload = files.get("file");
				if (upload == null || names == null || names.isEmpty()) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file");
				}
				File target = new File(root, new File(names.get(0)).getName());
				Files.copy(new File(upload).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return listing("Uploaded " + target.getName());
			}

			String name = session.getUri().replaceFirst("^/+", "");
			if (name.isEmpty()) {
				return listing("");
			}
			File file = new File(root, name);
			if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			}
			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
		}
		catch (IOException | ResponseException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}

	private Response listing(String message) {
		StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
				.append(title).append("</h1><p>").append(message).append("</p><ul>");
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					html.append("<li><a href=\"/").append(file.getName()).append("\">").append(file.getName()).append("</a></li>");
				}
			}
		}
		html.append("</ul><form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\"/>")
				.append("<input type=\"submit\" value=\"Upload\"/></form></body></html>");
		return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.toString());
	}
}
