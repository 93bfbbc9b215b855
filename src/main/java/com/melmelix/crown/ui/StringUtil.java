package com.melmelix.crown.ui;

import java.util.Vector;

/**
 * Provides plain string substitution without relying on regular expressions.
 */
public final class StringUtil {
    /**
     * Splits the input at each occurrence of string2, then joins the pieces with string3. For
     * example, "a,b,,c" with "," and ";" gives the pieces "a", "b", "", "c" and the result
     * "a;b;;c".
     */
    public static String replace(String string, String string2, String string3) {
        Vector vector = new Vector();
        String string4 = string;
        String string5 = "";
        while (string4.indexOf(string2) != -1) {
            string5 = string4.substring(0, string4.indexOf(string2));
            string4 = string4.substring(string4.indexOf(string2) + string2.length());
            vector.addElement(string5);
        }
        // The text after the last match, or the whole input when there is no match, is always the
        // final piece.
        vector.addElement(string4);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < vector.size(); ++i) {
            stringBuffer.append(vector.elementAt(i));
            if (i == vector.size() - 1) continue;
            stringBuffer.append(string3);
        }
        return stringBuffer.toString();
    }
}
