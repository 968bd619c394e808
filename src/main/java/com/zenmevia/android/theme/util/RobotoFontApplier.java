/*
 * Picks a Roboto typeface for a TextView from a named font family and the view's current bold and
 * italic style. Each Font constant loads its typefaces from the app assets when the enum is first
 * used, through LibApp.getContext(), so that context must already supply assets by then.
 * retrieveTypeface resolves the name with Font.get. It then falls back from the requested style
 * variant to the regular face when a variant is missing.
 */
package com.zenmevia.android.theme.util;

import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.zenmevia.android.theme.LibApp;

public class RobotoFontApplier {

    public static Typeface retrieveTypeface(TextView textView, String customFontName) {

        // A null or empty name means the REGULAR family, looked up by its name "sans-serif".
        if (customFontName == null || customFontName.length() == 0) {
            customFontName = Font.REGULAR.getName();
        }

        Font customFont = Font.get(customFontName);
        // Names are matched exactly, so an unknown or differently cased name is logged and yields
        // null.
        if (customFont == null) {
            Log.w("mysms", String.format("retrieveTypeface() has been called with font name \"%s\", but this id is invalid",
                    customFontName));
            return null;
        }

        // A view without a typeface always gets the regular face. Otherwise variants are tried
        // from most specific to least, skipping any the family lacks. For example, a bold italic
        // view with THIN has no bold italic and no bold face, so it gets Thin Italic. With
        // CONDENSED every variant is missing, so it gets the regular face.
        if (textView.getTypeface() == null) {
            return customFont.regular;
        } else if (customFont.boldItalic != null && textView.getTypeface().isBold()
                && textView.getTypeface().isItalic()) {
            return customFont.boldItalic;
        } else if (customFont.bold != null && textView.getTypeface().isBold()) {
            return customFont.bold;
        } else if (customFont.italic != null && textView.getTypeface().isItalic()) {
            return customFont.italic;
        } else {
            return customFont.regular;
        }
    }

    public enum Font {
        REGULAR("sans-serif",
                "fonts/Roboto-Regular.ttf",
                "fonts/Roboto-Bold.ttf",
                "fonts/Roboto-Italic.ttf", 
                "fonts/Roboto-BoldItalic.ttf"),
                              
        BOLD("sans-serif-bold", 
                "fonts/Roboto-Bold.ttf",
                "fonts/Roboto-Bold.ttf",
                null, 
                "fonts/Roboto-BoldItalic.ttf"),
                
        /**
         * LIGHT uses Regular and Italic as its bold and bold italic faces, so bold light text
         * appears in the regular weight.
         */
        LIGHT("sans-serif-light", 
                "fonts/Roboto-Light.ttf",
                "fonts/Roboto-Regular.ttf",
                "fonts/Roboto-LightItalic.ttf", 
                "fonts/Roboto-Italic.ttf"),
                               
        CONDENSED("sans-serif-condensed", 
                "fonts/RobotoCondensed-Regular.ttf",
                null, 
                null, 
                null),
               
        THIN("sans-serif-thin", 
                "fonts/Roboto-Thin.ttf",
                null, 
                "fonts/Roboto-ThinItalic.ttf",
                null),
        
        MEDIUM("sans-serif-medium",
                    "fonts/Roboto-Medium.ttf",
                    null,
                    "fonts/Roboto-MediumItalic.ttf",
                    null);

        private String    name;
        private Typeface  regular;
        private Typeface  bold;
        private Typeface  italic;
        private Typeface  boldItalic;

        private Font(final String iName, final String iPathToRegular, final String iPathToBold,
                final String iPathToItalic, final String iPathToBoldItalic) {
            name = iName;
            regular = createTypeface(iPathToRegular);
            bold = createTypeface(iPathToBold);
            italic = createTypeface(iPathToItalic);
            boldItalic = createTypeface(iPathToBoldItalic);
        }

        private Typeface createTypeface(final String iPathToFont) {
            // A null path marks a variant the family does not have and leaves that field null,
            // which retrieveTypeface checks before using it.
            if (iPathToFont == null) {
                return null;
            }

            return Typeface.createFromAsset(LibApp.getContext().getAssets(), iPathToFont);
        }

        /**
         * Scans the constants in order; a null name matches none and returns null.
         */
        public static Font get(final String iName) {
            for (Font font : Font.values()) {
                if (font.name.equals(iName)) {
                    return font;
                }
            }

            return null;
        }

        public String getName() {
            return name;
        }
    }
}
