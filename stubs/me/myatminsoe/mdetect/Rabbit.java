// Stand-in for MDetect's Rabbit converter (not served here): hands on to ICU4J's Zawgyi
// transliterators.
package me.myatminsoe.mdetect;

import com.ibm.icu.text.Transliterator;

public final class Rabbit {
    private static final Transliterator ZG2UNI = Transliterator.getInstance("Zawgyi-my");
    private static final Transliterator UNI2ZG = Transliterator.getInstance("my-Zawgyi");

    private Rabbit() {}

    public static String zg2uni(String text) {
        return text == null ? null : ZG2UNI.transliterate(text);
    }

    public static String uni2zg(String text) {
        return text == null ? null : UNI2ZG.transliterate(text);
    }
}
