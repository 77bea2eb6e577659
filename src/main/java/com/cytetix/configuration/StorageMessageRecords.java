package com.cytetix.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytetix.calamp.MessageRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to read/store From/Text records in.
 */
public class StorageMessageRecords
{
	private static final String StorageMessageRecordsName = "message_records_shared";

	// construction
	public StorageMessageRecords(Context context)
	{
		// The one-argument constructor opens read-only, so saveRecords returns false.
		prepareClass(context, true);
	}

	public StorageMessageRecords(Context context, boolean readOnly)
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
	public boolean saveRecords(final List<MessageRecord> newRecords)
	{
		if (recordsEdit == null)
		{
			return false;
		}
		// Clearing and committing first means the old set is removed even when the new list is
		// empty or the later commit fails.
		recordsEdit.clear();
		recordsEdit.commit();

		if (newRecords == null || newRecords.isEmpty())
		{
			return true;
		}
		else
		{
			// Count is the number of valid records kept; invalid records are skipped below and the
			// valid ones are stored at consecutive indices, so a reader meets no gap.
			int savedCount = 0;
			for (int i = 0; i < newRecords.size(); i++)
			{
				MessageRecord messageRecord = newRecords.get(i);
				if (messageRecord.isValid())
				{
					// Each record is stored under keys prefixed by its index among the valid
					// records, e.g. index 2 gives "2_id", "2_date", "2_from", "2_text", "2_unread".
					String recordName = String.format("%d_id", savedCount);
					recordsEdit.putLong(recordName, messageRecord.getId());
					recordName = String.format("%d_date", savedCount);
					recordsEdit.putLong(recordName, messageRecord.getDate());
					recordName = String.format("%d_from", savedCount);
					recordsEdit.putString(recordName, messageRecord.getFrom());
					recordName = String.format("%d_text", savedCount);
					recordsEdit.putString(recordName, messageRecord.getText());
					recordName = String.format("%d_unread", savedCount);
					recordsEdit.putBoolean(recordName, messageRecord.getUnread());
					savedCount++;
					isDirty = true;
				}
			}
			recordsEdit.putInt("Count", savedCount);
			// If no record was valid, isDirty stays false and commit() returns true without
			// writing, so no Count is kept.
			return commit();
		}
	}

	/**
	 * Reads records in index order and stops at the first one with a missing field, so a gap hides
	 * every later record.
	 */
	public List<MessageRecord> getRecords()
	{
		List<MessageRecord> retList = new ArrayList<MessageRecord>();
		int statedCount = records.getInt("Count", 0);
		String recordName;
		try
		{
			for (int i = 0; i < statedCount; i++)
			{
				MessageRecord messageRecord = new MessageRecord();
				recordName = String.format("%d_id", i);
				messageRecord.setId(records.getLong(recordName, -1));
				// A stored id or date of -1 cannot be told apart from a missing key and also ends
				// the read.
				if (messageRecord.getId() == -1)
				{
					break;
				}
				recordName = String.format("%d_date", i);
				messageRecord.setDate(records.getLong(recordName, -1));
				if (messageRecord.getDate() == -1)
				{
					break;
				}
				recordName = String.format("%d_from", i);
				messageRecord.setFrom(records.getString(recordName, null));
				if (messageRecord.getFrom() == null)
				{
					break;
				}
				recordName = String.format("%d_text", i);
				messageRecord.setText(records.getString(recordName, null));
				if (messageRecord.getText() == null)
				{
					break;
				}
				recordName = String.format("%d_unread", i);
				messageRecord.setUnread(records.getBoolean(recordName, false));
				messageRecord.setValidity(true);
				retList.add(messageRecord);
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
		records = context.getSharedPreferences(StorageMessageRecordsName, Context.MODE_PRIVATE);
		if (!readOnly)
		{
			recordsEdit = records.edit();
		}
	} // prepareClass

} // class StorageMessageRecords
