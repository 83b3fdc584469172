package com.calvodex.servicedesk.security;

/**
 * Encodes text to be put into pages.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /**
     * The text as the content of a JavaScript string: letters, digits, space, comma and period
     * stay, every other character becomes its hexadecimal escape (x or u and the code).
     */
    public String encodeJS(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.') {
                encoded.append(c);
            } else {
                encoded.append(String.format(c < 256 ? "\\x%02X" : "\\u%04X", (int) c));
            }
        }
        return encoded.toString();
    }
}
