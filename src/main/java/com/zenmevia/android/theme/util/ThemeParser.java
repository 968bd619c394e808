/*
 * Reads the theme definitions from the themes XML resource into MysmsTheme objects.
 * loadThemesFromXml checks that the root is themes, then walks start tags flatly with nextElement.
 * Each theme tag starts a new theme and adds the previous one to the list. Each color, string or
 * boolean tag sets one property, chosen by its name attribute, on the theme started most recently.
 * On a parse or number error the method logs and returns the themes completed so far, and the
 * parser is closed on every path.
 */
package com.zenmevia.android.theme.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeParser {

    /**
     * Get all themes from themes.xml
     */
    public static ArrayList<MysmsTheme> loadThemesFromXml(Context ctx) {
        XmlResourceParser xp = ctx.getResources().getXml(R.xml.themes);
        ArrayList<MysmsTheme> themes = new ArrayList<MysmsTheme>();
        try {
            // Throws before any theme is read if the root is missing or has another name, which
            // ends in the catch below with an empty list.
            beginDocument(xp, "themes");
            MysmsTheme theme = null;
            // Each pass consumes exactly one start tag; the loop only ends at end of document or
            // by an exception.
            while (true) {
                nextElement(xp);
                String name = xp.getName();
                // The parser reports no name at end of document, which is how the loop knows to
                // add the last theme and return.
                if (name == null) {
                    if (theme != null) {
                        themes.add(theme);
                    }
                    return themes;
                }
                // Nesting is not tracked: property tags act on whichever theme started last, so
                // one must come after a theme tag. The name attribute is unused for theme tags;
                // for property tags it selects the setter and is compared case-insensitively,
                // while tag names themselves must match exactly.
                String elemName = xp.getAttributeValue(null, "name");
                if (name.equals("theme")) {
                    // A theme is added only when the next one starts or the document ends, so a
                    // theme cut short by an error is dropped.
                    if (theme != null) {
                        themes.add(theme);
                    }
                    theme = new MysmsTheme();
                }
                else if ("color".equals(name)) {
                    // The value comes from the color attribute in the android namespace; a tag
                    // without it is skipped.
                    final String attrValue = xp.getAttributeValue("http://schemas.android.com/apk/res/android", "color");
                    if (attrValue == null)
                        continue;
                    // Colors are decoded as a long and then narrowed, so ARGB values above the int
                    // range still fit: "#FF000000" decodes to 4278190080 and narrows to -16777216.
                    // Long.decode accepts "#", "0x" and decimal forms, and anything else raises
                    // NumberFormatException. Unmatched names are ignored.
                    if ("actionbar_background_color".equalsIgnoreCase(elemName)) {
                        theme.setActionBarBackgroundColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("actionbar_title_color".equalsIgnoreCase(elemName)) {
                        theme.setActionBarTitleColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("window_background_color".equalsIgnoreCase(elemName)) {
                        theme.setWindowBackgroundColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("secondary_color".equalsIgnoreCase(elemName)) {
                        theme.setSecondaryColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("primary_text_color".equalsIgnoreCase(elemName)) {
                        theme.setPrimaryTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("secondary_text_color".equalsIgnoreCase(elemName)) {
                        theme.setSecondaryTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("tertiary_text_color".equalsIgnoreCase(elemName)) {
                        theme.setTertiaryTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("alert_dialog_title_color".equalsIgnoreCase(elemName)) {
                        theme.setAlertDialogTitleColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_background_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageListBackgroundColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_outgoing_text_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageOutgoingTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_incoming_text_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageIncomingTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_bubble_outgoing_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageBubbleOutgoingColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_bubble_incoming_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageBubbleIncomingColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_bubble_outgoing_text_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageBubbleOutgoingTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("message_list_bubble_incoming_text_color".equalsIgnoreCase(elemName)) {
                        theme.setMessageBubbleIncomingTextColor(Long
                                .decode(attrValue).intValue());
                    }
                    else if ("category_text_color".equalsIgnoreCase(elemName)) {
                        theme.setCategoryTextColor(Long
                                .decode(attrValue).intValue());
                    }

                }
                else if ("string".equals(name)) {
                    // String and boolean values are the element's text, not an attribute, and
                    // nextText also moves the parser to the end tag.
                    String attrValue = xp.nextText();
                    if ("name".equalsIgnoreCase(elemName)) {
                        theme.setName(attrValue);
                    }
                    else if ("id".equalsIgnoreCase(elemName)) {
                        theme.setId(attrValue);
                    }
                    else if ("parent_theme".equalsIgnoreCase(elemName)) {
                        theme.setParentTheme(attrValue);
                    }
                }
                else if ("boolean".equals(name)) {
                    // parseBoolean gives true only for "true" in any letter case; any other text
                    // is false.
                    String attrValue = xp.nextText();
                    if ("message_list_bubble".equalsIgnoreCase(elemName)) {
                        theme.setMessageListBubble(Boolean
                                .parseBoolean(attrValue));
                    }
                    else if ("message_list_bubble_outline".equalsIgnoreCase(elemName)) {
                        theme.setMessageListBubbleOutline(Boolean
                                .parseBoolean(attrValue));
                    }
                }
            }
        }
        catch (XmlPullParserException e) {
            Log.e("ThemeParser", "loadThemeFromXml caught ", e);

        } catch (NumberFormatException e) {
            // One bad color ends the whole load, keeping only the themes already completed.
            Log.e("ThemeParser", "loadThemeFromXml caught ", e);

        } catch (IOException e) {
            Log.e("ThemeParser", "loadThemeFromXml caught ", e);
        }
        finally {
            // Runs on every path, including the return from inside the loop.
            xp.close();
        }
        return themes;
    }

    /**
     * Skips text, comments and end tags until the next start tag or end of document; the caller
     * tells the two apart by getName.
     */
    public static final void nextElement(XmlPullParser parser) throws java.io.IOException, XmlPullParserException {
        int type;
        while ((type=parser.next()) != XmlPullParser.START_TAG
               && type != XmlPullParser.END_DOCUMENT) {
        }
    }

    /**
     * Advances to the first start tag and requires it to have the given name.
     */
    public static final void beginDocument(XmlPullParser parser, String firstElementName) throws IOException, XmlPullParserException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }

        // An empty document reaches end of document first and is rejected here.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + firstElementName);
        }
    }

}
