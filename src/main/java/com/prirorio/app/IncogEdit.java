package com.prirorio.app;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/** An EditText that asks keyboards not to learn from what the user types
    and not to offer suggestions when incognito typing is switched on. */
public class IncogEdit extends AppCompatEditText {

    public IncogEdit(Context c) { super(c, null); }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super fills outAttrs first. The flags are added afterwards, before the keyboard reads
        // them.
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        try {
            // Flags are added only when Store.p is non-null and Store.b returns true for "incog".
            if (Store.p != null && Store.b("incog", false)) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
                // The no-suggestions flag is a text flag, so it is added only for the text input
                // class.
                if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                    outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            }
        } catch (Exception ignored) { }
        return ic;
    }
}
