/*
 * Runs one whole widget lifecycle under Robolectric. It resolves the provider as a launcher would
 * and places two widgets on the shadow host. It compares each face against SimpleDateFormat for
 * the captured time and checks the next-minute alarm. It then switches to 24-hour format and fires
 * that alarm. Finally it sends the disabled broadcast and expects the alarm gone. The host and
 * alarm shadows, and the default time zone set beforehand, carry state between these steps, so
 * their order matters.
 */
package com.bravivik.blogspot.battlestarclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Finds the clock as the home screen does, places it on Robolectric's, reads its faces and lets its alarm refresh them.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	/**
	 * An afternoon hour, where "hh" and "HH" differ.
	 */
	@Before
	public void setAfternoon()
	{
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks the offset that makes local time 14:xx; at 09:30 UTC the zone becomes GMT+5,
		// giving 14:30, and offsets only range from -9 to +14.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
	}

	@Test
	public void everyFaceShowsTheTimeAndTheAlarmKeepsItCurrent()
	{
		// The first receiver for the update action must be this provider, carrying its widget-info
		// metadata.
		ActivityInfo provider = context.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(ClockWidget.class.getName(), provider.name);
		assertEquals(R.xml.clock_widget, provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

		// An array wrapper lets the lambda store the ids, since captured locals must be
		// effectively final.
		int[][] ids = new int[1][];
		// Creating widgets triggers onUpdate; it is retried if the minute turns mid-way, so the
		// faces match the captured time.
		Calendar time = whileTheMinuteStays(() -> ids[0] = host.createWidgets(ClockWidget.class, R.layout.main, 2));
		assertFaces(ids[0], time, "hh", "a");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The expected trigger is the captured time rounded up to a whole minute, as the widget
		// computes it.
		time.add(Calendar.MINUTE, 1);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(time.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

		// is24HourFormat reads this setting, so the fired update should show HH and a blank AM/PM
		// face.
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		time = whileTheMinuteStays(() ->
		{
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Idling the main looper delivers the fired broadcast, so onUpdate has run before the
			// faces are read.
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertFaces(ids[0], time, "HH", "");

		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, ClockWidget.class));
		shadowOf(Looper.getMainLooper()).idle();
		// A null alarm shows the cancel matched, even though it was built with null ids.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/**
	 * Runs the action again until the minute does not turn while it runs, and gives the time it began.
	 */
	private static Calendar whileTheMinuteStays(Runnable action)
	{
		Calendar time;
		do
		{
			time = Calendar.getInstance();
			action.run();
		}
		while (time.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
		return time;
	}

	private void assertFaces(int[] ids, Calendar time, String hours, String amPm)
	{
		String[] patterns = { hours, "mm", amPm, "EEEE", "dd", "MMMM", "yyyy" };
		int[] views = { R.id.Hours, R.id.Minutes, R.id.AM_PM, R.id.Day, R.id.DayNumber, R.id.Month, R.id.Year };
		for (int id : ids)
		{
			View face = host.getViewFor(id);
			StringBuilder shown = new StringBuilder("Widget " + id + " (" + TimeZone.getDefault().getID() + "):");
			for (int i = 0; i < views.length; i++)
			{
				String text = ((TextView) face.findViewById(views[i])).getText().toString();
				// The pattern is the failure message, so a mismatch names the face that differed.
				assertEquals(patterns[i], new SimpleDateFormat(patterns[i]).format(time.getTime()), text);
				shown.append(' ').append(text);
			}
			System.out.println(shown);
		}
	}
}
