/*
 * Stand-in for the sign-in web filter. It signs the user of each request in on the request's
 * thread by the login name of the request's HTTP Basic credentials when that login is seeded, and
 * answers 401 otherwise; like SignIn it checks no password. It also sets the thread's helpdesk (1)
 * for the request. Both are cleared when the request is done.
 */
package com.adventnet.authentication;

import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

    // Jetty 9.4 runs Servlet 3.1, whose Filter has no default methods.
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        String auth = ((HttpServletRequest) req).getHeader("Authorization");
        try {
            String login = null;
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                login = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
            }
            if (login == null || !SignIn.signIn(login)) {
                ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            MDHThreadLocal.setHelpdesk(1L);
            chain.doFilter(req, res);
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            SignIn.signOut();
            MDHThreadLocal.clear();
        }
    }
}
