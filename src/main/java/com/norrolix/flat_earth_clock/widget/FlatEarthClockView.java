/*
 * Draws a layered clock face: a dial and an ice frame turned by the default zone's UTC offset, a
 * night overlay for the current month, sun/moon and hour frames, hour, minute and second hands, a
 * moon-phase image picked from the date, and a sun hand pushed outward according to the day of the
 * year. The constructor takes each drawable from the FlatEarthClock styled attributes, or from a
 * built-in resource when the attribute is empty. It then computes zoneAngle and centres every
 * layer. A receiver registered in onAttachedToWindow and removed in onDetachedFromWindow refreshes
 * the time on clock ticks, time changes and zone changes. When animated is set, onDraw refreshes
 * the time itself and invalidates, so one frame follows another. All instances share the static
 * calendar, which the constructor, onAttachedToWindow and the zone-change handler each replace,
 * and onDraw reads every time field from it.
 */
package com.norrolix.flat_earth_clock.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.norrolix.flat_earth_clock.free.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Extends View directly with no children; every layer is a Drawable painted by onDraw about the
 * view centre.
 */
public class FlatEarthClockView extends View {

    private Context context;

    /**
     * Static, so every clock view in the process reads and overwrites the same instance; whichever
     * constructor, attach or zone change assigned it last decides the time and zone all views
     * show.
     */
    public static Calendar calendar;

//    default frame resources
    int innerDialRes = R.drawable.inner_dial_0;
    int iceFrameRes = R.drawable.ice_frame_0;
    int hourFrameRes = R.drawable.hour_12_1_1;
    int sunMoonFrameRes = R.drawable.sun_moon_0;

//    built in resources
    int hourHandRes = R.drawable.hour_hand;
    int minHandRes = R.drawable.min_hand;
    int secondHandRes = R.drawable.second_hand;

    /**
     * Month index (0 to 11, as in Calendar.MONTH) of the image held in nightHandDrawable;
     * setNightHand compares against it so that a new image is loaded only when the month changes.
     */
    private int nightIndex = 0;
    /**
     * When false, the time advances only when the receiver calls updateTime, so the hands move on
     * each broadcast such as the per-minute tick.
     */
    private boolean animated = true;
    /**
     * Degrees the dial is turned for the default zone's UTC offset, 15 per hour; onDraw turns the
     * whole canvas by it, and most layers subtract it again.
     */
    double zoneAngle = 0;
    /**
     * When null, the receiver follows system zone changes and onAttachedToWindow uses the default
     * zone; when set, onAttachedToWindow builds the calendar in this zone and zone-change
     * broadcasts leave the calendar alone.
     */
    private TimeZone timeZone;
    /**
     * Wall-clock milliseconds from the last updateTime, stored as a double and cast back to long
     * for the calendar.
     */
    private double currentMillis = 0;
    private final BroadcastReceiver intentReceiver;

    // scale factor applied to every hand's time value and divided out of its step
    int timeScale = 1;
    /**
     * Used in place of context.getDrawable on platforms before Lollipop, where Context.getDrawable
     * does not exist.
     */
    Resources resources;
    /**
     * Read only in the three-argument constructor and recycled at its end, so it must not be read
     * afterwards.
     */
    final TypedArray styledAttributes;

