/*
 * Holds one recent vehicle ID entry: a validity flag, a long date value and optional text. Text is
 * copied into a new String instance in every constructor, setter and getter, and null stays null.
 */
package com.cytetix.configuration;

public class RecentVehicleIDRecord
{
	private boolean itemValid;
	private long itemDate;
	private String itemText;

	/**
	 * Fields start as false, 0 and null until set.
	 */
	public RecentVehicleIDRecord()
	{

	}

	/**
	 * Copies another record through its getters; a null argument throws NullPointerException.
	 */
	public RecentVehicleIDRecord(RecentVehicleIDRecord rRecentVehicleIDRecord)
	{
		itemValid = rRecentVehicleIDRecord.isValid();
		itemDate = rRecentVehicleIDRecord.getDate();
		itemText = (rRecentVehicleIDRecord.getText() == null) ? null : new String(rRecentVehicleIDRecord.getText());
	}

	
	public RecentVehicleIDRecord(boolean isValid, long date, String text)
	{
		itemValid = isValid;
		itemDate  = date;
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

	public String getText()
	{
		return (itemText == null) ? null : new String(itemText);
	}

	/**
	 * The two double arguments are ignored, and only the flag, date and text are stored. The
	 * parameter list matches RecentLocationRecord.set.
	 */
	public void set(boolean isValid, long date, double dummy0, double dummy1, String text)
	{
		itemValid = isValid;
		itemDate  = date;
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

	public void setText(String text)
	{
		itemText = (text == null) ? null : new String(text);
	}
}
