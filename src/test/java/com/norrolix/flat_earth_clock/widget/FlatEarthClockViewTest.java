/*
 * Robolectric tests of FlatEarthClockView, covering hand angles, moon and night images, scaling,
 * attributes, broadcast handling and animation. They work by drawing onto a recording canvas or by
 * reading the view's fields. Most tests build a still view from an attribute set, lay it out
 * square and call onDraw directly. The rest start MainActivity, so the view is attached and its
 * receivers are registered. The view's calendar is static and shared by every view, so each test
 * sets the time it needs before drawing, and a test that changes the default zone relies on
 * restoreZone to put it back.
 */
package com.norrolix.flat_earth_clock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norrolix.flat_earth_clock.free.MainActivity;
import com.norrolix.flat_earth_clock.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FlatEarthClockViewTest {

    /** Keeps the turn and the vertical shift in force at each bitmap drawn, by its resource id. */
    static class RecordingCanvas extends Canvas {
        /**
         * Keyed by resource id, so a bitmap drawn twice keeps only its last values; containsKey
         * tells whether an image was drawn at all.
         */
        final Map<Integer, Float> turns = new HashMap<>();
        final Map<Integer, Float> shifts = new HashMap<>();
        /**
         * Mirrors the canvas save stack; a restore with nothing saved makes pop throw
         * NoSuchElementException.
         */
        final Deque<float[]> saved = new ArrayDeque<>();
        float turn, shift;
        /**
         * Returns the new depth, in the way Canvas.save returns a save count.
         */
        @Override public int save() { saved.push(new float[]{turn, shift}); return saved.size(); }
        @Override public void restore() { float[] last = saved.pop(); turn = last[0]; shift = last[1]; }
        /**
         * Rotations add up, so nested turns record the total angle.
         */
        @Override public void rotate(float degrees) { turn += degrees; }
        /**
         * dx is dropped; only vertical shifts are compared.
         */
        @Override public void translate(float dx, float dy) { shift += dy; }
        @Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // The shadow remembers which drawable resource the bitmap was decoded from.
            int id = shadowOf(bitmap).getCreatedFromResId();
            turns.put(id, turn);
            shifts.put(id, shift);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance for every test method, so this is the zone in force before
     * that test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /** The clock that MainActivity shows once created, started and resumed. */
    private static FlatEarthClockView startedClock() {
        // setup runs create, start, resume and makes the window visible, so the view is attached
        // and has registered its receivers.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (FlatEarthClockView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private FlatEarthClockView stillClock(int size) {
        // With animation off, onDraw leaves the calendar alone, so the times a test sets survive
        // the draw.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animated, "false").build();
        FlatEarthClockView view = new FlatEarthClockView(app, attrs);
        // Layout gives the view the square size from which its draw scale is worked out.
        view.layout(0, 0, size, size);
        return view;
    }

    private RecordingCanvas draw(FlatEarthClockView view) {
        RecordingCanvas canvas = new RecordingCanvas();
        // onDraw is called directly, which skips draw's background; the canvas has no bitmap and
        // only records.
        view.onDraw(canvas);
        return canvas;
    }

    /** Robolectric's legacy canvas keeps the last scale about a point, even after the view's restore. */
    private static float scaleOf(Canvas canvas) {
        // The shadow's private field is read by reflection and unboxed to float.
        return ReflectionHelpers.getField(shadowOf(canvas), "scaleX");
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheClockAtTheDialsSize() {
        FlatEarthClockView view = startedClock();
        assertTrue(view.isShown());
        // With no constraint, the view reports the dial drawable's intrinsic size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(view.dialDrawable.getIntrinsicWidth(), view.getMeasuredWidth());
        assertEquals(view.dialDrawable.getIntrinsicHeight(), view.getMeasuredHeight());
        assertEquals(1, scaleOf(draw(view)), 0);
    }

    @Test
    public void handsTurnWithTheTime() {
        FlatEarthClockView view = stillClock(300);
        // set with a date keeps the other fields, so the milliseconds are zeroed to keep the
        // second hand at exactly 30 seconds.
        FlatEarthClockView.calendar.set(2024, Calendar.MARCH, 1, 6, 15, 30);
        FlatEarthClockView.calendar.set(Calendar.MILLISECOND, 0);
        Map<Integer, Float> turns = draw(view).turns;
        // A turn a day, a turn an hour and a turn a minute, each less half a turn.
        assertEquals((6 + 15.5 / 60) * 15 - 180, turns.get(R.drawable.hour_hand), 0.01);
        // At 6:15:30 the hour hand expects 6.2583 × 15 − 180 = −86.125 degrees and the minute hand
        // 93 − 180 = −87.
        assertEquals(15.5 * 6 - 180, turns.get(R.drawable.min_hand), 0.01);
        // Thirty seconds at 6 degrees each gives 180, less 180, so 0.
        assertEquals(0, turns.get(R.drawable.second_hand), 0.01);
        // The sun is farthest out at the December solstice and comes back in after it.
        FlatEarthClockView.calendar.set(2025, Calendar.DECEMBER, 31);
        // The expected shift is −5 dp, converted to pixels.
        assertEquals(-FlatEarthClockView.dpToPx(5), draw(view).shifts.get(R.drawable.sun_hand), 0.01);
    }

    @Test
    public void moonPhasePicksItsImage() {
        FlatEarthClockView view = stillClock(300);
        FlatEarthClockView.calendar.set(2024, Calendar.JANUARY, 12);
        // One day after the 11 January new moon gives phase 2, drawn with moon_phase_28, so image
        // numbers do not follow phase numbers.
        assertEquals(2, view.getMoonPhase());
        assertTrue(draw(view).turns.containsKey(R.drawable.moon_phase_28));
        // New moons: 11 January 2024 opens a cycle and 21 September 2025 closes one.
        FlatEarthClockView.calendar.set(2024, Calendar.JANUARY, 11);
        assertEquals(1, view.getMoonPhase());
        assertTrue(draw(view).turns.containsKey(R.drawable.moon_phase_01));
        FlatEarthClockView.calendar.set(2025, Calendar.SEPTEMBER, 21);
        assertEquals(28, view.getMoonPhase());
        // Phase 28 is drawn with moon_phase_02.
        assertTrue(draw(view).turns.containsKey(R.drawable.moon_phase_02));
        // Before the reference day the phase is negative and the full moon stays.
        FlatEarthClockView.calendar.set(1999, Calendar.DECEMBER, 1);
        assertTrue(view.getMoonPhase() < 0);
        assertTrue(draw(view).turns.containsKey(R.drawable.moon_phase_15));
    }

    @Test
    public void nightFollowsTheMonth() {
        FlatEarthClockView view = stillClock(300);
        int[] nights = {R.drawable.night_jan, R.drawable.night_feb, R.drawable.night_march,
                R.drawable.night_apirl, R.drawable.night_may, R.drawable.night_june,
                R.drawable.night_july, R.drawable.night_aug, R.drawable.night_sep,
                R.drawable.night_oct, R.drawable.night_nov, R.drawable.night_dec};
        // The night image is chosen when the view is built, from the calendar's month at that
        // moment.
        int month = FlatEarthClockView.calendar.get(Calendar.MONTH);
        assertEquals(nights[month], resId(view.nightHandDrawable));
        FlatEarthClockView.calendar.set(Calendar.DAY_OF_MONTH, 1);
        FlatEarthClockView.calendar.add(Calendar.MONTH, 1);
        // (month + 1) % 12 wraps December round to January, and drawing must switch the image to
        // the new month.
        assertTrue(draw(view).turns.containsKey(nights[(month + 1) % 12]));
        assertEquals(nights[(month + 1) % 12], resId(view.nightHandDrawable));
    }

    @Test
    public void scalesDownOnlyWhenTheDialDoesNotFit() {
        // A 150 px view expects the dial drawn at half scale, while 600 px expects 1, so the view
        // never enlarges the dial.
        assertEquals(0.5, scaleOf(draw(stillClock(150))), 0.001);
        assertEquals(1, scaleOf(draw(stillClock(600))), 0);
    }

    @Test
    public void attributesAsTheCodeSays() {
        // The sun attribute gets a moon image, so the default sun_hand must not appear in the
        // drawing.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sun, "@drawable/moon_phase_05")
                .addAttribute(R.attr.night, "@drawable/moon_phase_03")
                .addAttribute(R.attr.dial, "@drawable/ice_frame_0")
                .addAttribute(R.attr.hand_hour, "@drawable/hour_12_1_1")
                .addAttribute(R.attr.animated, "false").build();
        FlatEarthClockView view = new FlatEarthClockView(app, attrs);
        view.layout(0, 0, 300, 300);
        Map<Integer, Float> turns = draw(view).turns;
        assertEquals(R.drawable.moon_phase_03, resId(view.nightHandDrawable));
        assertTrue(turns.containsKey(R.drawable.moon_phase_05));
        assertFalse(turns.containsKey(R.drawable.sun_hand));
        assertEquals(R.drawable.ice_frame_0, resId(view.dialDrawable));
        assertEquals(R.drawable.hour_12_1_1, resId(view.hourHandDrawable));
    }

    @Test
    public void timeBroadcastsBringTheCurrentTime() {
        FlatEarthClockView view = startedClock();
        for (String action : new String[]{Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED}) {
            // Zeroing the time makes any refresh show up as a later time.
            FlatEarthClockView.calendar.setTimeInMillis(0);
            shadowOf(view).clearWasInvalidated();
            // Taken before the broadcast, so the refreshed calendar can be no earlier than this.
            long before = System.currentTimeMillis();
            broadcast(new Intent(action));
            assertTrue(FlatEarthClockView.calendar.getTimeInMillis() >= before);
            // The content description must equal the calendar formatted as 12-hour time with
            // seconds and am/pm.
            assertEquals(DateFormat.format("hh:mm:ss aaa", FlatEarthClockView.calendar).toString(),
                    view.getContentDescription().toString());
            assertTrue(shadowOf(view).wasInvalidated());
        }
    }

    @Test
    public void zoneChangeTurnsTheDial() {
        FlatEarthClockView view = startedClock();
        String[] zones = {"Asia/Kolkata", "America/Sao_Paulo", "Pacific/Kiritimati"};
        // The expected angles are each zone's offset at 15 degrees an hour: +5:30 gives 82.5, −3
        // gives −45 and +14 gives 210.
        double[] angles = {82.5, -45, 210};
        for (int i = 0; i < zones.length; i++) {
            TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
            // Both the default zone and the extra are set, so the test holds whichever of the two
            // the view reads.
            broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zones[i]));
            assertEquals(zones[i], FlatEarthClockView.calendar.getTimeZone().getID());
            assertEquals(angles[i], view.zoneAngle, 0);
        }
    }

    @Test
    public void destroyedClockHearsNoMore() {
        // Destroying the activity detaches the clock, so its receivers must be unregistered.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        FlatEarthClockView.calendar.setTimeInMillis(0);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick reaches no receiver, so the calendar stays at zero.
        assertEquals(0, FlatEarthClockView.calendar.getTimeInMillis());
    }

    @Test
    public void animatedClockKeepsTheWallClockTime() {
        FlatEarthClockView view = startedClock();
        FlatEarthClockView.calendar.setTimeInMillis(0);
        shadowOf(view).clearWasInvalidated();
        // The started clock has no animated attribute, and one draw is expected to refresh the
        // calendar and invalidate for the next frame.
        draw(view);
        assertTrue(FlatEarthClockView.calendar.getTimeInMillis() > 0);
        assertTrue(shadowOf(view).wasInvalidated());

        FlatEarthClockView still = stillClock(300);
        FlatEarthClockView.calendar.setTimeInMillis(0);
        shadowOf(still).clearWasInvalidated();
        draw(still);
        // The still clock keeps the time it was given and asks for no further frame.
        assertEquals(0, FlatEarthClockView.calendar.getTimeInMillis());
        assertFalse(shadowOf(still).wasInvalidated());
    }
}