    /**
     * Delegates with no AttributeSet and default style 0; the three-argument constructor does all
     * the setup.
     */
    public FlatEarthClockView(Context context) {
        this(context, null);
        this.context = context;
    }
    /**
     * Layout inflation uses this form; it delegates with default style 0.
     */
    public FlatEarthClockView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
        this.context = context;

    }
    /**
     * Order matters here. Context, resources and calendar are set before any load step, since the
     * loaders call context.getDrawable and updateZoneAngle and setNightHand read calendar. Each
     * attribute drawable is read before its loader, so the loader only fills a gap. The TypedArray
     * is recycled only after the last read.
     */
    public FlatEarthClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs on each registered broadcast; the zone branch rebuilds the shared calendar in the
        // zone named by the intent's extra before the time is refreshed.
        intentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a view without its own timeZone follows the system zone; zoneAngle is
                // recomputed after the new calendar is in place, because updateZoneAngle formats
                // the calendar's instant.
                if (timeZone == null && Intent.ACTION_TIMEZONE_CHANGED.equals(
                        intent.getAction())) {
                    String tz = intent.getStringExtra("time-zone");
                    FlatEarthClockView.calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
                    updateZoneAngle();
                }
                // Every broadcast, including the per-minute tick, refreshes the calendar and
                // invalidates; this is what moves the hands when animated is false.
                updateTime();

            }
        };

        this.context = context;
        this.resources = context.getResources();

        styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.FlatEarthClock);

        // Initial shared calendar in the default zone, needed by updateZoneAngle and setNightHand
        // just below.
        calendar = Calendar.getInstance();
        // Pattern for the content description set in updateTime: a 12-hour clock with seconds and
        // an AM/PM marker.
        timeFormat = "hh:mm:ss aaa";

//        optional drawable in attributes
        animated = styledAttributes.getBoolean(R.styleable.FlatEarthClock_animated, true);
        // Read before updateZoneAngle, which loads innerDialRes only when this is null.
        dialDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_dial);
        updateZoneAngle();
        nightHandDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_night);
        // The assignment runs first, so nightIndex already equals the index. An attribute drawable
        // is then kept by setNightHand's early return; without one, the current month's image is
        // loaded.
        setNightHand(nightIndex = calendar.get(Calendar.MONTH));
        iceFrameDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_iceFrame);
        loadIceFrame();
        sunMoonFrameDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_sunMoonFrame);
        loadSunMoonFrame();
        hourFrameDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_hourFrame);
        loadHourFrame();

