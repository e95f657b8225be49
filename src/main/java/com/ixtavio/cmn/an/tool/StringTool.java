/*
 * True for null or zero-length strings only; whitespace counts as content.
 */
package com.ixtavio.cmn.an.tool;

public final class StringTool {

    private StringTool() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
