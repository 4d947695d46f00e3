/*
 * Key-and-date value from BaseKey extended with a tag, which the two-argument constructor sets to
 * an empty string rather than null.
 */
package license;

import common.BaseKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A key with a date and an optional tag.
 */
public final class SerialKey extends BaseKey
{
    private final String tag;

    public SerialKey(String key, String date)
    {
        super(key, date);
        this.tag = "";
    }

    public SerialKey(String key, String date, String tag)
    {
        super(key, date);
        this.tag = tag;
    }

    /** Return true if the key is a 32-digit lowercase HEX string */
    public boolean isValidHexKey()
    {
      // The pattern is anchored, so any uppercase digit, any other character, or a length other
      // than 32 fails.
      String pat = "^[0-9a-f]{32}$";
      Pattern pattern = Pattern.compile(pat);
      Matcher matcher = pattern.matcher(this.getKey());
      return matcher.matches();
    }

    public final String getTag()
    {
      return tag;
    }

}
