/*
 * Holds a user skin's settings, a foreground color and background image settings, and reads or
 * writes them as skin.xml inside a per-theme folder under a skins directory. load walks the XML
 * with a pull parser and overwrites only what it finds, so fields keep their constructor values
 * when a tag is absent. save writes the same structure back. The background element is read and
 * written only in the main process, so other processes keep the default ThemeImageSettings.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;
import android.util.Xml;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CustomSkin {
	private static final String SKIN = "skin";
	private static final String FOREGROUND = "foreground";
	private static final String BACKGROUND = "background";
	/**
	 * Replaced as a whole by load when a background tag is parsed.
	 */
	ThemeImageSettings background;
	/**
	 * ARGB color; the constructor value stays as the fallback when skin.xml gives none.
	 */
	int foreground;

	private final File skinsDir;
	
	public CustomSkin(File skinsDir, int foreground) {
		this.foreground = foreground;
		this.skinsDir = skinsDir;
		background = new ThemeImageSettings();
	}
	
	public int foregroundRed() {
		// Gives the red channel (0 to 255); for a gray set by setForegroundGray, this equals the
		// gray level.
		return Color.red(foreground);
	}
	public boolean load(String themeName) 
	{
		// Null or empty names fail before any file access.
		if (null == themeName || themeName.length() <= 0) {
			return false;
		}
		File dir = ThemeStorage.childFile(skinsDir, themeName);
		if (!dir.exists()) {
			return false;
		}
		
		File file = new File(dir, "skin.xml");
		if (!file.exists()) {
			return false;
		}
		
		XmlPullParser parser = Xml.newPullParser();
		Reader reader = null;
		String namespace = "http://www.justsystems.com/atokmobile/skins";
		String name;
		String value;
		try {
			reader = new FileReader(file);
			parser.setInput(reader);
			
			int type = parser.getEventType();
			// The loop discards the value from getEventType and advances with next until
			// END_DOCUMENT.
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
		        switch (type) {
		            case (XmlPullParser.START_TAG): {
		                // Tags outside the skin namespace are skipped, so such a file loads no
		                // values yet load still returns true.
		                if (!namespace.equals(parser.getNamespace())) {
		                    continue;
		                }
		                name = parser.getName();
		                if (SKIN.equalsIgnoreCase(name)) {
                            // The attribute is read with an empty namespace, matching how save
                            // writes it.
                            value = parser.getAttributeValue("", FOREGROUND);
		                    try {
			                    // A malformed color string makes parseColor throw
			                    // IllegalArgumentException; it is ignored and the previous
			                    // foreground stays.
			                    foreground = Color.parseColor(value);
		                    } catch (IllegalArgumentException e) {
		                    }
		                } else if (CompatUtils.isMainProcess() && BACKGROUND.equalsIgnoreCase(name)) {
		                	background = ThemeImageSettings.parseXml(parser);
		                }
		                break;
		            }
		        }
			}
		} catch (XmlPullParserException e) {
			Logger.logDebug("CustomTheme", e.getLocalizedMessage());
			// On a parse or read error the method returns false, but values parsed before the
			// error stay in the fields.
			return false;
		} catch (IOException e) {
			Logger.logDebug("CustomTheme", e.getLocalizedMessage());
			return false;
		} finally {
			if (reader != null) {
			    try {
				    reader.close();
			    } catch (IOException e2) {
				    Logger.logDebug("CustomTheme", e2.getLocalizedMessage());
			    }
			}
		}
		// true means the file was read to its end.
		return true;
	}
	
	public boolean save(String themeName) {
		final String namespace= "http://www.justsystems.com/atokmobile/skins";

		if (themeName == null ||
			themeName.length() <= 0) {
			return false;
		}
		File skinDir = ThemeStorage.childFile(skinsDir, themeName);
		// Creates the theme folder, with any missing parents, when it is absent.
		if (!skinDir.exists() && !skinDir.mkdirs())
			return false;

		File xml = new File(skinDir, "skin.xml");
		XmlSerializer serailizer = Xml.newSerializer();
		Writer writer = null;
		try {
			writer = new FileWriter(xml);
			serailizer.setOutput(writer);
			serailizer.startDocument("UTF-8", true);
			serailizer.startTag(namespace, SKIN);

			// Integer.toHexString writes the full ARGB value, so opaque gray 0xFF808080 becomes
			// "#ff808080", which parseColor reads back as #AARRGGBB.
			serailizer.attribute("",
							     FOREGROUND,
							     "#" + Integer.toHexString(foreground));
			
			if (CompatUtils.isMainProcess()) {
				serailizer.startTag(namespace, BACKGROUND);
				background.writeXml(serailizer);
				serailizer.endTag(namespace, BACKGROUND);
			}
			
			serailizer.endTag(namespace, SKIN);
			serailizer.endDocument();
		} catch (IOException e) {
			Logger.logDebug("CustomTheme", e.getLocalizedMessage());
			return false;
		} finally {
			try {
			    if (writer != null) {
					 writer.close();
			    }
			}catch (IOException e) {
				Logger.logDebug("CustomTheme", e.getLocalizedMessage());
				return false;
			}
		}
		return true;
	}

	public void setForegroundGray(int gray) {
		// Clamps to 0..255, so 300 becomes 255 and -5 becomes 0, then stores an opaque gray.
		gray = Math.max(gray, 0);
		gray = Math.min(gray, 255);
		foreground = Color.rgb(gray, gray, gray);
	}
}
