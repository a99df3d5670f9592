/*
 * Picks one of two UI strings by the language of the localized context: Ukrainian or Russian get
 * the first, and any other language or a failed lookup gets the second.
 */
package com.prirorio.app;

import android.content.Context;

/** UI-текст по языку локализованного контекста; при ошибке и незнакомом языке используется второй вариант. */
final class Tx {
    public static String s(Context c, String ukRu, String other) {
        String lang = "en";
        try {
            lang = BaseAct.loc(c).getResources().getConfiguration().getLocales()
                    .get(0).getLanguage();
        } catch (Exception ignored) {}
        return lang.equals("uk") || lang.equals("ru") ? ukRu : other;
    }
}
