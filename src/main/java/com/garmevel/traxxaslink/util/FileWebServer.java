/*
 * Runs a small HTTP server over one folder using NanoHTTPD. serve resolves each request URI
 * against root and answers 404 for anything outside it or missing. Otherwise it stores an upload,
 * lists a folder, or streams a file. Folder pages come from listing, which builds links from the
 * folder's path below root and passes names through escapeHtml.
 */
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
 * Serves one folder and its subfolders over HTTP: a folder's path ("/", "/firmware/") lists its
 * files and subfolders with an upload form, a file's path sends the file, and a form post to a
 * folder stores the uploaded file in that folder under its own name.
 */
public class FileWebServer extends NanoHTTPD {
	private final File root;
	/**
	 * Used as the page title and heading; empty until setTitle is called.
	 */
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
			File file = new File(root, session.getUri());
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve ".." and links, so /../x ends up outside root and gets the
			// same 404 as a missing file. The separator check stops a sibling such as /data/files2
			// from matching a root of /data/files.
			if (!(filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) || !file.exists()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			}
			if (session.getMethod() == Method.POST && file.isDirectory()) {
				Map<String, String> files = new HashMap<>();
				// parseBody stores the uploaded part in a temporary file and maps the form field
				// name to that file's path. The client's file name arrives among the parameters.
				session.parseBody(files);
				List<String> names = session.getParameters().get("file");
				String upload = files.get("file");
				if (upload == null || names == null || names.isEmpty()) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file");
				}
				// Only the last element of the client's file name is kept, so the file lands
				// directly in the posted folder, replacing any file of that name.
				File target = new File(file, new File(names.get(0)).getName());
				Files.copy(new File(upload).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return listing(file, "Uploaded " + escapeHtml(target.getName()));
			}
			if (file.isDirectory()) {
				return listing(file, "");
			}
			// The open stream goes to the response, which sends file.length() bytes from it.
			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
		}
		catch (IOException | ResponseException e) {
			// Any I/O or body-parsing failure becomes a 500 carrying the exception message.
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}

	private Response listing(File folder, String message) throws IOException {
		// The path below root plus a slash: root itself gives "/", and its firmware folder gives
		// "/firmware/".
		String path = folder.getCanonicalPath().substring(root.getCanonicalPath().length()) + "/";
		StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h1>")
				.append(title).append("</h1><h2>").append(escapeHtml(path)).append("</h2><p>").append(message).append("</p><ul>");
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = escapeHtml(file.getName() + (file.isDirectory() ? "/" : ""));
				html.append("<li><a href=\"").append(path).append(name).append("\">").append(name).append("</a></li>");
			}
		}
		html.append("</ul><form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\"/>")
				.append("<input type=\"submit\" value=\"Upload\"/></form></body></html>");
		return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.toString());
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
