package com.belretec.somfy;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The host's part: Android looks charsets up through ICU, whose name matching takes '_' for '-'
 * (the app asks for "UTF_8"); the JVM's lookup doesn't, so this provider answers such names with
 * the charset of the '-' spelling.
 */
public class IcuCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String dashed = name.replace('_', '-');
        return !dashed.equals(name) && Charset.isSupported(dashed) ? Charset.forName(dashed) : null;
    }
}
