/*
 * Stores recent locations, each a date, latitude, longitude and text, in a private
 * SharedPreferences file and returns them as a list in saved order. saveRecords clears and commits
 * the file, writes "Count" plus four keys per valid record named by its list index, then commits.
 * getRecords reads indices below "Count" and stops at the first record missing its date or text.
 * Coordinates pass through float on the way in, so a load returns them at float precision.
 */
package com.cytetix.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to read/store recent location records in.
 */
public class StorageRecentLocations
{
	private static final String StorageRecentLocationRecordsName = "recent_location_records_shared";

	// construction
	public StorageRecentLocations(Context context)
	{
		// Read-only: no editor is made, so saves fail with false.
		prepareClass(context, true);
	}

	public StorageRecentLocations(Context context, boolean readOnly)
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
	public boolean saveRecords(final List<RecentLocationRecord> newRecords)
	{
		if (recordsEdit == null)
		{
			return false;
		}
		// The clear is committed straight away, so a null or empty list leaves the file empty and
		// still returns true.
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
				RecentLocationRecord locationRecord = newRecords.get(i);
				if (locationRecord.isValid())
				{
					String recordName = String.format("%d_date", i);
					recordsEdit.putLong(recordName, locationRecord.getDate());
					recordName = String.format("%d_lat", i);
					// Coordinates are narrowed to float because SharedPreferences has no double
					// type; e.g. the record at index 2 uses "2_lat" and "2_lon".
					recordsEdit.putFloat(recordName, (float) locationRecord.getLatitude());
					recordName = String.format("%d_lon", i);
					recordsEdit.putFloat(recordName, (float) locationRecord.getLongitude());
					recordName = String.format("%d_text", i);
					recordsEdit.putString(recordName, locationRecord.getText());
					isDirty = true;
				}
			}
			return commit();
		}
	}

	public List<RecentLocationRecord> getRecords()
	{
		List<RecentLocationRecord> retList = new ArrayList<RecentLocationRecord>();
		int statedCount = records.getInt("Count", 0);
		String recordName;
		try
		{
			for (int i = 0; i < statedCount; i++)
			{
				RecentLocationRecord locationRecord = new RecentLocationRecord();
				recordName = String.format("%d_date", i);
				locationRecord.setDate(records.getLong(recordName, -1));
				if (locationRecord.getDate() == -1)
				{
					break;
				}
				recordName = String.format("%d_lat", i);
				// A missing latitude or longitude reads as 0 and does not end the loop, unlike a
				// missing date or text.
				locationRecord.setLatitude(records.getFloat(recordName, 0));
				recordName = String.format("%d_lon", i);
				locationRecord.setLongitude(records.getFloat(recordName, 0));
				recordName = String.format("%d_text", i);
				locationRecord.setText(records.getString(recordName, null));
				if (locationRecord.getText() == null)
				{
					break;
				}
				locationRecord.setValidity(true);
				retList.add(locationRecord);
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
		records = context.getSharedPreferences(StorageRecentLocationRecordsName, Context.MODE_PRIVATE);
		if (!readOnly)
		{
			recordsEdit = records.edit();
		}
	} // prepareClass

} // class StorageRecentLocations
