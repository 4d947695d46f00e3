/*
 * Carries one dictionary provider's scan result across a binder. It holds version numbers, package
 * and service names, a status code, and two byte arrays, each sent after its declared size.
 * Reading is positional, so writeToParcel and the private constructor reached through CREATOR must
 * keep the same field order. toDictData hands copies of both arrays to a new DictData.
 */
package com.taltero.mobile.core.dldic;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * スキャン結果を保持するParcelable
 */
public final class DicParcelable implements Parcelable {
	private int majorVersion;		// IF定義のメジャーバージョン
	private int minorVersion;		// IF定義のマイナーバージョン
	private String packageName;		// 辞書パッケージ名
	private String serviceName;		// サービス名
	private int status;				// サービスの状態
	private int indexSize;			// 辞書OEMインデックスのサイズ
	private byte[] indexData;		// 辞書OEMインデックス
	private int dataSize;			// 辞書データのサイズ
	private byte[] data;			// 辞書データ

	/**
	 * コンストラクタ
	 */
	public DicParcelable() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any change to one must
	 * be mirrored in the other.
	 */
	private DicParcelable(Parcel in) {
		majorVersion = in.readInt();
		minorVersion = in.readInt();
		packageName = in.readString();
		serviceName = in.readString();
		status = in.readInt();
		indexSize = in.readInt();
		indexData = readSizedBytes(in, indexSize);
		dataSize = in.readInt();
		data = readSizedBytes(in, dataSize);
	}

	/**
	 * Rejects the array unless it is present and its length equals the separately sent size. For
	 * example, size 4 with a 3-byte array throws, and so does a null array even when size is 0.
	 */
	private static byte[] readSizedBytes(Parcel in, int size) {
		byte[] bytes = in.createByteArray();
		if (bytes == null || bytes.length != size) {
			throw new BadParcelableException("bad array lengths");
		}
		return bytes;
	}

	/**
	 * Returns a same-length copy, or null for null input, so the resulting DictData never shares
	 * this object's arrays.
	 */
	private static byte[] copyBytes(byte[] src) {
		if (src != null) {
			byte[] bytes = new byte[src.length];
			System
				.arraycopy(src, 0, bytes, 0, bytes.length);
			return bytes;
		}
		return null;
	}

	/**
	 * 内包する辞書OEMデータをDictDataに変換します。
	 * 
	 * @return DictData
	 */
	DictData toDictData() {
		byte[] dat = copyBytes(this.data);
		byte[] idx = copyBytes(this.indexData);
		// Only status 0 yields an enabled entry; any other status gives a disabled one.
		return new DictData(dat, idx, this.status == 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(majorVersion);
		out.writeInt(minorVersion);
		out.writeString(packageName);
		out.writeString(serviceName);
		out.writeInt(status);
		out.writeInt(indexSize);
		out.writeByteArray(indexData);
		out.writeInt(dataSize);
		out.writeByteArray(data);
	}

	/**
	 * Bundle.getParcelable rebuilds instances through this creator, which calls the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DicParcelable> CREATOR =
		new Parcelable.Creator<DicParcelable>() {
			public DicParcelable createFromParcel(Parcel in) {
				return new DicParcelable(in);
			}

			public DicParcelable[] newArray(int size) {
				return new DicParcelable[size];
			}
		};
}
