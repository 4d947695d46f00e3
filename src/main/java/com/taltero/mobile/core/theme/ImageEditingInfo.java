/*
 * Carries the settings for editing one image, namely rotation, flip, portrait mode, sample size,
 * orientation, a name and the source, output and preview URIs, as a Parcelable so it can travel
 * inside an Intent or Bundle. Fields are set only by the constructors and read through getters.
 */
package com.taltero.mobile.core.theme;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltero.mobile.core.common.CompatUtils;

class ImageEditingInfo implements Parcelable {

    private int rotation = 0;

    private boolean portrait = false;

    private boolean flipped = false;

    private int sampleSize = 0;

    private int orientation = 0;

    private final String name;

    private Uri sourceUri = null, outputUri = null, previewUri = null;

    /**
     * Form for a new edit: rotation, sample size and orientation stay 0, flipped stays false, and
     * portrait is the negation of CompatUtils.isDebugLogEnabled().
     */
    ImageEditingInfo(String name, Uri srcUri, Uri dstUri, Uri prevUri) {
        portrait = !CompatUtils.isDebugLogEnabled();
        this.name = name;
        sourceUri = srcUri;
        outputUri = dstUri;
        previewUri = prevUri;
    }

    ImageEditingInfo(int rotate, boolean port, boolean flip, int sample, int orient,
                     String name, Uri srcUri, Uri dstUri, Uri prevUri) {
        rotation = rotate;
        portrait = port;
        flipped = flip;
        sampleSize = sample;
        orientation = orient;
        this.name = name;
        sourceUri = srcUri;
        outputUri = dstUri;
        previewUri = prevUri;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a change to either method must be
     * mirrored in the other or every later value shifts.
     */
    private ImageEditingInfo(Parcel in) {
        rotation = in.readInt();
        // The two flags travel as one boolean array of length 2: portrait first, flipped second.
        boolean[] b = new boolean[2];
        in.readBooleanArray(b);
        portrait = b[0];
        flipped = b[1];
        sampleSize = in.readInt();
        orientation = in.readInt();
        name = in.readString();
        // The class's own loader is passed so the three Uri values can be rebuilt.
        ClassLoader loader = getClass().getClassLoader();
        sourceUri = (Uri) in.readParcelable(loader);
        outputUri = (Uri) in.readParcelable(loader);
        previewUri = (Uri) in.readParcelable(loader);
    }

    int getOrientation() {
        return orientation;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    Uri getSourceUri() {
        return sourceUri;
    }

    int getSampleSize() {
        return sampleSize;
    }

    String getName() {
        return name;
    }

    Uri getOutputUri() {
        return outputUri;
    }

    Uri getPreviewUri() {
        return previewUri;
    }

    boolean isFlipped() {
        return flipped;
    }

    boolean isPortrait() {
        return portrait;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rotation);
        out.writeBooleanArray(new boolean[] {portrait, flipped});
        out.writeInt(sampleSize);
        out.writeInt(orientation);
        out.writeString(name);
        out.writeParcelable(sourceUri, flags);
        out.writeParcelable(outputUri, flags);
        out.writeParcelable(previewUri, flags);
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<ImageEditingInfo> CREATOR = new Parcelable.Creator<ImageEditingInfo>() {

        @Override
        public ImageEditingInfo createFromParcel(Parcel in) {
            return new ImageEditingInfo(in);
        }

        @Override
        public ImageEditingInfo[] newArray(int size) {
            return new ImageEditingInfo[size];
        }
    };
}
