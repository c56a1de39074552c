/*
 * Draws the current time and date into a home-screen widget and keeps it current. Each update
 * builds one RemoteViews from a single Calendar and pushes it to every given widget id. It then
 * sets an alarm for the start of the next minute. That alarm's broadcast is this class's own
 * update action carrying the same ids, so it calls onUpdate again. onDisabled cancels the alarm by
 * rebuilding a matching PendingIntent; extras play no part in matching, so null ids still find it.
 */
package com.bravivik.blogspot.battlestarclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import java.util.Calendar;

/**
 * The home-screen clock: shows the time and date, and asks to be updated again at the start of the next minute.
 */
public class ClockWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Calendar now = Calendar.getInstance();
		// Read on every update, so a change to the system 12/24 setting shows at the next minute.
		boolean is24Hour = DateFormat.is24HourFormat(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main);
		views.setTextViewText(R.id.Hours, DateFormat.format(is24Hour ? "HH" : "hh", now));
		views.setTextViewText(R.id.Minutes, DateFormat.format("mm", now));
		views.setTextViewText(R.id.AM_PM, is24Hour ? "" : DateFormat.format("a", now));
		views.setTextViewText(R.id.Day, DateFormat.format(context.getString(R.string.day_format), now));
		views.setTextViewText(R.id.DayNumber, DateFormat.format(context.getString(R.string.day_number_format), now));
		views.setTextViewText(R.id.Month, DateFormat.format(context.getString(R.string.month_format), now));
		views.setTextViewText(R.id.Year, DateFormat.format(context.getString(R.string.year_format), now));
		appWidgetManager.updateAppWidget(appWidgetIds, views);

		// Reuses the Calendar after formatting, so the faces must be set first; rounding forward
		// turns 10:41:37.250 into 10:42:00.000.
		now.add(Calendar.MINUTE, 1);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		// Setting an alarm with an equal PendingIntent replaces the earlier one, so at most one
		// update is pending.
		alarmManager(context).set(AlarmManager.RTC, now.getTimeInMillis(), nextUpdate(context, appWidgetIds));
	}

	@Override
	public void onDisabled(Context context)
	{
		alarmManager(context).cancel(nextUpdate(context, null));
	}

	private static AlarmManager alarmManager(Context context)
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The update broadcast for the given widgets; one for any widgets, as the extras do not tell intents apart.
	 */
	private static PendingIntent nextUpdate(Context context, int[] appWidgetIds)
	{
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, ClockWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent but swaps in the newest ids, so each alarm
		// updates the widgets its onUpdate was given.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
