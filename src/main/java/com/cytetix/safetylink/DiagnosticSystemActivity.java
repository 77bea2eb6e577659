/*
 * Shows a grid of device and display properties, with a label cell and a value cell for each entry
 * of SystemElementTypes except UNKNOWN. onCreate sets the theme and layout, then attaches a
 * SystemElementAdapter. The adapter reads each value at the moment its cell is built, from
 * UtilitiesScreen, Build and Utilities. onResume closes the screen with RESULT_CANCELED when
 * GlobalData reports a pending state change; otherwise it asks the grid to rebuild its cells. The
 * up arrow returns RESULT_CANCELED and the finished menu item returns RESULT_OK.
 */
package com.cytetix.safetylink;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.cytetix.common.Utilities;
import com.cytetix.common.UtilitiesScreen;
import com.cytetix.service.GlobalData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiagnosticSystemActivity extends Activity {

    private GridView gridViewSystem;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the themed
        // attributes. The adapter also resolves a theme attribute later, which depends on this.
        UtilitiesScreen.setTheme(this);
        setContentView(R.layout.activity_system);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(UtilitiesScreen.getThemeLogo(this));
        getActionBar().setTitle(R.string.title_activity_system);
        gridViewSystem = (GridView) findViewById(R.id.gridViewSystem);
        // onResume casts the grid's adapter back to SystemElementAdapter, so the adapter set here
        // must stay of that type.
        gridViewSystem.setAdapter(new SystemElementAdapter(this));
    }



    /** ===========================================================================================
        An enum representing the system/device properties shown in the grid, each with its
        position index and display label.
        =========================================================================================== */
    private enum SystemElementTypes {
        /**
         * Indexes must run from 0 upward with no gaps, because getView finds an entry by position
         * / 2. For example, position 7 gives index 3, which is the value cell of SCREEN_DIMENSION.
         */
        SCREEN_DENSITY(0, "Screen Density"),
        SCREEN_SIZE(1, "Screen Size"),
        SCREEN_SMALLEST_WIDTH(2, "Screen Smallest Width"),
        SCREEN_DIMENSION(3, "Screen Dimension (WxH)"),
        DENSITY_SCALAR(4, "Density scalar"),
        ANDROID_VERSION(5, "Android Version"),
        API_LEVEL(6, "API Level"),
        MANUFACTURER(7, "Manufacturer"),
        MODEL(8, "Model"),
        OS(9, "Operating System"),

        /**
         * UNKNOWN must remain the only sentinel. The adapter subtracts exactly one from
         * values().length to leave it out of the grid.
         */
        UNKNOWN(99, "Unknown");


        /** =======================================================================================
            Method: getEnum
            Description: Returns a SystemElementTypes enum item for the passed in index.
            Parameters:
               int - the system element index
            Returns:
               SystemElementTypes - the system element type object for the passed in index
               (UNKNOWN if passed in index does not exist).
           ======================================================================================= */
        public static SystemElementTypes getEnum(int Index) {

            // Linear scan over all constants, returning the first whose Index matches.
            for (SystemElementTypes iterator : SystemElementTypes.values()) {
                if (iterator.Index == Index) return iterator;
            }

            // Reached for any index that no constant carries. For example, 10 returns UNKNOWN, and
            // getView turns that into an empty cell.
            return UNKNOWN;
        }

        /**
         * Index places the entry in the grid. Label is the text of its even (label) cell.
         */
        private int Index;

        private String Label;

        // Constructor - Converts from codes to Enum Values
        SystemElementTypes(int pIndex, String pLabel) {

            Index = pIndex;
            Label = pLabel;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.system_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The two exits give different results: the up arrow counts as a cancel, and the finished
        // item counts as success.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_finished:
                setResult(Activity.RESULT_OK);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A requested state change other than NULL closes the screen at once. The return skips the
        // grid refresh for an activity that is finishing.
        if (GlobalData.GetStateChangeRequested() != CalAMP_Constants.ALONE_ACTION_TYPE.NULL) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // notifyDataSetChanged makes the grid call getView again, so every value is read again on
        // each resume.
        BaseAdapter mBaseAdapter = (SystemElementAdapter)gridViewSystem.getAdapter();
        mBaseAdapter.notifyDataSetChanged();
    }


    /**
     * Maps a grid position to a property: position / 2 picks the enum entry and position % 2 picks
     * label or value. Text size and colour are resolved once in the constructor and applied to
     * every cell.
     */
    private class SystemElementAdapter extends BaseAdapter {
        private Context context;
        private Integer[] itemIds;

        /**
         * This excludes UNKNOWN. With eleven constants it gives 10 properties, so there are 20
         * cells.
         */
        private final int actualEnumSize = SystemElementTypes.values().length - 1;
        private float line2TextSize;
        private int line2Color;

        public SystemElementAdapter(Context context) {
            this.context = context;
            // Holds the numbers 1 to 20 and is used only by getItem.
            itemIds = new Integer[actualEnumSize * 2];

            for (int i = 0; i < actualEnumSize * 2; i++) {
                itemIds[i] = new Integer(i + 1);
            }

            final Resources resources = getResources();

            try {
                // getDimension returns pixels for the current display, and that value is passed to
                // the converter. If the resource is missing, the fixed 8.5 goes through the same
                // converter.
                line2TextSize = UtilitiesScreen.convertSizeToSP(context, resources.getDimension(R.dimen.textSizeLine2TextGrid2));
            } catch (Resources.NotFoundException e) {
                line2TextSize = UtilitiesScreen.convertSizeToSP(context, 8.5);
            }

            try {
                TypedValue typedValue = new TypedValue();
                // The attribute's resourceId is read as a colour. If the attribute does not
                // resolve, resourceId stays 0, getColor throws NotFoundException, and white is
                // used.
                getTheme().resolveAttribute(R.attr.SL_BodyFieldLabelTextColor, typedValue, true);
                line2Color = getResources().getColor(typedValue.resourceId);
            } catch (Resources.NotFoundException e) {
                line2Color = Color.parseColor("#FFFFFF");
            }
        }

        @Override
        public int getCount() {
            return actualEnumSize * 2;
        }

        @Override
        public Object getItem(int position) {
            return itemIds[position];
        }

        @Override
        public long getItemId(int position) {
            // Every item shares id 0, so no code can rely on ids to tell cells apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Example: position 13 gives 6, which is API_LEVEL. Position 13 is odd, so the cell
            // shows SDK_INT.
            SystemElementTypes structureType = SystemElementTypes.getEnum(position / 2);

            // With getCount at 20, position / 2 never passes 9. This branch is reached only if the
            // count and the enum fall out of step.
            if (structureType == SystemElementTypes.UNKNOWN) {
                View dummy = new LinearLayout(context);
                return dummy;
            }
            // convertView is ignored, so each call builds new views. Scrolling therefore reads the
            // values again.
            TextView textView = new TextView(context);

            // even rows are field name; odd value
            if (position % 2 == 0) {
                textView.setText(structureType.Label);
            } else {
                textView.setText(getObjectText(position, structureType));
            }
            // Every text view gets the same fixed id, 2.
            textView.setId(2);
            textView.setTextSize(line2TextSize);
            textView.setTypeface(null, Typeface.NORMAL); // .BOLD  .ITALIC
            textView.setTextColor(line2Color);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(textView);
            return layout;
        }

        /**
         * Reads the live value for the entry when called. The default branch, reached only by
         * UNKNOWN, yields an empty string.
         */
        private String getObjectText(int position, SystemElementTypes structureType) {
            String objectText;

            switch (structureType) {

                case SCREEN_DENSITY:
                    objectText = this.convertScreenDensity(UtilitiesScreen.getScreenDensity(context));
                    break;

                case SCREEN_SIZE:
                    objectText = this.convertScreenSize(UtilitiesScreen.getScreenSize(context));
                    break;

                case SCREEN_SMALLEST_WIDTH:
                    objectText =  String.valueOf(UtilitiesScreen.getSmallestWidth(context)) + " Dp";
                    break;

                case SCREEN_DIMENSION:
                    Point point = UtilitiesScreen.getScreenDimensions(context);
                    // Width comes first, then height, for example "1080 px x 1920 px".
                    objectText = String.format("%d px x %d px", point.x, point.y);
                    break;

                case DENSITY_SCALAR:
                    // Rounded to two decimals, so 1.5 shows as "1.50".
                    objectText = String.format("%.2f", UtilitiesScreen.getScreenDensityScalar(context));
                    break;

                case ANDROID_VERSION:
                    objectText = Build.VERSION.RELEASE;
                    break;

                case API_LEVEL:
                    objectText = String.valueOf(Build.VERSION.SDK_INT);
                    break;

                case MANUFACTURER:
                    objectText = Build.MANUFACTURER;
                    break;

                case MODEL:
                    objectText = Build.MODEL;
                    break;

                case OS:
                    objectText = Utilities.GetOSName();
                    break;

                default:
                    objectText = "";
            }
            return (objectText);
        }

        /**
         * Turns a dpi value into a bucket name followed by the number. A value that matches no
         * case, such as 420, becomes "Other (420)".
         */
        private String convertScreenDensity(int realDensity) {
            String densityRangeTitle;

            switch (realDensity) {
                case (DisplayMetrics.DENSITY_XXXHIGH):
                    densityRangeTitle = "XXXHIGH (640)";
                    break;
                case (DisplayMetrics.DENSITY_TV):
                    densityRangeTitle = "TV (213)";
                    break;
                case (DisplayMetrics.DENSITY_XXHIGH):
                    densityRangeTitle = "XXHigh (480)";
                    break;
                case (DisplayMetrics.DENSITY_XHIGH):
                    densityRangeTitle = "XHigh (320)";
                    break;
                case (DisplayMetrics.DENSITY_HIGH):
                    densityRangeTitle = "High (240)";
                    break;
                case (DisplayMetrics.DENSITY_MEDIUM):
                    densityRangeTitle = "Medium (160)";
                    break;
                case (DisplayMetrics.DENSITY_LOW):
                    densityRangeTitle = "Low (120)";
                    break;
                default:
                    densityRangeTitle = "Other (" + String.valueOf(realDensity) +")";
            }
            return (densityRangeTitle);
        }

        private String convertScreenSize(int realSize) {
            String screenSizeTitle;

            // The literal 4 is the value Configuration uses for SCREENLAYOUT_SIZE_XLARGE. Any
            // other value, such as 0, falls to "Other (0)".
            switch (realSize) {
                case (Configuration.SCREENLAYOUT_SIZE_LARGE):
                    screenSizeTitle = "Large (3)";
                    break;
                case (Configuration.SCREENLAYOUT_SIZE_NORMAL):
                    screenSizeTitle = "Normal (2)";
                    break;
                case (Configuration.SCREENLAYOUT_SIZE_SMALL):
                    screenSizeTitle = "Small (1)";
                    break;
                case (4):
                    screenSizeTitle = "Xtra Large (4)";
                    break;
                default:
                    screenSizeTitle = "Other (" + String.valueOf(realSize) +")";
            }
            return (screenSizeTitle);
        }
    }
}
