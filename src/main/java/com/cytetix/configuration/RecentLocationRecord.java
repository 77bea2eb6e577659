/*
 * Holds one recent location: a validity flag, a long date value, latitude and longitude as
 * doubles, and optional text. Text is copied into a new String instance in every constructor,
 * setter and getter, and null stays null. Coordinates are stored as given, with no range check, so
 * any double, including NaN, is kept.
 */
package com.cytetix.configuration;

public class RecentLocationRecord
{
	private boolean itemValid;
	private long itemDate;
	private double itemLatitude;
	private double itemLongitude;
	private String itemText;

	/**
	 * Fields start as false, 0, 0.0, 0.0 and null until set.
	 */
	public RecentLocationRecord()
	{

	}

	/**
	 * Copies another record through its getters; a null argument throws NullPointerException.
	 */
	public RecentLocationRecord(RecentLocationRecord rLocationRecord)
	{
		itemValid = rLocationRecord.isValid();
		itemDate = rLocationRecord.getDate();
		itemLatitude = rLocationRecord.getLatitude();
		itemLongitude = rLocationRecord.getLongitude();
		itemText = (rLocationRecord.getText() == null) ? null : new String(rLocationRecord.getText());
	}

	
	public RecentLocationRecord(boolean isValid, long date, double latitude, double longitude, String text)
	{
		itemValid = isValid;
		itemDate  = date;
		itemLatitude = latitude;
		itemLongitude = longitude;
		itemText  = (text == null) ? null : new String(text);
	}

	public boolean isValid()
	{
		return itemValid;
	}

	public long getDate()
	{
		return itemDate;
	}

	public double getLatitude()
	{
		return itemLatitude;
	}

	public double getLongitude()
	{
		return itemLongitude;
	}

	public String getText()
	{
		return (itemText == null) ? null : new String(itemText);
	}

	/**
	 * Replaces all five fields at once; the single-field setters below change one each.
	 */
	public void set(boolean isValid, long date, double latitude, double longitude, String text)
	{
		itemValid = isValid;
		itemDate  = date;
		itemLatitude = latitude;
		itemLongitude = longitude;
		itemText  = (text == null) ? null : new String(text);
	}
			
	public void setValidity(boolean isValid)
	{
		itemValid = isValid;
	}

	public void setDate(long date)
	{
		itemDate = date;
	}

	public void setLatitude(double latitude)
	{
		itemLatitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		itemLongitude = longitude;
	}

	public void setText(String text)
	{
		itemText = (text == null) ? null : new String(text);
	}
}
