/*
 * Carries one content item: a dataId, a type, a body string and an int bitmask of the FLAG_
 * constants. It can be sent through a Parcel, serialized, cloned or overwritten with copyFrom.
 * Equality and hashing go by dataId alone.
 */
package com.evtator.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DataItem implements Parcelable,Cloneable,Serializable{

	private static final long serialVersionUID = 1L;

	public static final int FLAG_IS_FAVOR = 1;
	
	public static final int FLAG_LIKE = 1 << 1;
	
	public static final int FLAG_DISLIKE = 1 << 2;
	
	public static final int FLAG_SDCARD_NOT_AVAILABLE = 1 << 3;
	
	public String dataId;
	
	public String type;

	public String body;
	
	public int flags;
	
	public DataItem(){
	}
	
	/**
	 * Must read in the same order writeToParcel writes: dataId, type, body, flags.
	 */
	private DataItem(Parcel parcel){
		dataId = parcel.readString();
		type = parcel.readString();
		body = parcel.readString();
		flags = parcel.readInt();
	}
	
	/**
	 * Example: with flags 1, setFlag(FLAG_DISLIKE) makes flags 5 and returns 5.
	 */
	public int setFlag(int flag){
		flags|=flag;
		return flags|flag;
	}
	
	/**
	 * Example: with flags 3 (favor and like), cancleFlag(FLAG_LIKE) leaves 1.
	 */
	public int cancleFlag(int flag){
		flags&=~flag;
		return flags;
	}

	/**
	 * Two items match only when both have a non-null, equal dataId, so an item with a null dataId
	 * equals nothing.
	 */
	public boolean equals(Object another) {
		if (another instanceof DataItem) {
			DataItem dateItem = (DataItem) another;
			if (dateItem.dataId != null && dataId != null) {
				return dateItem.dataId.equals(dataId);
			}
		}
		return false;
	}

	/**
	 * Copies the fields through Object.clone and returns null if cloning fails.
	 */
	public DataItem clone() {
		DataItem out=null;
		try {
			out=(DataItem)super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	public int hashCode(){
		return dataId==null?super.hashCode():dataId.hashCode();
	}

	public String toString() {
		return "DataItem [dataId=" + dataId + ", type=" + type + ", flags="+flags+"]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelFlags) {
		dest.writeString(dataId);
		dest.writeString(type);
		dest.writeString(body);
		dest.writeInt(flags);
	}
	
	public static final Parcelable.Creator<DataItem> CREATOR=new Creator<DataItem>() {
		@Override
		public DataItem createFromParcel(Parcel parcel) {
			return new DataItem(parcel);
		}

		@Override
		public DataItem[] newArray(int size) {
			return new DataItem[size];
		}
	};

	public void copyFrom(DataItem item) {
		if(item==null){
			throw new NullPointerException("copy from a null object...");
		}
		dataId = item.dataId;
		type = item.type;
		body = item.body;
		flags = item.flags;
	}
}
