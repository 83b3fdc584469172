/*
 * Stand-in for the request security framework's filter. It wraps each request in a
 * SecurityRequestWrapper with the upload rules of its init parameters (max-file-size in bytes,
 * allowed-extensions separated by commas). For a multipart request, parsed by the servlet
 * container (the multipart-config of the servlet in web.xml), it puts each file part as an
 * UploadedFileItem in a List under the request attribute MULTIPART_FORM_REQUEST; a part that
 * breaks a rule carries its IAMSecurityException instead of refusing the request.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SecurityFilter implements Filter {

    private long maxFileSize;
    private Set<String> allowedExtensions;

    @Override
    public void init(FilterConfig config) {
        maxFileSize = Long.parseLong(config.getInitParameter("max-file-size"));
        allowedExtensions = Set.of(config.getInitParameter("allowed-extensions").toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req, maxFileSize, allowedExtensions);
        try {
            String contentType = request.getContentType();
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                List<UploadedFileItem> items = new ArrayList<>();
                for (Part part : request.getParts()) {
                    if (part.getSubmittedFileName() != null) {
                        items.add(request.toItem(part.getSubmittedFileName(), part.getInputStream()));
                    }
                }
                request.setAttribute("MULTIPART_FORM_REQUEST", items);
            }
            chain.doFilter(request, res);
        } finally {
            request.deleteTempFiles();
        }
    }
}
