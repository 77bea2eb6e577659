package com.cytetix.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetix.configuration.ThemeOptions;
import com.cytetix.safetylink.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Static helpers for unit conversion, screen queries, theme selection and font styling. All read
 * from the given Context's resources, so results follow its current configuration.
 */
public class UtilitiesScreen {

	/**
	 * The cast truncates toward zero, so 1.5dp at density 1.5 gives 2.25px and returns 2. Small
	 * values can become 0.
	 */
	public static int convertDIPToPixels(Context context, int dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
		return px;
	}

	/**
	 * Same truncation as the int overload. 0.3dp at density 2.0 is 0.6px and returns 0.
	 */
	public static int convertDIPToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
		return px;
	}

	/**
	 * Returns the number of display-independent pixels corresponding to
	 * {@code pixels} pixels.
	 * 
	 * @param context
	 *            a context that can provide the display density
	 * @param pixels
	 *            the number of pixels to convert
	 */

	public static float convertPixelsToDIP(Context context, int pixels) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Divides by densityDpi/160, so 300px at 480dpi gives 300/3 = 100dp. The 160f keeps the
		// division in float.
		float pixelWidthDP = pixels / (metrics.densityDpi / 160f);
		return pixelWidthDP;
	}

	/**
	 * Converts a pixel measurement to density-independent pixels.
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * @param size
	 *            the size in pixels
	 * @return the size in density-independent pixels
	 * 
	 * @see DisplayMetrics#densityDpi
	 * @see DisplayMetrics#DENSITY_DEFAULT
	 */
	public static float convertSizeToDIP(Context context, int size) {
		final float density = context.getResources().getDisplayMetrics().densityDpi;
		// Same result as convertPixelsToDIP, using DENSITY_DEFAULT (160) as the baseline. 90px at
		// 240dpi gives 90/1.5 = 60dp.
		return size / (density / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Converts a pixel measurement to scale-independent pixels.
	 * 
	 * @param context
	 *            the context from which to extract the scaled density
	 * @param size
	 *            the size in pixels
	 * @return the size in scaled-independent pixels
	 * 
	 * @see DisplayMetrics#scaledDensity
	 */
	public static float convertSizeToSP(Context context, int size) {
		final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font scale, so the result changes when that setting
		// changes. 42px at scaledDensity 3.0 gives 14sp.
		return size / scaledDensity;
	}

	/**
	 * Converts a pixel measurement to scale-independent pixels.
	 * 
	 * @param context
	 *            the context from which to extract the scaled density
	 * @param size
	 *            the size in pixels
	 * @return the size in scaled-independent pixels
	 * 
	 * @see DisplayMetrics#scaledDensity
	 */
	public static float convertSizeToSP(Context context, float size) {
		final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return size / scaledDensity;
	}

	/**
	 * Converts a pixel measurement to scale-independent pixels.
	 * 
	 * @param context
	 *            the context from which to extract the scaled density
	 * @param size
	 *            the size in pixels
	 * @return the size in scaled-independent pixels
	 * 
	 * @see DisplayMetrics#scaledDensity
	 */
	public static float convertSizeToSP(Context context, double size) {
		final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// Divides in double and only then narrows to float, so precision is lost once, at the end.
		return (float) ((size / scaledDensity));
	}

	/**
	 * Converts a value in Scalable Pixels (SP) to Pixels (PX)
	 * 
	 * @param context
	 * @param spValue
	 *            the size in scaled-independent pixels
	 * @return the size in PX (float)
	 */
	public static float convertSPToPixels(Context context, int spValue) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The result is not rounded, unlike convertDIPToPixels. 14sp at scaledDensity 3.0 gives
		// 42.0px.
		float pixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, spValue, metrics);
		return pixels;
	}

	/**
	 * Converts a value in Scalable Pixels (SP) to Pixels (PX)
	 * 
	 * @param context
	 * @param spValue
	 *            the size in scaled-independent pixels
	 * @return the size in PX (float)
	 */
	public static float convertSPToPixels(Context context, float spValue) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float pixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, spValue, metrics);
		return pixels;
	}

	/**
	 * Checks if the current orientation is Landscape orientation
	 * 
	 * @param context
	 * @return true if it is Landscape
	 */
	public static boolean isInLandscapeOrientation(Context context) {

		int orientation = context.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_LANDSCAPE);

	}

	/**
	 * Checks if the screen is Small.
	 * 
	 * @param context
	 * @return true if small screen
	 */
	public static boolean hasSmallScreen(Context context) {

		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;

	}

	/**
	 * Checks if the screen is Normal.
	 * 
	 * @param context
	 * @return true if Normal screen
	 */
	public static boolean hasNormalScreen(Context context) {

		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL;

	}

	/**
	 * Checks if the screen is Large.
	 * 
	 * @param context
	 * @return true if large screen
	 */
	public static boolean hasLargeScreen(Context context) {

		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;

	}

	/**
	 * Checks if the screen is XLarge.
	 * 
	 * @param context
	 * @return true if xlarge screen
	 */
	public static boolean hasXLargeScreen(Context context) {

		return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

	}

	/**
	 * Return the device screen density
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * @return the device density in dpi (dots per inch)
	 * 
	 * @see DisplayMetrics#densityDpi
	 */
	public static int getScreenDensity(Context context) {

		return context.getResources().getDisplayMetrics().densityDpi;

	}

	/**
	 * returns the density multiplication scalar for the current device
	 * implementation. (<b>densityDpi / DisplayMetrics.DENSITY_DEFAULT</b>)
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * @return the current device's density multiplication scalar
	 */
	public static float getScreenDensityScalar(Context context) {

		// Returns the density field directly rather than computing densityDpi/160. At 320dpi this
		// is 2.0.
		return context.getResources().getDisplayMetrics().density;

	}

	/**
	 * The absolute width and height of the available display size in pixels
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * 
	 * @return Point - Contains screen width and height measures in pixels
	 **/
	public static Point getScreenDimensions(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixel size of the current display metrics. Width and height swap when the orientation
		// changes.
		return new Point(metrics.widthPixels, metrics.heightPixels);

	}

	/**
	 * The absolute width and height of the available display size in density
	 * independent pixels.
	 * 
	 * @param context
	 *            the context from which to extract the configuration
	 * 
	 * @return (x,y) = (screenWidthDP, screenHeightDP)
	 */
	public static Point getScreenDimensionsInDIP(Context context) {

		Configuration conf = context.getResources().getConfiguration();

		Point result = new Point(conf.screenWidthDp, conf.screenHeightDp);

		return result;
	}

	/**
	 * Density device's density in dots per inch along the x and y dimension.
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * 
	 * @return PointF X = x-axis screen density ,Y = y-axis screen density (dpi)
	 */
	public static PointF getScreenDensities(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		PointF p = new PointF(metrics.xdpi, metrics.ydpi);

		return p;
	}

	/**
	 * retrieve the current's screen size
	 * {@link Configuration#screenLayout}
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * @return the current screen size (i.e. {@link Configuration}'s
	 *         screenLayout &'ed with {@link Configuration#SCREENLAYOUT_SIZE_MASK}
	 */
	public static int getScreenSize(Context context) {

		// Masks off the other screenLayout bits so the result compares against the
		// SCREENLAYOUT_SIZE_* constants used by the has*Screen methods.
		return context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

	}

	/**
	 * retrieve the smallest's screen width across all device's possible
	 * orientations
	 * 
	 * @param context
	 *            the context from which to extract the screen density
	 * @return screen width in dp (density independent pixels)
	 * 
	 */
	public static int getSmallestWidth(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/**
	 * returns the current theme's {@link ThemeOptions.THEME_TYPE}
	 * 
	 * @param context
	 *            the context from which to read the theme options
	 * @return ThemeOptions.THEME_TYPE
	 */
	public static ThemeOptions.THEME_TYPE getTheme(Context context) {

		// A new ThemeOptions is built on every call, so the result follows whatever it reads at
		// that moment.
		ThemeOptions themeOptions = new ThemeOptions(context);

		return themeOptions.getThemeType();

	}

	/**
	 * return the current theme's company logo
	 * @param act 	Activity context
	 * @return company logo as android Resource
	 */
	public static int getCompanyLogo(Activity act){

		int resource;

		ThemeOptions.THEME_TYPE theme = new ThemeOptions(act).getThemeType();

		// Theme types not listed here fall to default and get the aware360 logo.
		switch (theme) {
		case InterconIAmOK:
			resource =  R.drawable.intercon_company_logo;
			break;
		case TelelinkWorkAlone:
		case TelelinkJourney:
			resource = R.drawable.telelink_company_logo;
			break;
		case Aware360Default:
		case Aware360Commercial:
		default:
			resource =  R.drawable.aware360_company_logo;
			break;
		}

		return resource;

	}


	/**
	 * returns the theme's logo resource for the current theme
	 * @param act	Activity that is requesting the Resource 
	 * @return resource id of the current theme's logo
	 */
	public static int getThemeLogo(Activity act){
		int resid;

		ThemeOptions.THEME_TYPE theme = new ThemeOptions(act).getThemeType();

		// Unlike getCompanyLogo, Aware360Commercial has its own logo here. Unlisted themes get the
		// default logo.
		switch (theme) {
		case InterconIAmOK:
			resid=  R.drawable.intercon_logo;
			break;
		case TelelinkWorkAlone:
		case TelelinkJourney:
			resid = R.drawable.telelink_logo;
			break;
		case Aware360Commercial:
			resid = R.drawable.aware360_logo_commercial;
			break;
		case Aware360Default:
		default:
			resid = R.drawable.aware360_logo_default;
			break;
		}

		return resid;
	}

	/**
	 * returns the theme's style resource for the current theme
	 * @param act	Activity that is requesting the Resource 
	 * @return resource id of the current theme
	 */
	public static int getThemeStyle(Activity act){

		int resid;

		ThemeOptions.THEME_TYPE theme = new ThemeOptions(act).getThemeType();

		// The dark/light choice comes from the user preference, and the brand comes from
		// ThemeOptions. Each brand needs both a plain style and a _Light style.
		if (isThemeDark(act)) {

			switch (theme) {
			case InterconIAmOK:
				resid=  R.style.InterconIAmOK;
				break;
			case TelelinkWorkAlone:
				resid = R.style.TelelinkWorkAlone;
				break;
			case TelelinkJourney:
				resid = R.style.TelelinkJourney;
				break;
			case Aware360Commercial:
				resid = R.style.Aware360Commercial;
				break;
			case Aware360Default:
			default:
				resid = R.style.Aware360Default;
				break;
			}

		} else {

			switch (theme) {
			case InterconIAmOK:
				resid=  R.style.InterconIAmOK_Light;
				break;
			case TelelinkWorkAlone:
				resid = R.style.TelelinkWorkAlone_Light;
				break;
			case TelelinkJourney:
				resid = R.style.TelelinkJourney_Light;
				break;
			case Aware360Commercial:
				resid = R.style.Aware360Commercial_Light;
				break;
			case Aware360Default:
			default:
				resid = R.style.Aware360Default_Light;
				break;
			}

		}
		return resid;
	}

	/** 
	 * call this method to hide all button outlines for a specific activity
	 * @param btnArr -  R.id.* resource Ids
	 * @param act	Activity that is requesting to remove the button's outline
	 */
	public static void hideButtonOutline(int [] btnArr, Context act){

		// Does nothing for a null or empty array, or when the theme is Aware360Default.
		if(btnArr == null || btnArr.length < 1 || UtilitiesScreen.getTheme(act) == ThemeOptions.THEME_TYPE.Aware360Default)
			return;

		ImageView irv;

		for(int resourceId: btnArr){

			// The cast to Activity means act must be an Activity. Each id must also resolve to an
			// ImageView or a subclass, or the cast throws. Ids that are not found are skipped.
			if ((irv = (ImageView) ((Activity) act).findViewById(resourceId)) != null) {
				// Set the ImageView's image to a null drawable so
				// we can theme its background
				irv.setImageDrawable(null);

			}
		}
	}


	/**
	 * This method will switch the activity's theme base on the configuration file
	 * 
	 * @param act
	 */
	public static void setTheme(Activity act) {
		// Only effective before the activity's views are inflated, because setTheme does not
		// restyle views that already exist.
		act.setTheme(UtilitiesScreen.getThemeStyle(act));
	}

	/**
	 * In the event the configuration file specifies an invalid resource, this
	 * method will set a default theme. Use this method to avoid unexpected
	 * crashes.
	 * 
	 * @param act
	 *            - activity context
	 */
	public static void setDefaultTheme(Activity act) {

		// Falls back to Aware360Undefined when ThemeOptions reports no defined theme, so
		// getThemeStyle is not used in that case.
		act.setTheme(new ThemeOptions(act).isThemeDefined() ? UtilitiesScreen
				.getThemeStyle(act) : R.style.Aware360Undefined);
	}

	/**
	 * Once the user changes the theme, then it will be saved at the user's
	 * defaults. Read those defaults and based on the selection, change the
	 * theme.
	 * 
	 * @param act
	 * @return true if the dark theme style is selected
	 */
	public static boolean isThemeDark(Activity act) {

		// A missing preference reads as "", which never matches the dark value, so the light
		// styles are the default.
		String theme = PreferenceManager.getDefaultSharedPreferences(act)
				.getString(
						act.getResources().getString(
								R.string.preferences_display_theme_style), "");

		return theme.equals(act.getResources().getString(R.string.DarkTextValue));

	}

	/**
	 * This method will change the Menu item's style based on the inflated
	 * theme's&nbsp;<b>fontPath</b>.
	 * 
	 * @param activity
	 * 	The activity whose inflated menu items get the font
	 * 
	 *@param themeAttr
	 * 		theme's {@link R.attr} Resource Id 
	 * 
	 * 
	 * */
	public static void setMenuItemFont(Activity activity, int themeAttr) {
		if (activity == null) {
			return;
		}

		/* resolve the theme attribute holding the font style */
		TypedValue value = new TypedValue();
		// With resolveRefs true, value.data holds the referenced style's resource id, which
		// obtainStyledAttributes reads below.
		if (!activity.getTheme().resolveAttribute(themeAttr, value, true)) {
			/* theme unresolved - abort the calligraphy */
			return;
		}

		final String fontPath;
		try {
			final int[] fontPathAttr = {
					R.attr.fontPath /* retrieve font-path attribute specific
										 for the theme; R.attr.fontPath
										 needs to be defined and in your
										 themes/attr.xml */
			};

			TypedArray array = activity.getTheme().obtainStyledAttributes(
					value.data, fontPathAttr);

			/* only attribute defined in fontPathAttr - fontPath */
			fontPath = array.getString(0);

			array.recycle();
		} catch (Resources.NotFoundException e) {
			/* font path was not found - abort calligraphy */
			return;
		}

		if (fontPath == null) { /* font path not found - abort calligraphy */
			return;
		}

		/* obtain assets from the activity context */
		final AssetManager assets = activity.getAssets();

		/*
		 * a factory that is already set cannot be replaced, so leave it as it
		 * is
		 */
		if (activity.getLayoutInflater().getFactory() != null) {
			return;
		}

		/* create and set custom layout inflater factory */
		activity.getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name,
					final Context context, AttributeSet attrs) {

				try {
					// Passing a null prefix means a bare name like "TextView" has no package to
					// resolve against. The exception is then swallowed below and null is returned,
					// which lets the inflater fall back to its default creation.
					final View view = LayoutInflater.from(context)
							.createView(name, null, attrs);

					// The typeface is loaded for every inflated view. Views that are not TextViews
					// simply ignore it.
					final Typeface typeface = TypefaceUtils.load(assets, fontPath);

					if (typeface != null) {
						
						
						// Posted so the typeface is set after inflation finishes and overrides any
						// typeface applied from the view's attributes. This needs a Looper on the
						// inflating thread.
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								if (view instanceof TextView) {
									TextView tv = ((TextView)view);
									tv.setTypeface(typeface);
								}	
							}
						});		
					}

					return view;
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	/**
	 * This utility method will retrieve a string resource while implanting the
	 * theme's Style using the SpannableString.setSpan method.
	 * 
	 * @param id
	 * 	The Resource Id of the string
	 * 
	 * @param font
	 * 		theme's {@link R.attr} Resource Id 
	 * @param act
	 * 		Activity that is requesting to retrieve the string resource
	 * 
	 * @return String with the specified theme's font Style 
	 */
	public static CharSequence getTextWithFont(int id, int font, Activity act) {

		// Returns "" when act is null. Every other failure path returns the plain string without
		// any span.
		if (act == null) {
			return "";
		}

		/* retrieve the requested string resource from the resource manager */
		String textValue = act.getResources().getString(id);

		/* resolve the theme attribute holding the font style */
		TypedValue value = new TypedValue();
		if (!act.getTheme().resolveAttribute(font, value, true)) {
			/* theme unresolved - abort the calligraphy */
			return textValue;
		}

		final String fontPath;
		try {
			final int[] fontPathAttr = {
					R.attr.fontPath /* retrieve font-path attribute specific
										 for the theme; R.attr.fontPath
										 needs to be defined and in your
										 themes/attr.xml */
			};

			TypedArray array = act.getTheme().obtainStyledAttributes(
					value.data, fontPathAttr);

			/* only attribute defined in fontPathAttr - fontPath */
			fontPath = array.getString(0);

			array.recycle();
		} catch (Resources.NotFoundException e) {
			/* font path was not found - abort calligraphy */
			return textValue;
		}

		if (fontPath == null) { /* font path not found - abort calligraphy */
			return textValue;
		}

		/* obtain assets from the activity context */
		final AssetManager assets = act.getAssets();

		//create a new font based on the theme's font path

		final Typeface typeface = TypefaceUtils.load(assets, fontPath);				

		// use SpannableString to set Typeface style to the retrieved String
		SpannableString str = new SpannableString(textValue);
		// The span covers the whole text, from 0 to length. SPAN_EXCLUSIVE_EXCLUSIVE means text
		// inserted at either end is not styled.
		str.setSpan(TypefaceUtils.getSpan(typeface), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		return str;
	}


	/**
	 * Same as the resource-id overload, but styles text the caller passes in directly.
	 */
	public static CharSequence getTextWithFont(String textValue, int ThemeAttr, Activity act) {

		if (act == null) {
			return "";
		}

		/* resolve the theme attribute holding the font style */
		TypedValue value = new TypedValue();
		if (!act.getTheme().resolveAttribute(ThemeAttr, value, true)) {
			/* theme unresolved - abort the calligraphy */
			return textValue;
		}

		final String fontPath;
		try {
			final int[] fontPathAttr = {
					R.attr.fontPath /* retrieve font-path attribute specific
										 for the theme; R.attr.fontPath
										 needs to be defined and in your
										 themes/attr.xml */
			};

			TypedArray array = act.getTheme().obtainStyledAttributes(
					value.data, fontPathAttr);

			/* only attribute defined in fontPathAttr - fontPath */
			fontPath = array.getString(0);

			array.recycle();
		} catch (Resources.NotFoundException e) {
			/* font path was not found - abort calligraphy */
			return textValue;
		}

		if (fontPath == null) { /* font path not found - abort calligraphy */
			return textValue;
		}

		/* obtain assets from the activity context */
		final AssetManager assets = act.getAssets();

		/*use the library below to set and enforce the font path*/
		final Typeface typeface = TypefaceUtils.load(assets, fontPath);				

		SpannableString str = new SpannableString(textValue);
		str.setSpan(TypefaceUtils.getSpan(typeface), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		return str;
	}
}
