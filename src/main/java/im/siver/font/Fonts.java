/*
 * Loads the Typeface objects for a fixed set of bundled font assets, named by the nested enum, and
 * caches each one after its first load so later requests reuse it. initiate must run before any
 * getTypeface call, because it stores the context and creates the cache.
 */
package im.siver.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class Fonts {
    private static final String TAG = Fonts.class.getSimpleName();
    private static final boolean DEBUG = false;

    public enum FontName {
        ROBOTO_LIGHT("fonts/roboto-light.ttf"),
        ROBOTO_THIN("fonts/roboto-thin.ttf");

        private final String mFontPath;

        FontName(String fontPath) {
            mFontPath = fontPath;
        }

        public String getFontPath() {
            return mFontPath;
        }
    }

    private static SparseArray<Typeface> mFonts;
    private static Context mContext;

    public static Typeface getTypeface(FontName font) {
        // The cache is keyed by the enum constant's ordinal, so each font is read from the assets
        // at most once per call to initiate.
        Typeface typeface = mFonts.get(font.ordinal());
        if (typeface == null) {
            typeface = Typeface.createFromAsset(mContext.getAssets(), font.getFontPath());
            mFonts.put(font.ordinal(), typeface);
        }
        return typeface;
    }

    public static void initiate(final Context appContext) {
        mContext = appContext;
        mFonts = new SparseArray<Typeface>();
    }
}
