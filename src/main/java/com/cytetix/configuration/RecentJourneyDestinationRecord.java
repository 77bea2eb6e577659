/*
 * Holds one recent journey destination: a validity flag, a long date value and optional text. Text
 * is copied into a new String instance in every constructor, setter and getter, so null stays null
 * and no instance is shared with the caller.
 */
package com.cytetix.configuration;

public class RecentJourneyDestinationRecord
{
	private boolean itemValid;
	private long itemDate;
	private String itemText;

	/**
	 * Fields start as false, 0 and null until set.
	 */
	public RecentJourneyDestinationRecord()
	{

	}

	/**
	 * Copies another record through its getters; a null argument throws NullPointerException.
	 */
	public RecentJourneyDestinationRecord(RecentJourneyDestinationRecord rJourneyDestinationRecord)
	{
		itemValid = rJourneyDestinationRecord.isValid();
		itemDate = rJourneyDestinationRecord.getDate();
		itemText = (rJourneyDestinationRecord.getText() == null) ? null : new String(rJourneyDestinationRecord.getText());
	}

	
	public RecentJourneyDestinationRecord(boolean isValid, long date, String text)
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
	 * Replaces all three fields at once; the single-field setters below change one each.
	 */
	public void set(boolean isValid, long date, String text)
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
