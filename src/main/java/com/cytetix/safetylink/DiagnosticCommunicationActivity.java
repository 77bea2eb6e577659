package com.cytetix.safetylink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytetix.calamp.CalAMP_Constants;
import com.cytetix.calamp.CommunicationsState;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.common.Utils;
import com.cytetix.service.ConnectionStatus;
import com.cytetix.service.GlobalData;
import com.cytetix.service.SafetyLinkCommunicationsListener;
import com.cytetix.service.SafetyLinkService;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Diagnostic grid of connection status and communications counters. It binds to SafetyLinkService
 * between onStart and onStop, and receives snapshots through the listener callbacks.
 */
public class DiagnosticCommunicationActivity
				extends Activity
				implements SafetyLinkCommunicationsListener
	{
	// designed to map enum to its label, for the label row strings.
	private enum CommunicationsElementTypes
		{
		/**
		 * The Index values must stay consecutive from 0. getView finds each row by index/2, and
		 * any gap shows as an empty cell.
		 */
		DATA_CONNECTION(0, "Data Connection"), MOBILE_CONNECTED(1, "Mobile Connected"),
		WIFI_CONNECTED(2, "Wifi Connected"), STATUS(3, "State"), STATUS_REASON(4, "Reason"),
		SERVER_NAME(5, "Server Name"), SERVER_DNS(6, "Server DNS"), SERVER_PORT(7, "Server Port"),
		DEVICE_ID(8, "Device ID"), DEVICE_TYPE(9, "Device ID Type"), OUTAGE_DURATION(10, "Outage Duration"),
		TX_TOTAL(11, "Tx Total"), TX_RETRY(12, "Tx Retries"), TX_PENDING(13, "Tx Pending"), TX_STATE(14, "Tx Mode"),
		TX_SEQUENCE(15, "Tx Sequence (Next)"), RX_TOTAL(16, "Rx Total"), RX_NACK_COUNT(17, "Rx Nak Count"),
		RX_NACK_REASON(18, "Nak Reason"), RX_TIME(19, "Rx Time"), RX_ACK_LATENCY(20, "Rx Ack Latency"),
		/**
		 * UNKNOWN is the getEnum fallback. Its index 99 keeps it out of the 0-based row sequence.
		 */
		UNKNOWN(99, "Unknown");

		private int Index;
		private String Label;


		CommunicationsElementTypes(int value, String label)
			{
			Index = value;
			Label = label;
			}


		/**
		 * This is a linear scan, and any unmatched index yields UNKNOWN.
		 */
		public static CommunicationsElementTypes getEnum(int value)
			{
			for (CommunicationsElementTypes cetEnum : CommunicationsElementTypes.values())
				{
				if (cetEnum.Index == value)
					{
					return (cetEnum);
					}
				}
			return (UNKNOWN);
			}
		}

	// Map the value of the active items
	private class CommunicationsElementAdapter
					extends BaseAdapter
		{
		private Context					context;
		private ConnectionStatus		rightStatus = new ConnectionStatus();
		private CommunicationsState		rightState	= new CommunicationsState();
		/**
		 * The count excludes UNKNOWN, assuming it is the last enum constant. With 22 constants
		 * there are 21 rows.
		 */
		private final int 				actualEnumSize	= CommunicationsElementTypes.values().length-1;
		private Integer[]				itemIds;
		private float					line2TextSize;
		private int						line2Color;


		public CommunicationsElementAdapter(Context c)
			{
			context = c;

			// Even positions hold the label, odd positions hold the data.
			itemIds = new Integer[(actualEnumSize*2)];
			for (int i=0; i<(actualEnumSize*2); i++)
				{
				itemIds[i] = new Integer(i + 1);
				}
	
			Resources resources = getResources();
			try
				{
				line2TextSize = UtilitiesScreen.convertSizeToSP(c, resources.getDimension(R.dimen.textSizeLine2TextGrid2));
				}
			catch (Resources.NotFoundException ex)
				{
				// resource not found so compute size.
				line2TextSize = UtilitiesScreen.convertSizeToSP(c, 8.5);
				}
	
			try
				{
				TypedValue textColor = new TypedValue();
	
				Resources.Theme theme = getTheme();
				theme.resolveAttribute(R.attr.SL_BodyFieldLabelTextColor, textColor, true);
	
				// A theme attribute that does not resolve to a color resource throws
				// NotFoundException, and white is used instead.
				line2Color = getResources().getColor(textColor.resourceId);
				}
			catch (Resources.NotFoundException ex)
				{
				line2Color = Color.parseColor("#FFFFFF");
				}
			}


		public void updateRightStatus(ConnectionStatus status)
			{
			// Copies into the adapter's own objects, so later changes by the service to the passed
			// object are not seen until the next update.
			rightStatus.CopyFrom(status);
			}


		public void updateRightState(CommunicationsState state)
			{
			state.copyTo(rightState);
			}


		@Override
		public int getCount()
			{
			return (itemIds.length);
			}


		@Override
		public Object getItem(int index)
			{
			return (itemIds[index]);
			}


		@Override
		public long getItemId(int index)
			{
			return (0);
			}


		@Override
		public View getView(int index, View convertView, ViewGroup parent)
			{
			// Cell n belongs to element n/2. For example, cells 6 and 7 are both STATUS.
			CommunicationsElementTypes cetEnum = CommunicationsElementTypes.getEnum(index/2);

			if (cetEnum == CommunicationsElementTypes.UNKNOWN)
				{
				return (new LinearLayout(context));
				}
	
			TextView lineText = new TextView(context);
			// An even cell shows the element label and an odd cell shows its value.
			if ((index&1) == 0)
				lineText.setText(cetEnum.Label);
			else
				lineText.setText(getObjectText(index, cetEnum));
			lineText.setId(2);
			lineText.setTextSize(line2TextSize);
			lineText.setTypeface(null, Typeface.NORMAL);
			lineText.setTextColor(line2Color);

			LinearLayout vertLayout = new LinearLayout(context);
			vertLayout.setOrientation(LinearLayout.VERTICAL);
			vertLayout.addView(lineText);

			return (vertLayout);
			}


		private String getObjectText(int index, CommunicationsElementTypes cetEnum)
			{
			String		state		;
	
	
			if (cetEnum == CommunicationsElementTypes.DATA_CONNECTION	||
				cetEnum == CommunicationsElementTypes.MOBILE_CONNECTED	||
				cetEnum == CommunicationsElementTypes.WIFI_CONNECTED)
				{
				// The three connection rows read rightStatus and every other row reads rightState.
				if (rightStatus == null)
					{
					return ("");
					}
				}
			else if (rightState == null)
				return ("");
	
			switch (cetEnum)
				{
				case DATA_CONNECTION:
					// State is correct for any communicator type.
					state = rightStatus.haveDataConnection ?
								"Yes" : "No";
					break;

				case MOBILE_CONNECTED:
					// State is correct for any communicator type.
					state = rightStatus.mobileIsConnected ?
								"Yes" : "No";
					break;

				case WIFI_CONNECTED:
					// State is correct for any communicator type.
					state = rightStatus.wifiIsConnected ?
								"Yes" : "No";
					break;

				case STATUS:
					// State is correct for any communicator type.
					state = rightState.status.get().label;
					break;

				case STATUS_REASON:
					// State is correct for any communicator type.
					state = rightState.statusReason.get();
					break;

				case SERVER_NAME:
					// State is correct for any communicator type.
					state = rightState.serverHostName.get();
					break;

				case SERVER_DNS:
					// State is correct for any communicator type.
					state = rightState.serverHost.get();
					break;

				case SERVER_PORT:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.serverPort.get());
					break;

				case DEVICE_ID:
					// State is correct for any communicator type.
					state = rightState.deviceId.get();
					break;

				case DEVICE_TYPE:
					// State is correct for any communicator type.
					state = rightState.deviceIdType.get().name();
					break;

				case OUTAGE_DURATION:
					// State is correct for any communicator type.
					long duration = (rightState.outageStart.get() != 0) ?
										(SystemClock.elapsedRealtime() -
										 rightState.outageStart.get()) / 1000 : 0;
					state = String.valueOf(duration) +" s";
					break;

				case TX_TOTAL:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.txTotal.get());
					break;

				case TX_RETRY:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.txRetry.get());
					break;

				case TX_PENDING:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.txPending.get());
					break;

				case TX_STATE:
					// State is correct for any communicator type.
					state = (rightState.txState.get()) ? "Retry" : "Normal";
					break;

				case TX_SEQUENCE:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.txSequence.get());
					break;

				case RX_TOTAL:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.rxTotal.get());
					break;

				case RX_NACK_COUNT:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.rxNACKCount.get());
					break;

				case RX_NACK_REASON:
					// State is correct for any communicator type.
					state = rightState.rxNACKReason.get().label;
					break;

				case RX_TIME:
					// State is correct for any communicator type.
					SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					state = timeFormatter.format(new Date(rightState.rxTime.get()) );
					break;

				case RX_ACK_LATENCY:
					// State is correct for any communicator type.
					state = String.valueOf(rightState.rxACKLatency.get()) +" ms";
					break;

				default:
					state = "";
					break;
				}
	
			return (state);
			}
		}

	/**
	 * The connection is recreated on every onStart and cleared in onStop, so the two calls must
	 * stay paired.
	 */
	private ServiceConnection		safetylinkConnection;
	private SafetyLinkService		safetylinkService;
	private CommunicationsElementAdapter	communicationsElement;

	// List of Communications Elements
	private GridView				gridViewCommunications;


	@Override
	protected void attachBaseContext(Context newBase)
		{
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		}


	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		UtilitiesScreen.setTheme(this);
		setContentView(R.layout.activity_communication);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
		getActionBar().setTitle(R.string.title_activity_communication);

		// Communications Elements
		gridViewCommunications		= (GridView)findViewById(R.id.gridViewCommunications);

		// create an initially blank list for the elements.
		communicationsElement		= new CommunicationsElementAdapter(this);

		gridViewCommunications.setAdapter(communicationsElement);
		}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.communication_activity, menu);

		return (true);
		}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		int id = item.getItemId();
		switch (id)
			{
			default:
				return (super.onOptionsItemSelected(item));

			case android.R.id.home:
				// respond to the action bar's Up/Home button
				setResult(RESULT_CANCELED);
				finish();
				return (true);

			case R.id.menu_finished:
				setResult(RESULT_CANCELED);
				finish();
				return (true);
			}
		}


	@Override
	protected void onStart()
		{
		super.onStart();

		// Bind to service
		safetylinkConnection = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
				{
				// We've bound to the service, cast the IBinder and get the service instance
				SafetyLinkService.SafetyLinkBinder binder	= (SafetyLinkService.SafetyLinkBinder)service;
				safetylinkService	= binder.getService();

				// Register to get notified of the following events...
				safetylinkService.addSafetyLinkCommunicationsListener(DiagnosticCommunicationActivity.this);
				}


			@Override
			public void onServiceDisconnected(ComponentName arg0)
				{
				safetylinkService = null;
				}
			};
		// Establish a connection with the service.  We use an explicit
		// class name because we want this service (not some random service) to start.
		Intent serviceIntent = new Intent(this, SafetyLinkService.class);
		bindService(serviceIntent, safetylinkConnection, BIND_AUTO_CREATE);
		}


	@Override
	protected void onResume()
		{
		super.onResume();

		// A pending state change closes this screen before any refresh is requested.
		if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL)
			{
			setResult(RESULT_CANCELED);
			finish();
			return;
			}
		
		// Refresh our data...
		Intent serviceIntent = new Intent(this, SafetyLinkService.class);

		// Asks the service to publish full status. The results arrive through the listener
		// callbacks.
		serviceIntent.putExtra("RequestType", SafetyLinkService.ServiceRequestType.GET_ALL_CONNECTION_STATUS);
		Utils.startService(this, serviceIntent);
		}


	@Override
	protected void onStop()
		{
		super.onStop();

		// The null check guards against unbinding twice. unbindService throws for a connection
		// that is not bound.
		if (safetylinkConnection != null)
			{
			// onStart registers again when the screen comes back.
			if (safetylinkService != null)
				safetylinkService.removeSafetyLinkCommunicationsListener(this);
			unbindService(safetylinkConnection);
			safetylinkConnection = null;
			safetylinkService	= null;
			}
		}


	@Override
	public void onCommunicationsConnectionStatusChange(final ConnectionStatus connectionStatus)
		{
		// Service callbacks may arrive off the UI thread, but the adapter and grid must only
		// change on it.
		this.runOnUiThread(new Runnable()
			{
			public void run()
				{
				// refresh the rightStatus...
				communicationsElement.updateRightStatus(connectionStatus);

				// Notify that we have changed data...
				((CommunicationsElementAdapter)gridViewCommunications.getAdapter()).notifyDataSetChanged();
				}
			});
		}


	@Override
	public void onCommunicationsSignalService(CalAMP_Constants.ALONE_MESSAGE_TYPE messageType, Object messageData)
		{
		// not interested in this message
		}


	@Override
	public void onCommunicationsStatusChange(CommunicationsState.Status status, String statusReason)
		{
		// not interested in this state change
		}


	@Override
	public void onCommunicationsStateChange(final CommunicationsState newState)
		{
		this.runOnUiThread(new Runnable()
			{
			public void run()
				{
				// refresh the rightState...
				communicationsElement.updateRightState(newState);

				// Notify that we have changed data...
				((CommunicationsElementAdapter)gridViewCommunications.getAdapter()).notifyDataSetChanged();
				}
			});
		}


	@Override
	public void onCommunicationsTransmitResult(boolean wasTransmitted, int transmitId, String statusReason)
		{
		// not interested in this state change
		}
	}
