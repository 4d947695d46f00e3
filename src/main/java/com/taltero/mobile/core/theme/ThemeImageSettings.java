/*
 * Display settings for a theme's background image, kept separately for portrait and landscape and
 * saved as attributes of one XML element. writeXml emits the same fourteen attribute names that
 * parseXml reads, so an element written from a fully parsed object parses back with every field
 * restored.
 */
package com.taltero.mobile.core.theme;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.taltero.mobile.core.common.Logger;

public class ThemeImageSettings {
    /**
     * Written and read back as a plain int; no range is enforced here.
     */
    public int transparency = 255;
    public int repositioning = 1;
    public boolean isCrop = false;
    /**
     * Zero crop sizes are the defaults for both orientations until parseXml or a caller sets them.
     */
    public int cropHeight = 0;
    public int cropWidth = 0;
    public boolean isCropLand = false;
    public int cropHeightLand = 0;
    public int cropWidthLand = 0;
    /** How the editor made each stored image from its source, kept for editing it again. */
    public boolean portraitFlipped = false;
    public int portraitSampleSize = 0;
    public int portraitOrientation = 0;
    public boolean landFlipped = false;
    public int landSampleSize = 0;
    public int landOrientation = 0;

    /**
     * All values are parsed in one try block. A missing or non-numeric int attribute makes
     * Integer.parseInt throw NumberFormatException, which is an IllegalArgumentException. That
     * exception is logged and ends parsing, so fields read before it keep their parsed values and
     * fields after it keep their defaults.
     */
    static ThemeImageSettings parseXml(XmlPullParser xmlPullParser) {
        ThemeImageSettings imageSettings = new ThemeImageSettings();
        // Attributes are read from the element the parser is positioned on, in the empty
        // namespace; a missing attribute gives null.
        String attributeTransparency = xmlPullParser.getAttributeValue("", "transparency");
        String attributeRepositioning = xmlPullParser.getAttributeValue("", "repositioning");
        String attributeIsCrop = xmlPullParser.getAttributeValue("", "is_crop");
        String attributeCropHeight = xmlPullParser.getAttributeValue("", "crop_height");
        String attributeCropWidth = xmlPullParser.getAttributeValue("", "crop_width");
        String attributeIsCropLand = xmlPullParser.getAttributeValue("", "is_crop_land");
        String attributeCropHeightLand = xmlPullParser.getAttributeValue("", "crop_height_land");
        String attributeCropWidthLand = xmlPullParser.getAttributeValue("", "crop_width_land");
        try {
            // Example: transparency "128" with no repositioning attribute gives transparency 128,
            // then parseInt(null) on the next line stops parsing and every later field stays at
            // its default.
            imageSettings.transparency = Integer.parseInt(attributeTransparency);
            imageSettings.repositioning = Integer.parseInt(attributeRepositioning);
            // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, so
            // null or "yes" yields false.
            imageSettings.isCrop = Boolean.parseBoolean(attributeIsCrop);
            imageSettings.cropHeight = Integer.parseInt(attributeCropHeight);
            imageSettings.cropWidth = Integer.parseInt(attributeCropWidth);
            imageSettings.isCropLand = Boolean.parseBoolean(attributeIsCropLand);
            imageSettings.cropHeightLand = Integer.parseInt(attributeCropHeightLand);
            imageSettings.cropWidthLand = Integer.parseInt(attributeCropWidthLand);
            // An element carrying only the first eight attributes keeps all eight; sample_size is
            // then missing and stops parsing, so these six fields stay at their defaults.
            imageSettings.portraitFlipped = Boolean.parseBoolean(xmlPullParser.getAttributeValue("", "flipped"));
            imageSettings.portraitSampleSize = Integer.parseInt(xmlPullParser.getAttributeValue("", "sample_size"));
            imageSettings.portraitOrientation = Integer.parseInt(xmlPullParser.getAttributeValue("", "orientation"));
            imageSettings.landFlipped = Boolean.parseBoolean(xmlPullParser.getAttributeValue("", "flipped_land"));
            imageSettings.landSampleSize = Integer.parseInt(xmlPullParser.getAttributeValue("", "sample_size_land"));
            imageSettings.landOrientation = Integer.parseInt(xmlPullParser.getAttributeValue("", "orientation_land"));
        }
        catch (IllegalArgumentException e) {
            Logger.logException(e);
        }
        // Returns the new object even when parsing stopped early.
        return imageSettings;
    }

    /**
     * Clears only the landscape settings. The portrait ones, transparency and repositioning are
     * kept.
     */
    void reset() {
        this.isCropLand = false;
        this.cropHeightLand = 0;
        this.cropWidthLand = 0;
        this.landFlipped = false;
        this.landSampleSize = 0;
        this.landOrientation = 0;
    }

    /**
     * XmlSerializer accepts attributes only right after startTag, so the caller must open the
     * element first and close it afterwards; serializer failures propagate as IOException.
     */
    void writeXml(XmlSerializer xmlSerializer) throws IOException {
        // Values are written with toString, so parseXml's parseInt and parseBoolean read them back
        // unchanged.
        xmlSerializer.attribute("", "transparency", Integer.toString(this.transparency));
        xmlSerializer.attribute("", "repositioning", Integer.toString(this.repositioning));
        xmlSerializer.attribute("", "is_crop", Boolean.toString(this.isCrop));
        xmlSerializer.attribute("", "crop_height", Integer.toString(this.cropHeight));
        xmlSerializer.attribute("", "crop_width", Integer.toString(this.cropWidth));
        xmlSerializer.attribute("", "is_crop_land", Boolean.toString(this.isCropLand));
        xmlSerializer.attribute("", "crop_height_land", Integer.toString(this.cropHeightLand));
        xmlSerializer.attribute("", "crop_width_land", Integer.toString(this.cropWidthLand));
        xmlSerializer.attribute("", "flipped", Boolean.toString(this.portraitFlipped));
        xmlSerializer.attribute("", "sample_size", Integer.toString(this.portraitSampleSize));
        xmlSerializer.attribute("", "orientation", Integer.toString(this.portraitOrientation));
        xmlSerializer.attribute("", "flipped_land", Boolean.toString(this.landFlipped));
        xmlSerializer.attribute("", "sample_size_land", Integer.toString(this.landSampleSize));
        xmlSerializer.attribute("", "orientation_land", Integer.toString(this.landOrientation));
    }
}
