/*
 * Holds one recent billing entry: a validity flag, a long date value and optional text. Text is
 * copied into a new String instance in every constructor, setter and getter, and null stays null.
 */
package com.cytetix.configuration;

public class RecentBillingInformationRecord
{
	private boolean itemValid;
	private long itemDate;
	private String itemText;

	/**
	 * Fields start as false, 0 and null until set.
	 */
	public RecentBillingInformationRecord()
	{

	}

	/**
	 * Copies another record through its getters; a null argument throws NullPointerException.
	 */
	public RecentBillingInformationRecord(RecentBillingInformationRecord rblr)
	{
		itemValid = rblr.isValid();
		itemDate = rblr.getDate();
		itemText = (rblr.getText() == null) ? null : new String(rblr.getText());
	}

	
	public RecentBillingInformationRecord(boolean isValid, long date, String text)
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
