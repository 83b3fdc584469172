/*
 * Stand-in for the request security framework's request wrapper. It turns uploads (multipart file
 * parts, and data-URI parameters) into UploadedFileItems held in temporary files, checks each
 * against the upload rules (largest size in bytes, allowed file extensions), and deletes the files
 * when the request is done.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final Pattern DATA_URI = Pattern.compile("data:[\\w.+-]+/([\\w.+-]+);base64,(.*)", Pattern.DOTALL);

    private final long maxFileSize;
    private final Set<String> allowedExtensions;
    private final List<File> tempFiles = new ArrayList<>();

    public SecurityRequestWrapper(HttpServletRequest request, long maxFileSize, Set<String> allowedExtensions) {
        super(request);
        this.maxFileSize = maxFileSize;
        this.allowedExtensions = allowedExtensions;
    }

    /** The data URI (data:type/subtype;base64,...) of the parameter as a file; null without the parameter. */
    public UploadedFileItem getImportedDataAsFile(String name) throws IOException {
        String value = getParameter(name);
        if (value == null) {
            return null;
        }
        Matcher m = DATA_URI.matcher(value.trim());
        try {
            if (m.matches()) {
                return toItem(name + "." + m.group(1), new ByteArrayInputStream(Base64.getMimeDecoder().decode(m.group(2))));
            }
        } catch (IllegalArgumentException e) {
            // not Base64: an invalid data URI, as below
        }
        return new UploadedFileItem(name, null, new IAMSecurityException("INVALID_DATA_URI"));
    }

    /** Stores the upload in a temporary file; the item carries the rule that it breaks, if any. */
    UploadedFileItem toItem(String fileName, InputStream in) throws IOException {
        File file = File.createTempFile("upload", null, (File) getServletContext().getAttribute(ServletContext.TEMPDIR));
        tempFiles.add(file);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        IAMSecurityException error = null;
        if (file.length() > maxFileSize) {
            error = new IAMSecurityException("FILE_SIZE_EXCEEDED");
        } else if (!fileName.contains(".") || !allowedExtensions.contains(ext)) {
            error = new IAMSecurityException("FILE_EXTENSION_NOT_ALLOWED");
        }
        return new UploadedFileItem(fileName, file, error);
    }

    void deleteTempFiles() {
        tempFiles.forEach(File::delete);
    }
}
