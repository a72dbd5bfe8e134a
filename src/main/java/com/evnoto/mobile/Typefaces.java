package com.evnoto.mobile;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each font from assets/fonts/name.ttf once and hands the same Typeface to every later
 * caller.
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
                cache.put(name, t);
            }
            return cache.get(name);
        }
    }
}
