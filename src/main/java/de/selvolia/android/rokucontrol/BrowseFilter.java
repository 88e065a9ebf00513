/*
 * Models one browse filter as an enum type plus an optional argument string. It renders the filter
 * as a text command line and passes it between activities as a Parcelable.
 */
package de.selvolia.android.rokucontrol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Browse Filter of container tree
 */
public class BrowseFilter implements Parcelable {

	/**
	 * Supported filter types
	 */
	public enum Type {
		TopStations, Favorites, Album, Artist, Genre, Location, Composer,
	}

	private Type type;

	private String filterString;

	public BrowseFilter(Type filterType) {
		this(filterType, null);
	}

	public BrowseFilter(Type filterType, String arg) {
		type = filterType;
		filterString = arg;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Example: type Artist with argument "Rock" gives "SetBrowseFilterArtist Rock\n". Without an
	 * argument the space is left out, giving "SetBrowseFilterArtist\n".
	 */
	public String getCommand() {
		StringBuilder sb = getCommandBuilder();
		if (filterString != null) {
			sb.append(' ').append(filterString);
		}
		sb.append('\n');
		return sb.toString();
	}

	public String getCommandName() {
		return getCommandBuilder().toString();
	}

	private StringBuilder getCommandBuilder() {
		StringBuilder sb = new StringBuilder("SetBrowseFilter");
		sb.append(type.toString());
		return sb;
	}

	public String getFilterString() {
		return filterString;
	}

	public boolean hasFilterString() {
		return filterString != null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(filterString);
	}

	public static final Parcelable.Creator<BrowseFilter> CREATOR = new Parcelable.Creator<BrowseFilter>() {
		public BrowseFilter createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the type name is read before the filter
			// string, matching the order writeToParcel wrote them. A null filter string survives
			// the round trip.
			return new BrowseFilter(Type.valueOf(source.readString()), source.readString());
		}

		public BrowseFilter[] newArray(int size) {
			return new BrowseFilter[size];
		}
	};

}
