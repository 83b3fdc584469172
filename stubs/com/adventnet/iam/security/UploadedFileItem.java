/*
 * Stand-in for the request security framework's uploaded file: the client's file name, the
 * temporary file that holds the upload, and the rule it broke, if any.
 */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

    private final String fileName;
    private final File uploadedFile;
    private final IAMSecurityException exception;

    public UploadedFileItem(String fileName, File uploadedFile, IAMSecurityException exception) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public IAMSecurityException getException() {
        return exception;
    }
}
