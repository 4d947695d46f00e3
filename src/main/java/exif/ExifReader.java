/*
 * Adds nothing to ExifInterface beyond a public stream constructor, which throws IOException when
 * reading fails.
 */
package exif;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF tags of an image stream.
 */
public class ExifReader extends ExifInterface {
    public ExifReader(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