//        hand drawables from attributes
        hourHandDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_hand_hour);
        minHandDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_hand_minute);
        secondHandDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_hand_second);
        loadHandDrawables();

        sunHandDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_sun);
        if(sunHandDrawable == null) {
            // Context.getDrawable exists from Lollipop on, and older platforms use
            // Resources.getDrawable; every loader here makes the same choice.
            sunHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(R.drawable.sun_hand) : resources.getDrawable(R.drawable.sun_hand);
        }

        moonPhaseDrawable = styledAttributes.getDrawable(R.styleable.FlatEarthClock_moonPhase);
        if(moonPhaseDrawable == null)
            moonPhaseDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(R.drawable.moon_phase_15) : resources.getDrawable(R.drawable.moon_phase_15);
        styledAttributes.recycle();

        // Every layer is non-null by this point. These bounds, centred on the origin, hold until
        // onDraw gives each layer bounds around the view centre; all ten calls pass compass false.
        centerDrawable(context, dialDrawable, false);
        centerDrawable(context, nightHandDrawable, false);
        centerDrawable(context, iceFrameDrawable, false);
        centerDrawable(context, sunMoonFrameDrawable, false);
        centerDrawable(context, hourFrameDrawable, false);
        centerDrawable(context, hourHandDrawable, false);
        centerDrawable(context, minHandDrawable, false);
        centerDrawable(context, secondHandDrawable, false);
        centerDrawable(context, sunHandDrawable, false);
        centerDrawable(context, moonPhaseDrawable, false);

    }
    /**
     * Uses the system display density, not this view's context; for example, with density 2.0, -50
     * dp gives -100 px.
     */
    public static float dpToPx(double dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (float) (dp * metrics.density);
    }

    /**
     * Gives bounds of intrinsic size centred on (0,0), or half that size when compass is true; a
     * 200 by 100 drawable gets (-100,-50,100,50), or (-50,-25,50,25). Odd sizes lose a pixel to
     * integer division.
     */
    private void centerDrawable(Context context, Drawable drawable, boolean compass){
        int w = (compass)? drawable.getIntrinsicWidth() / 4 : drawable.getIntrinsicWidth() / 2;
        int h = (compass)? drawable.getIntrinsicHeight() / 4 : drawable.getIntrinsicHeight()/2;

        drawable.setBounds(-w, -h, w, h);
    }
    /**
     * Sets the shared calendar to now, updates the accessibility text and invalidates. It is
     * called from onDraw when animated, so each frame schedules the next, and from the receiver on
     * every broadcast.
     */
    private void updateTime(){
        currentMillis = System.currentTimeMillis();
        calendar.setTimeInMillis((long)currentMillis);
        setContentDescription(DateFormat.format(timeFormat, calendar));
        invalidate();
    }

    /**
     * Each hand from the attributes is kept; a missing hand is loaded from its built-in resource.
     * Either gets its bounds from centerDrawable and onDraw.
     */
    private void loadHandDrawables(){
        if(hourHandDrawable == null){
            hourHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(hourHandRes) : resources.getDrawable(hourHandRes);
        }
        if(minHandDrawable == null){
            minHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(minHandRes) : resources.getDrawable(minHandRes);
        }
        if(secondHandDrawable == null){
            secondHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(secondHandRes) : resources.getDrawable(secondHandRes);
        }

    }
    /**
     * Sets zoneAngle from the default zone's UTC offset and makes sure a dial drawable exists; the
     * constructor and the zone-change handler call it.
     */
    private void updateZoneAngle(){
        // tz is read only by the default branch below.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat zoneFormat = new SimpleDateFormat("Z");
        // SimpleDateFormat uses the default time zone, not calendar's zone. The result is the
        // default zone's offset at calendar's instant, daylight saving included. The "Z" pattern
        // gives e.g. "+0500", and for whole hours keeping three characters gives "+05".
        String viewZone = zoneFormat.format(calendar.getTime());
        if (viewZone.endsWith("00")) viewZone = viewZone.substring(0, 3);
        viewZone = viewZone.split(":")[0];
        // 15 degrees per hour of offset, e.g. "+05" gives 75 and "-03" gives -45. Offsets with
        // minutes or beyond twelve hours go to the default, e.g. "+0530" gives 82.5.
        switch(viewZone){
            case "+12":
                zoneAngle = 15 * 12 * 1;
                break;
            case "+11":
                zoneAngle = 15 * 11 * 1;
                break;
            case "+10":
                zoneAngle = 15 * 10 * 1;
                break;
            case "+09":
                zoneAngle = 15 * 9 * 1;
                break;
            case "+08":
                zoneAngle = 15 * 8 * 1;
                break;
            case "+07":
                zoneAngle = 15 * 7 * 1;
                break;
            case "+06":
                zoneAngle = 15 * 6 * 1;
                break;
            case "+05":
                zoneAngle = 15 * 5 * 1;
                break;
            case "+04":
                zoneAngle = 15 * 4 * 1;
                break;
            case "+03":
                zoneAngle = 15 * 3 * 1;
                break;
            case "+02":
                zoneAngle = 15 * 2 * 1;
                break;
            case "+01":
                zoneAngle = 15 * 1 * 1;
                break;
            case "+00":
            case "00":
            case "-00":
                zoneAngle = 0;
                break;
            case "-01":
                zoneAngle = 15 * -1 * 1;
                break;
            case "-02":
                zoneAngle = 15 * -2 * 1;
                break;
            case "-03":
                zoneAngle = 15 * -3 * 1;
                break;
            case "-04":
                zoneAngle = 15 * -4 * 1;
                break;
            case "-05":
                zoneAngle = 15 * -5 * 1;
                break;
            case "-06":
                zoneAngle = 15 * -6 * 1;
                break;
            case "-07":
                zoneAngle = 15 * -7 * 1;
                break;
            case "-08":
                zoneAngle = 15 * -8 * 1;
                break;
            case "-09":
                zoneAngle = 15 * -9 * 1;
                break;
            case "-10":
                zoneAngle = 15 * -10 * 1;
                break;
            case "-11":
                zoneAngle = 15 * -11 * 1;
                break;
            case "-12":
                zoneAngle = 15 * -12 * 1;
                break;
            default:
                // 15.0 comes first, so the division is done in double; for example, an offset of
                // 20,700,000 ms gives 86.25 degrees. getOffset includes daylight saving at the
                // calendar's instant.
                zoneAngle = 15.0 * tz.getOffset(calendar.getTimeInMillis()) / (60 * 60 * 1000);
                break;
        }
        // A dial drawable from the attributes is kept; without one, innerDialRes is loaded.
        if(dialDrawable == null){
            dialDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(innerDialRes) : resources.getDrawable(innerDialRes);
        }
    }

    /**
     * Indexed by Calendar.MONTH, so January is 0 and December is 11; setNightHand reads it.
     */
    private int[] nightDrawableIds = {
            R.drawable.night_jan, R.drawable.night_feb, R.drawable.night_march,
            R.drawable.night_apirl, R.drawable.night_may, R.drawable.night_june,
            R.drawable.night_july, R.drawable.night_aug, R.drawable.night_sep,
            R.drawable.night_oct, R.drawable.night_nov, R.drawable.night_dec
    };
    /**
     * Twenty-eight phase images, with index 0 holding moon_phase_01; drawMoonPhase reads them in
     * reverse order for phases 2 to 28.
     */
    private int[] moonPhaseDrawableIds = {
            R.drawable.moon_phase_01, R.drawable.moon_phase_02, R.drawable.moon_phase_03,
            R.drawable.moon_phase_04, R.drawable.moon_phase_05, R.drawable.moon_phase_06,
            R.drawable.moon_phase_07, R.drawable.moon_phase_08, R.drawable.moon_phase_09,
            R.drawable.moon_phase_10, R.drawable.moon_phase_11, R.drawable.moon_phase_12,
            R.drawable.moon_phase_13, R.drawable.moon_phase_14, R.drawable.moon_phase_15,
            R.drawable.moon_phase_16, R.drawable.moon_phase_17, R.drawable.moon_phase_18,
            R.drawable.moon_phase_19, R.drawable.moon_phase_20, R.drawable.moon_phase_21,
            R.drawable.moon_phase_22, R.drawable.moon_phase_23, R.drawable.moon_phase_24,
            R.drawable.moon_phase_25, R.drawable.moon_phase_26, R.drawable.moon_phase_27,
            R.drawable.moon_phase_28,
    };

    /**
     * Recomputes moonPhase, turns the canvas and swaps moonPhaseDrawable for the image of that
     * phase. The caller draws the result afterwards, so the bounds it set before the call carry
     * over.
     */
    private void drawMoonPhase(Canvas canvas, int centerX, int centerY, double angle){
        moonPhase = getMoonPhase();

        // Each phase moves the image back 360/28 degrees. Phase 1 turns by angle alone, and phase
        // 15 by angle minus 180, the same as the sun hand. The trailing zoneAngle cancels the dial
        // rotation from onDraw.
        canvas.rotate((float)(angle - moonPhaseStep * (moonPhase - 1) - zoneAngle), centerX, centerY);

        // Phase 1 maps to moon_phase_01, and phase n from 2 to 28 maps to moon_phase_(30 - n); for
        // example, 2 gives moon_phase_28 and 28 gives moon_phase_02. Any other value keeps
        // moon_phase_15.
        int id = R.drawable.moon_phase_15;
        switch(moonPhase) {
            case 1:
                id = moonPhaseDrawableIds[0];
                break;
            case 2:
                id = moonPhaseDrawableIds[27];
                break;
            case 3:
                id = moonPhaseDrawableIds[26];
                break;
            case 4:
                id = moonPhaseDrawableIds[25];
                break;
            case 5:
                id = moonPhaseDrawableIds[24];
                break;
            case 6:
                id = moonPhaseDrawableIds[23];
                break;
            case 7:
                id = moonPhaseDrawableIds[22];
                break;
            case 8:
                id = moonPhaseDrawableIds[21];
                break;
            case 9:
                id = moonPhaseDrawableIds[20];
                break;
            case 10:
                id = moonPhaseDrawableIds[19];
                break;
            case 11:
                id = moonPhaseDrawableIds[18];
                break;
            case 12:
                id = moonPhaseDrawableIds[17];
                break;
            case 13:
                id = moonPhaseDrawableIds[16];
                break;
            case 14:
                id = moonPhaseDrawableIds[15];
                break;
            case 15:
                id = moonPhaseDrawableIds[14];
                break;
            case 16:
                id = moonPhaseDrawableIds[13];
                break;
            case 17:
                id = moonPhaseDrawableIds[12];
                break;
            case 18:
                id = moonPhaseDrawableIds[11];
                break;
            case 19:
                id = moonPhaseDrawableIds[10];
                break;
            case 20:
                id = moonPhaseDrawableIds[9];
                break;
            case 21:
                id = moonPhaseDrawableIds[8];
                break;
            case 22:
                id = moonPhaseDrawableIds[7];
                break;
            case 23:
                id = moonPhaseDrawableIds[6];
                break;
            case 24:
                id = moonPhaseDrawableIds[5];
                break;
            case 25:
                id = moonPhaseDrawableIds[4];
                break;
            case 26:
                id = moonPhaseDrawableIds[3];
                break;
            case 27:
                id = moonPhaseDrawableIds[2];
                break;
            case 28:
                id = moonPhaseDrawableIds[1];
                break;
        }
        if(moonPhaseDrawable == null){
            moonPhaseDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(id) : resources.getDrawable(id);
        }else{
            // A new drawable is loaded on every frame; copying the old bounds keeps the new image
            // centred where onDraw placed the previous one.
            Rect oldBounds = moonPhaseDrawable.getBounds();

            moonPhaseDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(id) : resources.getDrawable(id);
            moonPhaseDrawable.setBounds(oldBounds);
        }
    }

    /**
     * Keeps an ice frame given by the attributes, or else loads iceFrameRes; loadHourFrame and
     * loadSunMoonFrame follow the same rule with their own resources.
     */
    private void loadIceFrame(){
        if(iceFrameDrawable == null){
            iceFrameDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(iceFrameRes) : resources.getDrawable(iceFrameRes);
        }
    }
    private void loadHourFrame(){
        if(hourFrameDrawable == null){
            hourFrameDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(hourFrameRes) : resources.getDrawable(hourFrameRes);
        }
    }

    private void loadSunMoonFrame(){
        if(sunMoonFrameDrawable == null){
            sunMoonFrameDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(sunMoonFrameRes) : resources.getDrawable(sunMoonFrameRes);
        }
    }

    /**
     * index must be 0 to 11, since it indexes nightDrawableIds. Without a drawable, that month's
     * image is loaded; otherwise a new image is loaded only when index differs from nightIndex,
     * and it keeps the old bounds.
     */
    private void setNightHand(int index){
        if(nightHandDrawable == null){
            nightHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(nightDrawableIds[index]) : resources.getDrawable(nightDrawableIds[index]);
        }else{
            if (nightIndex == index) return;
            Rect oldBounds = nightHandDrawable.getBounds();

            nightHandDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getDrawable(nightDrawableIds[index]) : resources.getDrawable(nightDrawableIds[index]);
            nightHandDrawable.setBounds(oldBounds);
            nightIndex = index;
        }
    }

    /**
     * Public, so other code may replace a layer; onDraw assumes each one is non-null.
     */
    public Drawable dialDrawable;
    public Drawable nightHandDrawable;
    public Drawable iceFrameDrawable;
    public Drawable sunMoonFrameDrawable;
    public Drawable hourFrameDrawable;
    public Drawable hourHandDrawable;
    public Drawable minHandDrawable;
    public Drawable secondHandDrawable;
    private Drawable sunHandDrawable;
    private Drawable moonPhaseDrawable;
    private String timeFormat;

    /**
     * Last phase computed by getMoonPhase; it stays 15 until the first draw.
     */
    int moonPhase = 15;
    /**
     * 360 / 28, the turn per phase image.
     */
    double moonPhaseStep = 12.8571428571;

    /**
     * Returns which 28th of the lunar cycle the day falls in. For dates from the reference day on
     * the result is 1 to 28, one per image; for earlier dates the remainder is negative, and
     * drawMoonPhase keeps moon_phase_15 for those.
     */
    int getMoonPhase() {
        // moon phase calculation
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so after this 1 is January.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        double AG, IP, DG;

        // January and February count as months 13 and 14 of the previous year; for example, month
        // 1 of year y becomes month 13 of year y - 1.
        if ((month == 1) || (month == 2)) {
            year--;
            month += 12;
        }
        // year is int, so this is integer division (2024 gives 20). The other terms are truncated
        // too, as the Julian day formula asks.
        AG = year / 100;

        // IP becomes the Julian day of the date at midnight, hence the .5; with month 3, floor(4 *
        // 30.6001) adds 122.
        IP = 2 - AG + Math.floor(AG / 4) + day +
                Math.floor((year + 4716) * 365.25) +
                Math.floor((month + 1) * 30.6001) - 1524.5;

        // Days since the reference day. Each later day adds about 1, and the remainder wraps every
        // 29.53 days; for example, DG = 45.0 gives 15.47 and phase 15 (15.47 / 29.53 * 28 + 1).
        DG = IP - 2451549.5;
        // 29.53 is the length of a lunar cycle in days
        IP = DG % 29.53;

        // The fraction of the cycle, spread over the 28 images and counted from 1.
        IP /= 29.53;
        IP = IP * 28 + 1;

        return (int)IP;

    }
    /**
     * Replaces the shared calendar with one set to now, in timeZone or the default zone, then
     * listens for per-minute ticks, clock changes and zone changes until detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        FlatEarthClockView.calendar = (timeZone != null) ?
                Calendar.getInstance(timeZone) :
                Calendar.getInstance(TimeZone.getDefault());
        // Registered through the constructor's context; onDetachedFromWindow unregisters the same
        // receiver through it, so each attach is paired with one detach.
        context.registerReceiver(intentReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onAttachedToWindow having run first.
        context.unregisterReceiver(intentReceiver);
    }
    /**
     * Draws the layers in a fixed order, with later ones on top: dial, night overlay, ice frame,
     * sun/moon frame, hour frame, hour, minute and second hands, moon phase, then sun. Each layer
     * after the dial sits in its own save/restore, so its rotation does not leak to the next.
     */
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // While animated, every frame takes the wall-clock time and asks for the next frame.
        if (animated) updateTime();

        int width = getWidth();
        int height = getHeight();
        int availableWidth = width;
        int availableHeight = height;
        int centerX = width / 2;
        int centerY = height / 2;

        Drawable dial = dialDrawable;
        int dialWidth = dial.getIntrinsicWidth();
        int dialHeight = dial.getIntrinsicHeight();

        // A dial larger than the view in either direction scales everything down uniformly about
        // the centre; for example, a 600 by 400 dial in a 300 by 300 view gives min(0.5, 0.75) =
        // 0.5.
        boolean fits = (availableWidth >= dialWidth) && (availableHeight >= dialHeight);

        if (!fits) {
            final float scale = Math.min((float) availableWidth / (float) dialWidth,
                    (float) availableHeight / (float) dialHeight);
            // The restore at the end undoes this save, which also drops the zoneAngle rotation.
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
        }

        // Only the end of onDraw undoes this rotation, so every later layer is drawn on top of it.
        // The ice frame keeps it unchanged; the other layers subtract zoneAngle again to cancel it.
        canvas.rotate((float)zoneAngle, centerX, centerY);
        dial.setBounds(centerX - (dialWidth / 2), centerY - (dialHeight / 2),
                centerX + (dialWidth / 2), centerY + (dialHeight / 2));
        dial.draw(canvas);
        // Pairs with the restore after the night overlay, which brings the canvas back to the zone
        // rotation alone.
        canvas.save();

        // Swaps in the current month's night image when the month has changed since the last draw.
        setNightHand(calendar.get(Calendar.MONTH));

        // Milliseconds since midnight. The products are int, so they stay in range only while
        // timeScale times 86,400,000 is below Integer.MAX_VALUE, that is, for timeScale up to 24.
        double effectiveTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 * timeScale
                + calendar.get(Calendar.MINUTE) * 60 * 1000 * timeScale
                + calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;

        // About 360 / 86,400,000 degrees per millisecond, or one turn per day; for example, 18:00
        // is 64,800,000 ms and about 270 degrees.
        double step = (4.16666e-6F) / timeScale;
        // Subtracting zoneAngle cancels the canvas rotation, so the overlay's net turn is the time
        // of day alone.
        canvas.rotate((float)(step * effectiveTime - zoneAngle), centerX, centerY);
        int rh = nightHandDrawable.getIntrinsicWidth();
        int rv = nightHandDrawable.getIntrinsicHeight();
        nightHandDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        nightHandDrawable.draw(canvas);
        canvas.restore();

        // The ice frame gets no rotation of its own, so it turns with the dial by zoneAngle.
        canvas.save();
        rh = iceFrameDrawable.getIntrinsicWidth();
        rv = iceFrameDrawable.getIntrinsicHeight();
        iceFrameDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        iceFrameDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        rh = sunMoonFrameDrawable.getIntrinsicWidth();
        rv = sunMoonFrameDrawable.getIntrinsicHeight();
        // The net rotation is zero, so this frame stays upright while the dial turns; the hour
        // frame below cancels it the same way.
        canvas.rotate((float)-zoneAngle, centerX, centerY);
        sunMoonFrameDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        sunMoonFrameDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        rh = hourFrameDrawable.getIntrinsicWidth();
        rv = hourFrameDrawable.getIntrinsicHeight();
        canvas.rotate((float)-zoneAngle, centerX, centerY);
        hourFrameDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        hourFrameDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        // The same daily value as the overlay, held in an int with the same range limit.
        int hours = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 * timeScale + calendar.get(Calendar.MINUTE) * 60 * 1000 * timeScale
                + calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;

        float hourStep = (4.16666e-6F) / (timeScale);
        // The 180-degree offset turns the hand half a turn from its drawn direction at midnight;
        // for example, 06:00 gives 90 - 180 = -90 degrees before the zone term.
        canvas.rotate((float)(hourStep * hours - 180 - zoneAngle), centerX, centerY);
        rh = hourHandDrawable.getIntrinsicWidth();
        rv = hourHandDrawable.getIntrinsicHeight();
        hourHandDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        hourHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        int minutes = calendar.get(Calendar.MINUTE) * 60 * 1000 * timeScale
                + calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;

        // 0.0001 degrees per millisecond is 360 per 3,600,000 ms, or one turn per hour; 15 minutes
        // give 90 degrees.
        float minStep = (0.0001F) / (timeScale);
        canvas.rotate((float)(minStep * minutes - 180 - zoneAngle), centerX, centerY);
        rh = minHandDrawable.getIntrinsicWidth();
        rv = minHandDrawable.getIntrinsicHeight();
        minHandDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        minHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        double seconds = calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;

        // 0.006 degrees per millisecond is one turn per 60,000 ms; 30 seconds give 180 degrees.
        double secondStep = (0.006F) / (timeScale);
        canvas.rotate((float)(secondStep * seconds - 180 - zoneAngle), centerX, centerY);
        rh = secondHandDrawable.getIntrinsicWidth();
        rv = secondHandDrawable.getIntrinsicHeight();
        secondHandDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        secondHandDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        effectiveTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 * timeScale
                + calendar.get(Calendar.MINUTE) * 60 * 1000 * timeScale
                + calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;

        step = (4.16666e-6F) / (timeScale);
        // Bounds go on the current moon drawable before drawMoonPhase, which copies them to the
        // image it loads; drawing after the call shows that new image.
        rh = moonPhaseDrawable.getIntrinsicWidth();
        rv = moonPhaseDrawable.getIntrinsicHeight();
        moonPhaseDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        // Passes the daily angle without the 180 offset; drawMoonPhase subtracts the phase and
        // zone terms itself.
        drawMoonPhase(canvas, centerX, centerY, step * effectiveTime);
        moonPhaseDrawable.draw(canvas);
        canvas.restore();

        //sun
        canvas.save();
        // The day number is shifted by 10 and folded at 183, so yearDay rises to 183 and then
        // falls. DAY_OF_YEAR 1 gives 11 and DAY_OF_YEAR 173 gives 183. DAY_OF_YEAR 356 gives 0,
        // and from 357 on it rises again, to 9 on 31 December.
        double yearDay = calendar.get(Calendar.DAY_OF_YEAR) + 10;
        if(yearDay > 183) yearDay = Math.abs(366 - yearDay);
        double sunFactor = -1;
        // Negative, so the sun moves toward negative y in the hand's turned frame; for example,
        // yearDay 183 gives about -101.7 dp and yearDay 11 about -6.1 dp.
        double sunOffset = (yearDay / 1.8) * sunFactor;
        effectiveTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 * timeScale
                + calendar.get(Calendar.MINUTE) * 60 * 1000 * timeScale
                + calendar.get(Calendar.SECOND) * 1000 * timeScale
                + calendar.get(Calendar.MILLISECOND) * 1 * timeScale;
        step = (4.16666e-6F) / (timeScale);
        // Computed in float, with the same daily angle and 180 offset as the hour hand, so the sun
        // points the same way as that hand.
        canvas.rotate((float)((float) effectiveTime * (float) step - 180 - zoneAngle), centerX, centerY);
        rh = sunHandDrawable.getIntrinsicWidth();
        rv = sunHandDrawable.getIntrinsicHeight();
        sunHandDrawable.setBounds(centerX - (rh / 2), centerY - (rv / 2),
                centerX + (rh / 2), centerY + (rv / 2));
        // Applied after the rotation, so the shift runs along the turned axis and moves the sun
        // radially; the reverse translate and the restore both undo it.
        canvas.translate(0.0f, dpToPx(sunOffset));
        sunHandDrawable.draw(canvas);
        canvas.translate(0.0f, -1 * dpToPx(sunOffset));
        canvas.restore();

        // Undoes the zoneAngle rotation made before the dial; when the dial fits there is no outer
        // save, so this is what returns the canvas to its starting state.
        canvas.rotate((float)-zoneAngle, centerX, centerY);

        if (!fits) {
            canvas.restore();
        }
    }
    /**
     * Asks for the dial's intrinsic size or the suggested minimum, whichever is larger.
     * View.getDefaultSize returns that size only for UNSPECIFIED specs; for AT_MOST and EXACTLY it
     * returns the spec size, so wrap_content fills the space offered and onDraw scales the dial
     * down when needed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int minimumWidth = getSuggestedMinimumWidth();
        final int minimumHeight = getSuggestedMinimumHeight();
        int computedWidth = Math.max(dialDrawable.getIntrinsicWidth(), minimumWidth);
        int computedHeight = Math.max(dialDrawable.getIntrinsicHeight(), minimumHeight);


        final int widthSize = View.getDefaultSize(computedWidth, widthMeasureSpec);
        final int heightSize = View.getDefaultSize(computedHeight, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Returns true for the drawables this view holds, which View uses to accept their invalidate
     * and schedule requests; anything else is left to the superclass.
     */
    @Override
    protected boolean verifyDrawable(Drawable dr) {
        return (dialDrawable == dr) || (nightHandDrawable == dr) || (iceFrameDrawable == dr)
                || (hourFrameDrawable == dr) || (hourHandDrawable == dr)
                || (minHandDrawable == dr) || (secondHandDrawable == dr)
                || (sunHandDrawable == dr) || (moonPhaseDrawable == dr)
                || super.verifyDrawable(dr);
    }

}
