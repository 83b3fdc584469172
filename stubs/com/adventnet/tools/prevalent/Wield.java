/*
 * Stand-in for the licence check. It answers the free edition, "F": no licence key is made for it,
 * and no setting, file, property or start changes that. Only a test may set another type, through
 * the package-private setter.
 */
package com.adventnet.tools.prevalent;

public final class Wield {

    private static final Wield INSTANCE = new Wield();

    private volatile String userType = "F";

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getUserType() {
        return userType;
    }

    void setUserType(String userType) {
        this.userType = userType;
    }
}
