/*
 * Adds list layout to text produced by Html.fromHtml. That method calls handleTag for both the
 * opening and the closing form of a tag it does not support, and each call appends to the same
 * Editable.
 */
package com.xyz.assistant;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * 处理 Html.fromHtml 不认识的列表标签（ul / ol / li），用于版本更新说明
 */
public class AppTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Example: with output "Notes", the markup ul, li A, li B, /ul yields "Notes\n• A\n• B\n".
        // A second newline is never added, so blank lines do not pile up.
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            // 列表前后各换一行
            newLine(output);
        } else if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                newLine(output);
                output.append("• ");
            } else {
                newLine(output);
            }
        }
    }

    // 末尾不是换行时补一个
    private void newLine(Editable output) {
        int len = output.length();
        // On empty output nothing is appended, so a list at the very start does not begin with a
        // blank line.
        if (len > 0 && output.charAt(len - 1) != '\n') {
            output.append('\n');
        }
    }
}
