package com.adventnet.tools.prevalent;

/** Lets a test set the licence stand-in's user type, and put the free edition back. */
public final class TestLicence {

    private TestLicence() {
    }

    public static void setUserType(String userType) {
        Wield.getInstance().setUserType(userType);
    }
}
