/*
 * Persists recent vehicle IDs, each a date and a text, in a private SharedPreferences file and
 * reads them back in order. A save replaces the whole file: it clears and commits, then writes
 * "Count" and the keys of each valid record under its list index before a final commit. A load
 * rebuilds records for indices below "Count" until a date or text key is missing. Saving needs an
 * instance opened with readOnly false.
 */
package com.cytetix.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to read/store recent vehicle ID records in.
 */
public class StorageRecentVehicleIDs
{
	private static final String StorageRecentVehicleIDsName = "recent_vehicle_id_records_shared";

	// construction
	public StorageRecentVehicleIDs(Context context)
	{
		prepareClass(context, true);
	}

	public StorageRecentVehicleIDs(Context context, boolean readOnly)
	{
		prepareClass(context, readOnly);
	}

	// preferences
	public boolean commit()
	{
		// True without writing when no valid record was put; otherwise the synchronous
		// Editor.commit result.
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
	public boolean saveRecords(final List<RecentVehicleIDRecord> newRecords)
	{
		if (recordsEdit == null)
		{
			return false;
		}
		// This commit bypasses the class's commit and its dirty check, so the wipe happens even if
		// nothing new is saved.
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
				RecentVehicleIDRecord vehicleRecord = newRecords.get(i);
				if (vehicleRecord.isValid())
				{
					// Record i is written as "i_date" and "i_text", e.g. "1_text" for the second
					// list entry.
					String recordName = String.format("%d_date", i);
					recordsEdit.putLong(recordName, vehicleRecord.getDate());
					recordName = String.format("%d_text", i);
					recordsEdit.putString(recordName, vehicleRecord.getText());
					isDirty = true;
				}
			}
			return commit();
		}
	}

	public List<RecentVehicleIDRecord> getRecords()
	{
		List<RecentVehicleIDRecord> retList = new ArrayList<RecentVehicleIDRecord>();
		int statedCount = records.getInt("Count", 0);
		String recordName;
		try
		{
			for (int i = 0; i < statedCount; i++)
			{
				RecentVehicleIDRecord vehicleRecord = new RecentVehicleIDRecord();
				recordName = String.format("%d_date", i);
				// -1 and null are the missing-key markers for date and text; hitting either stops
				// the read.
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
		records = context.getSharedPreferences(StorageRecentVehicleIDsName, Context.MODE_PRIVATE);
		if (!readOnly)
		{
			recordsEdit = records.edit();
		}
	} // prepareClass

} // class StorageRecentVehicleIDs
