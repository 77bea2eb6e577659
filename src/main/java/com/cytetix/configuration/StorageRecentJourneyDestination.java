/*
 * Saves recent journey destinations, each a date and a text, to a private SharedPreferences file
 * under index-numbered keys, and reads them back as a list. A save first clears and commits the
 * file, then stores "Count" as the input list size and each valid entry's keys, and commits once.
 * A load trusts "Count" but stops early at the first index whose date or text is absent. Only an
 * instance built with readOnly false can save.
 */
package com.cytetix.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to read/store recent Destination records in.
 */
public class StorageRecentJourneyDestination
{
	private static final String StorageRecentJourneyDestinationRecordsName = "recent_journey_destination_records_shared";

	// construction
	public StorageRecentJourneyDestination(Context context)
	{
		// The one-argument form never creates an editor, so it can only load.
		prepareClass(context, true);
	}

	public StorageRecentJourneyDestination(Context context, boolean readOnly)
	{
		prepareClass(context, readOnly);
	}

	// preferences
	public boolean commit()
	{
		if (!isDirty)
		{
			return true;
		}
		if (recordsEdit == null)
		{
			return false;
		}
		return recordsEdit.commit();
	}

	protected boolean isDirty;
	protected SharedPreferences records;
	protected SharedPreferences.Editor recordsEdit;

	// public methods
	public boolean saveRecords(final List<RecentJourneyDestinationRecord> newRecords)
	{
		if (recordsEdit == null)
		{
			return false;
		}
		// Committing the clear separately means a save of null or an empty list leaves an empty
		// file and returns true.
		recordsEdit.clear();
		recordsEdit.commit();

		if (newRecords == null || newRecords.isEmpty())
		{
			return true;
		}
		else
		{
			recordsEdit.putInt("Count", newRecords.size());
			for (int i = 0; i < newRecords.size(); i++)
			{
				RecentJourneyDestinationRecord record = newRecords.get(i);
				if (record.isValid())
				{
					// Entry i is written as "i_date" and "i_text", e.g. "0_date" for the first
					// entry of the input list.
					String recordName = String.format("%d_date", i);
					recordsEdit.putLong(recordName, record.getDate());
					recordName = String.format("%d_text", i);
					recordsEdit.putString(recordName, record.getText());
					isDirty = true;
				}
			}
			return commit();
		}
	}

	public List<RecentJourneyDestinationRecord> getRecords()
	{
		List<RecentJourneyDestinationRecord> retList = new ArrayList<RecentJourneyDestinationRecord>();
		int statedCount = records.getInt("Count", 0);
		String recordName;
		try
		{
			for (int i = 0; i < statedCount; i++)
			{
				RecentJourneyDestinationRecord vehicleRecord = new RecentJourneyDestinationRecord();
				recordName = String.format("%d_date", i);
				// An absent date comes back as the -1 default and an absent text as null; either
				// ends the loop, keeping the entries already read.
				vehicleRecord.setDate(records.getLong(recordName, -1));
				if (vehicleRecord.getDate() == -1)
				{
					break;
				}
				recordName = String.format("%d_text", i);
				vehicleRecord.setText(records.getString(recordName, null));
				if (vehicleRecord.getText() == null)
				{
					break;
				}
				vehicleRecord.setValidity(true);
				retList.add(vehicleRecord);
			}
		}
		catch (ClassCastException e)
		{
			// stop at the first record stored with a wrong type, keep what was read
		}
		return retList;
	} // getRecords

	// prepare for all
	private void prepareClass(Context context, boolean readOnly)
	{
		isDirty = false;
		records = null;
		recordsEdit = null;
		records = context.getSharedPreferences(StorageRecentJourneyDestinationRecordsName, Context.MODE_PRIVATE);
		if (!readOnly)
		{
			recordsEdit = records.edit();
		}
	}

} // class StorageRecentJourneyDestination
