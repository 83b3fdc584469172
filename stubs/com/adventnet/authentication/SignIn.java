/*
 * Stand-in for the sign-in service: it keeps the signed-in user of the current thread. The web
 * filter signs each request's user in; examples and tests call signIn with a seeded login name.
 * It checks no password: the real sign-in service is not rebuilt here.
 */
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;

public final class SignIn {

    /** The signed-in user: user id, login id, account id, login name. */
    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<>();

    private SignIn() {
    }

    /** Signs the login in on this thread; false, and nobody signed in, when no such login is seeded. */
    public static boolean signIn(String loginName) throws Exception {
        CURRENT.remove();
        DataObject login = DataAccess.get(Arrays.asList("AaaLogin", "AaaAccount"), new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0));
        Row loginRow = login.getRow("AaaLogin");
        if (loginRow == null) {
            return false;
        }
        Row accountRow = login.getRow("AaaAccount");
        CURRENT.set(new Object[] {loginRow.get("USER_ID"), loginRow.get("LOGIN_ID"), accountRow == null ? null : accountRow.get("ACCOUNT_ID"), loginRow.get("NAME")});
        return true;
    }

    public static void signOut() {
        CURRENT.remove();
    }

    public static Long getUserId() {
        return CURRENT.get() == null ? null : (Long) CURRENT.get()[0];
    }

    public static Long getLoginId() {
        return CURRENT.get() == null ? null : (Long) CURRENT.get()[1];
    }

    public static Long getAccountId() {
        return CURRENT.get() == null ? null : (Long) CURRENT.get()[2];
    }

    public static String getLoginName() {
        return CURRENT.get() == null ? null : (String) CURRENT.get()[3];
    }
}
