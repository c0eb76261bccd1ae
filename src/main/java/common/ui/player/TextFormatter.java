/*
 * Turns ASCII digits into Persian digits and leaves every other character as it is.
 */
package common.ui.player;

/**
 * Readies time texts ("mm:ss") for the Persian interface: the digits 0-9 become Persian digits.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    public static String format(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            result.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return result.toString();
    }
}
