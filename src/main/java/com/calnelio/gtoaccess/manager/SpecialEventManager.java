/*
 * Picks a holiday or birthday icon for today. isSpecialEvent compares each name in eventNames with
 * today's date string and with the holiday titles that readCalendarEvents pulls from the device
 * calendar. isBirthday checks a birthday string's month-and-day prefix against today. A match
 * comes back as a SpecialEvent carrying a drawable resource id, and no match comes back as null.
 */
package com.calnelio.gtoaccess.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.gtoaccess.entrematic.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SpecialEventManager {
	private static final String tag = SpecialEvent.class.getSimpleName();
	private static SpecialEventManager instance = null;


	private String[] eventNames = {"New Year's Day", "Martin Luther King Jr. Day", "Presidents' Day", "April 1", "Memorial Day", "Independence Day", "Labor Day",
									"Halloween", "Veterans Day", "Thanksgiving Day", "Christmas Day"};
	/**
	 * Index-aligned with eventNames; the extra last icon is the birthday one that isBirthday uses.
	 */
	private Integer[] eventIcons = {R.drawable.new_year, R.drawable.mlk, R.drawable.presidents, R.drawable.april_first, R.drawable.memorial, R.drawable.july_fourth,
										R.drawable.labor, R.drawable.halloweeen, R.drawable.veterans, R.drawable.thanksgiving, R.drawable.christmas, R.drawable.birthday};
	
	public static SpecialEventManager getInstance() {
		if (instance == null) {
			instance = new SpecialEventManager();
		}
		return instance;
	}
	
	public class SpecialEvent {
		private Integer resId;

		public Integer getResId() {
			return resId;
		}

		public void setResId(Integer resId) {
			this.resId = resId;
		}
	}
	
	public SpecialEvent isBirthday(String birthday) {
		try {
			if (!birthday.isEmpty()) {
				// Today is formatted both padded and unpadded, e.g. March 5 gives "03/05/" and
				// "3/5/". A birthday of "3/5/1990" fails the six-character padded prefix "3/5/19"
				// but matches the four-character "3/5/".
				SimpleDateFormat dateFormatMMDD = new SimpleDateFormat("MM/dd/", Locale.US);
				SimpleDateFormat dateFormatMDDY = new SimpleDateFormat("M/d/", Locale.US);
				String todayMMDD = dateFormatMMDD.format(new Date());
				String todayMDDY = dateFormatMDDY.format(new Date());
				String birthdayMMDD = birthday.substring(0,todayMMDD.length());
				String birthdayMDDY = birthday.substring(0,todayMDDY.length());
				if (todayMMDD.equals(birthdayMMDD) || todayMDDY.equals(birthdayMDDY)) {
					SpecialEvent event = new SpecialEvent();
					event.setResId(eventIcons[eventIcons.length-1]);
					return event;
				}
			}
		}
		catch (StringIndexOutOfBoundsException e) {
			// A birthday shorter than six characters throws here and yields null; a null birthday
			// is not caught.
			Log.e(tag, e.getMessage(), e);
		}

		return null;
	}
	
	public SpecialEvent isSpecialEvent(Context context) {
		// Formatted like "April 1" in the default locale. A name matching today stops the scan,
		// while a calendar title match returns at once.
		String today = new SimpleDateFormat("MMMM d").format(new Date());

		SpecialEvent event = null;
		
		// Looks in calendar events
		ArrayList<String> calendarEvents = readCalendarEvents(context);
		for (int i = 0; i < eventNames.length; i++) {
			if (eventNames[i].equals(today)) {
				event = new SpecialEvent();
				event.setResId(eventIcons[i]);
				break;
			}					
			for (int j=0; j < calendarEvents.size(); j++) {
				if (eventNames[i].equals(calendarEvents.get(j))) {
					event = new SpecialEvent();
					event.setResId(eventIcons[i]);
					return event;
				}					
			}
		}
		
		return event;
	}

	
	public ArrayList<String> readCalendarEvents(Context context) {
		ArrayList<String> events = new ArrayList<String>();
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// setTimeZone keeps the instant, so the fields set below give 00:00:00.000 and
			// 23:59:59 of the current GMT date.
			c.setTimeZone(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			long start = c.getTimeInMillis();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			long end = c.getTimeInMillis();
			
			// Desired date range: start and end of today
			String[] bargs = new String[2];
			bargs[0] = Long.toString(start);
			bargs[1] = Long.toString(end);
	
			// Submit the query
			Cursor cur =  context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), 
                              new String[] { "calendar_id", "calendar_displayName","title"}, 
                              "dtstart >= ? AND dtstart<= ?",
                              bargs, 
                              null);
	
			try {
			cur.moveToFirst();
			
			int count = cur.getCount();
			String[] val = new String[count];
			for (int i=0; i < count; i++) {
				String calendarProject = cur.getString(1);				
				// Only rows from the calendar with this display name contribute their titles.
				if (calendarProject.equals("Holidays in United States")) {
					String calendarTitle = cur.getString(2);
					events.add(calendarTitle);
				}
				
				cur.moveToNext();
			}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		} 
		catch (Exception e) {
			// Any failure, including a null cursor, is logged, and the titles gathered so far are
			// returned, possibly none.
			Log.e(tag, e.getMessage());
		}
		return events;
	}
}
