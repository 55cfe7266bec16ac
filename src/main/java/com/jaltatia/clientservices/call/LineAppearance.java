/*
 * An immutable value that holds a line's ID, button location, bridged flag and owner address. Both
 * constructors funnel into one, and equals, hashCode and toString all read the same four fields.
 * Because equals compares every field, two instances match only when all four agree, so instances
 * can act as keys or set members.
 */
package com.jaltatia.clientservices.call;

public class LineAppearance 
{
	private final int mLineID;
	private final int mButtonLocation;
	private final boolean mIsBridged;
	private final String mLineOwnerAddress;
	
	
	
	public LineAppearance(int lineId, int buttonLocation, boolean isBridged, String lineOwnerAddress)
	{
		mLineID = lineId;
		mButtonLocation = buttonLocation;
		mIsBridged = isBridged;
		mLineOwnerAddress = lineOwnerAddress;
	}
	
	/**
	 * Button location defaults to 0, so an instance built here equals a four-argument instance
	 * only if that one was also given 0.
	 */
	public LineAppearance(int lineId, boolean isBridged, String lineOwnerAddress)
	{
		this(lineId, 0 /*ButtonLocation*/, isBridged, lineOwnerAddress);
	}
	
	public int getLineID()
	{
		return mLineID;
	}



	public int getButtonLocation() {
		return mButtonLocation;
	}



	public boolean isBridged() {
		return mIsBridged;
	}



	public String getLineOwnerAddress() {
		return mLineOwnerAddress;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass()) 
			return false;
		LineAppearance other = (LineAppearance) obj;
		if (other.mLineID != mLineID)
		{
			return false;
		}
		if (other.mButtonLocation != mButtonLocation)
		{
			return false;
		}
		if (other.mIsBridged != mIsBridged)
		{
			return false;
		}
		// Null-aware address check: two null addresses match, while null against any non-null
		// address does not.
		if (other.mLineOwnerAddress == null ? mLineOwnerAddress != null : !other.mLineOwnerAddress.equals(mLineOwnerAddress))
		{
			return false;
		}
		return true;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mLineID ^ (mLineID >>> 32));
		result = prime * result + (mButtonLocation ^ (mButtonLocation >>> 32));
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (mIsBridged ? 1231 : 1237);
		result = prime * result + ((mLineOwnerAddress == null) ? 0 : mLineOwnerAddress.hashCode());
		return result;
	}


	

	@Override
	public String toString() {
		// The address is labelled "mLineOwner" here, not by its field name.
		return "LineAppearance{" +
		"mLineID=" + mLineID +
		", mButtonLocation=" + mButtonLocation +
		", mIsBridged=" + mIsBridged +
        ", mLineOwner=" + mLineOwnerAddress +
		'}';
	}

	
	
	
}
