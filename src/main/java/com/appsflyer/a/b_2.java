/*
 * Holds four strings: three come from the first constructor's arguments or are parsed from a
 * character buffer of "key=value" lines, and the fourth is set afterwards through a(String).
 */
package com.appsflyer.a;

import java.util.Scanner;

public class b_2 {

    private String d;
    private String c;
    private String b;
    private String a;

    public b_2(final String url,
               final String data,
               final String version) {
        this.c = url;
        this.b = data;
        this.a = version;
    }

    // Reads "key=value" lines for url, version and data
    public b_2(final char[] response) {
        // The buffer is turned into a String and read line by line. Each prefix must start the
        // line and match case exactly, unknown lines are skipped, and a repeated key keeps its
        // last value. A key that never appears leaves its field null, and values are trimmed, so
        // "url= x " yields "x".
        final Scanner scanner = new Scanner(new String(response));
        String line;
        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            if (line.startsWith("url=")) {
                c = line.substring("url=".length()).trim();
            } else if (line.startsWith("version=")) {
                a = line.substring("version=".length()).trim();
            } else if (line.startsWith("data=")) {
                b = line.substring("data=".length()).trim();
            }
        }
        scanner.close();
    }

    public String a() {
        return a;
    }

    public String b() {
        return b;
    }

    public String c() {
        return c;
    }

    public String d() {
        return d;
    }

    /**
     * This is the only writer of d, so d() returns null until this has been called.
     */
    public void a(String tag) {
        this.d = tag;
    }
}
