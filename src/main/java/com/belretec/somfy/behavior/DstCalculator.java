/*
 * Computes daylight-saving intervals for the default time zone over five years, starting one year
 * back, and keeps them in two static arrays of epoch seconds indexed by year. getYearDst probes
 * each year by sampling and bisection, determineDstDates collects the years, and
 * generateDstIntervals turns that list into the shared arrays, joining periods that span a new
 * year. The static initializer runs this once at class load; any later call to
 * generateDstIntervals, including each test in runTestCases, overwrites the same arrays.
 */
package com.belretec.somfy.behavior;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DstCalculator {
	
	private final static String TAG = "DstCalculator";
	
	// dst interval
	public static final int[] dstStartDates = new int[5];
	/**
	 * Slot i belongs to the i-th year of the list, slot 0 being last year; values are milliseconds
	 * divided by 1000 and cast to int, and 0 in both arrays means no DST for that slot.
	 */
	public static final int[] dstEndDates = new int[5];
	
	public static final int HOUR = 60*60*1000; // 1 hour
	public static final int YEAR_COUNT = 5;
	
	static {
		// Runs at class load, so the arrays are filled before other code can read them.
		generateDstIntervals(determineDstDates(YEAR_COUNT));
	}
	
	/**
	 * Log the current time zone and all dst intervals
	 * for debugging purposes
	 */
	public static void logDstInt() {
		TimeZone tz = TimeZone.getDefault();
		Log.i(TAG, "TimeZone: " + tz.getDisplayName() + ", " +
				"UTC offset: " + tz.getRawOffset()/(60*1000) + ", " +
				"DST offset: " + tz.getDSTSavings()/(60*1000));
		Log.i(TAG, "DST Intervals: ");
		for (int i=0;i<dstStartDates.length;i++) {
			Log.i(TAG, "[" + Long.toString(dstStartDates[i]) + ", " + Long.toString(dstEndDates[i]) + "]");
		}
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Log.i(TAG, "DST Intervals (human readable): ");
		for (int i=0;i<dstStartDates.length;i++) {
			Log.i(TAG, "[" + sdf.format(dstStartDates[i]*1000l) + ", " + sdf.format(dstEndDates[i]*1000l) + "]");
		}
	}
	
	/**
	 * Expects YEAR_COUNT entries in year order: the cross-year path reads indices 0 to 4, and the
	 * simple path writes one slot per entry.
	 */
	public static void generateDstIntervals(ArrayList<YearDst> yearDstList) {
		
		// determine whether timezone supports dst at all
		boolean observesDst = false;
		boolean crossYearObservesDst = false;
		for (YearDst yd : yearDstList) {
			if(yd.observesDst()) {
				observesDst = true;
				
				// dstStart after dstStop in one year means DST begins late and ends early, as
				// getYearDst records for a zone in DST on 1 January; one such year sends the whole
				// list down the cross-year path.
				if(yd.dstStart > yd.dstStop) {
					crossYearObservesDst = true;
				}
			}			
		}
		
		if(!observesDst) {
			// dst is not observed
			for(int i=0;i<YEAR_COUNT;i++) {
				dstStartDates[i] = 0;
				dstEndDates[i] = 0;
			}
		} else if(!crossYearObservesDst) {
			// simple case, easy computation
			int index = 0;
			for (YearDst yd : yearDstList) {
				// A start of 101000 ms becomes 101 s; years without DST carry 0 and so land as 0.
				dstStartDates[index] = (int)(yd.dstStart / 1000);
				dstEndDates[index++] = (int)(yd.dstStop / 1000);
			}
		} else {
			// trickier case
			
			for(int i=0;i<YEAR_COUNT;i++) {
				// Each interval starts at year i's dstStart and runs into year i+1, ending at that
				// year's dstStop. TC6 traced: 2015 has start 203000 and stop 103000 while 2014 and
				// 2016 have none, so slot 1 becomes [3, 103], 2015's year start to its stop, and
				// slot 2 becomes [203, 363], its start to its year end.
				if(yearDstList.get(i).observesDst()) {
					// observes DST
					
					if(i != 0 && !yearDstList.get(i-1).observesDst()) {
						// previous year did not observe DST, add (update it) its corresponding DST interval
						dstStartDates[i-1] = (int)(yearDstList.get(i).yearStart / 1000);
						// Slot i-1 was zeroed in the previous pass, so the loop must run forward
						// for this overwrite to stick; the first year's DST before its dstStop has
						// no slot before index 0 and is not recorded.
						dstEndDates[i-1] = (int)(yearDstList.get(i).dstStop / 1000);
					}
					
					// current DST interval
					dstStartDates[i] = (int)(yearDstList.get(i).dstStart / 1000);
					// i < 4 keeps i+1 inside the five entries; the last year, or one followed by a
					// year without DST, ends at its own yearEnd.
					if(i < 4 && yearDstList.get(i+1).observesDst()) {
						dstEndDates[i] = (int)(yearDstList.get(i+1).dstStop / 1000);
					} else {
						// no following year dst
						dstEndDates[i] = (int)(yearDstList.get(i).yearEnd / 1000);
					}
					
				} else {
					// DST not observed
					dstStartDates[i] = 0;
					// A later year may overwrite this slot through the i-1 branch above.
					dstEndDates[i] = 0;
				}
			}
			
		}
		
		// Logs on every call, test cases included.
		logDstInt();
	}
	
	/**
	 * 
	 * @param yearCount number of years for which to provide time zone + dst info for the current default time zone
	 */
	public static ArrayList<YearDst> determineDstDates(int yearCount)
	{
		ArrayList<YearDst> ret = new ArrayList<DstCalculator.YearDst>(yearCount);
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Starting one year back puts last year in slot 0; with yearCount 5 and Calendar year Y
		// the list holds Y-1 to Y+3.
		currentYear -= 1; // 1 year back
		
		for (int i=0;i<yearCount;i++)
		{
			ret.add(getYearDst(currentYear + i));
			System.out.println(ret.get(i));
		}
		
		return ret;
	}
	
	
	/**
	 * Find time stamp where timezone dst changed
	 */
	private static long findDstChangeTs(long leftTs, long rightTs, TimeZone tz) 
	{
		long resolution = 1800000l; // 30 mins, should satisfy most of the requirements
		// Bisects the bracket, moving leftTs while the midpoint has the DST state leftTs started
		// with, until the gap is under 30 minutes; one change is assumed between the bounds. Each
		// pass halves the gap, so half a year, about 1.6e10 ms, takes about 14 passes.
		boolean leftInDst = tz.inDaylightTime(new Date(leftTs));
		
		boolean approxFound = false;
		while(!approxFound) {
			long currentTs = leftTs + (rightTs - leftTs) / 2;
			if(leftInDst == tz.inDaylightTime(new Date(currentTs))) {
				// same DST state as the left bound
				leftTs = currentTs;
			} else {
				// DST state differs from the left bound
				rightTs = currentTs;
			}
			
			// test if we are approximate enough
			if((rightTs - leftTs) < resolution) {
				approxFound = true;
			}
		}
		
		// Results snap to whole hours of epoch time, that is UTC hours: entering DST, a left bound
		// of 01:50 becomes 01:00 plus one hour, 02:00; leaving, a right bound of 01:10 becomes
		// 01:00.
		if(!leftInDst) {
			// entering DST
			// round the left bound down to a full hour, then add one hour
			return (leftTs - leftTs%HOUR + HOUR);
		} else {
			// round the right bound down to a full hour
			return (rightTs - rightTs%HOUR);
		}
	}
	
	/**
	 * @param year for which to fetch dst
	 */
	private static YearDst getYearDst(int year)
	{
		
		// Reads the default zone on each call, so a zone change between calls shows up in later
		// years only.
		TimeZone tz = TimeZone.getDefault();
		
		System.out.println("Timezone: " + tz.getID());
		
		// Locate dst start/dst stop
		// For simplicity year start time is assumed to be 0:00 of the year
		
		Calendar cal = Calendar.getInstance();
		// clear() drops the fields getInstance filled in, so only year, month and day are set and
		// the time is local midnight of that day.
		cal.clear();
		cal.set(year, Calendar.JANUARY, 1);
		
		long yearStart = cal.getTimeInMillis();
		cal.clear();
		cal.set(year, Calendar.DECEMBER, 31);
		// yearEnd is midnight at the start of 31 December, so the last day of the year lies
		// outside the probed range.
		long yearEnd = cal.getTimeInMillis();
		
		YearDst ydst = new YearDst(yearStart, yearEnd, year);
		
		// A zone whose getDSTSavings is 0 leaves dstStart and dstStop at 0, which observesDst
		// reads as no DST.
		if(tz.getDSTSavings() == 0) {
			Log.i(TAG, "Timezone " + tz.getID() + " doesn't observe DST.");
			return ydst; // no DST
		}
		
		
		long yearMiddle = yearStart + (yearEnd - yearStart) / 2;
	
		// Three samples decide the case: if start, middle and end share a state the year is wholly
		// in or out of DST; otherwise one change is assumed in each half.
		if(tz.inDaylightTime(new Date(yearStart)) == tz.inDaylightTime(new Date(yearEnd)) && 
				tz.inDaylightTime(new Date(yearEnd)) == tz.inDaylightTime(new Date(yearMiddle))) {
			if(!tz.inDaylightTime(new Date(yearStart))) {
				return ydst; // no DST this year
			}
			// year is all in dst
			Log.i(TAG, "Timezone " + tz.getID() + " is all-year DST.");		
			ydst.dstStart = ydst.yearStart;
			ydst.dstStop = ydst.yearEnd;
			return ydst;
		} else {
			// A zone in DST on 1 January ends DST in the first half and starts it in the second,
			// leaving dstStart > dstStop, which generateDstIntervals treats as cross-year.
			if(tz.inDaylightTime(new Date(yearStart))) {
				// dst stop first
				ydst.dstStop = findDstChangeTs(yearStart, yearMiddle, tz);
				ydst.dstStart = findDstChangeTs(yearMiddle, yearEnd, tz);
			} else {
				// dst start first
				ydst.dstStart = findDstChangeTs(yearStart, yearMiddle, tz);
				ydst.dstStop = findDstChangeTs(yearMiddle, yearEnd, tz);
			}
		}
		return ydst;
	}
	
	
	/**
	 * Probe result for one year: bounds and DST change points in epoch milliseconds, with 0 in
	 * dstStart or dstStop meaning no DST.
	 */
	public static class YearDst
	{
		// times in UTC
		public long yearStart, yearEnd, dstStart, dstStop;
		public int year;
		
		/**
		 * One formatter shared by all instances, set to UTC in the static block below and used
		 * only by toString.
		 */
		protected static SimpleDateFormat sdf = new SimpleDateFormat();
		static {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		public YearDst(long yearStart, long yearEnd, int year) {
			this.yearStart = yearStart;
			this.yearEnd = yearEnd;
			this.year = year;
			this.dstStart = 0;
			this.dstStop = 0;
		}
		
		public YearDst(long dstStart, long dstStop, long yearStart, long yearEnd, int year) {
			this.dstStart = dstStart;
			this.dstStop = dstStop;
			this.yearStart = yearStart;
			this.yearEnd = yearEnd;
			this.year = year;
		}
		
		@Override
		public String toString() {
			return "YearDst [year=" + year + ", dstStart=" + sdf.format(new Date(dstStart)) + ", dstStop=" + sdf.format(new Date(dstStop)) + "]";
		}
		
		public final boolean observesDst() {
			// 0 is the no-change sentinel, so both points must be non-zero.
			return dstStart != 0 && dstStop != 0;
		}
		
		public final boolean allYearDst() {
			// getYearDst marks an all-DST year by setting the change points to the year bounds,
			// which is what this compares.
			return observesDst() && dstStart == yearStart && dstStop == yearEnd;
		}
	}

	/**
	 * Feeds hand-made YearDst lists through generateDstIntervals and logs whether the shared
	 * arrays hold the expected seconds; inputs are multiples of 1000 ms, so each expected number
	 * is the millisecond value divided by 1000.
	 */
	public static void runTestCases() {
		
		int[] tmpStarts = null;
		int[] tmpEnds = null;
		boolean testPass = false;
		
		// DST every year, no cross year DST
		ArrayList<YearDst> testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(101000l,201000l,1000l,361000l,2013));
		testCase.add(new YearDst(102000l,202000l,2000l,362000l,2014));
		testCase.add(new YearDst(103000l,203000l,3000l,363000l,2015));
		testCase.add(new YearDst(104000l,204000l,4000l,364000l,2016));
		testCase.add(new YearDst(105000l,205000l,5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		// tmpStarts and tmpEnds alias the static arrays, so each check reads what the latest
		// generateDstIntervals call wrote.
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 101 && tmpEnds[0] == 201 &&
					tmpStarts[1] == 102 && tmpEnds[1] == 202 &&
					tmpStarts[2] == 103 && tmpEnds[2] == 203 &&
					tmpStarts[3] == 104 && tmpEnds[3] == 204 &&
					tmpStarts[4] == 105 && tmpEnds[4] == 205;
		Log.i(TAG, "TC1 pass: " + testPass);
		
		// no cross year DST, no DST in 2014, 2016 and 2017
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(101000l,201000l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l,  2000l,362000l,2014));
		testCase.add(new YearDst(103000l,203000l,3000l,363000l,2015));
		testCase.add(new YearDst(0l,0l, 4000l,364000l,2016));
		testCase.add(new YearDst(0l,0l, 5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 101 && tmpEnds[0] == 201 &&
					tmpStarts[1] == 0 && tmpEnds[1] == 0 &&
					tmpStarts[2] == 103 && tmpEnds[2] == 203 &&
					tmpStarts[3] == 0 && tmpEnds[3] == 0 &&
					tmpStarts[4] == 0 && tmpEnds[4] == 0;
		Log.i(TAG, "TC2 pass: " + testPass);
		
		// no DST in 2013 and 2014
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(0l,0l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l, 2000l,362000l,2014));
		testCase.add(new YearDst(103000l,203000l,3000l,363000l,2015));
		testCase.add(new YearDst(104000l,204000l, 4000l,364000l,2016));
		testCase.add(new YearDst(105000l,205000l, 5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 0 && tmpEnds[0] == 0 &&
					tmpStarts[1] == 0 && tmpEnds[1] == 0 &&
					tmpStarts[2] == 103 && tmpEnds[2] == 203 &&
					tmpStarts[3] == 104 && tmpEnds[3] == 204 &&
					tmpStarts[4] == 105 && tmpEnds[4] == 205;
		Log.i(TAG, "TC3 pass: " + testPass);
		
		// no DST in 2014, all-year DST in 2015
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(101000l,201000l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l, 2000l,362000l,2014));
		testCase.add(new YearDst(3000l,363000l,3000l,363000l,2015));
		testCase.add(new YearDst(104000l,204000l,4000l,364000l,2016));
		testCase.add(new YearDst(105000l,205000l,5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 101 && tmpEnds[0] == 201 &&
					tmpStarts[1] == 0 && tmpEnds[1] == 0 &&
					tmpStarts[2] == 3 && tmpEnds[2] == 363 &&
					tmpStarts[3] == 104 && tmpEnds[3] == 204 &&
					tmpStarts[4] == 105 && tmpEnds[4] == 205;
		Log.i(TAG, "TC4 pass: " + testPass);
		
		
		// cross year DST every year
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(201000l,101000l,1000l,361000l,2013));
		testCase.add(new YearDst(202000l,102000l, 2000l,362000l,2014));
		testCase.add(new YearDst(203000l,103000l,3000l,363000l,2015));
		testCase.add(new YearDst(204000l,104000l,4000l,364000l,2016));
		testCase.add(new YearDst(205000l,105000l,5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		// Each slot runs from its year's start to the next year's stop, so slot 0 is [201, 102];
		// the last slot ends at its own yearEnd, 365000 ms or 365.
		testPass =	tmpStarts[0] == 201 && tmpEnds[0] == 102 &&
					tmpStarts[1] == 202 && tmpEnds[1] == 103 &&
					tmpStarts[2] == 203 && tmpEnds[2] == 104 &&
					tmpStarts[3] == 204 && tmpEnds[3] == 105 &&
					tmpStarts[4] == 205 && tmpEnds[4] == 365;
		Log.i(TAG, "TC5 pass: " + testPass);
		
		
		// cross year DST, no DST in 2014 and 2016
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(201000l,101000l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l, 2000l,362000l,2014));
		testCase.add(new YearDst(203000l,103000l,3000l,363000l,2015));
		testCase.add(new YearDst(0l,0l, 4000l,364000l,2016));
		testCase.add(new YearDst(205000l,105000l, 5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 201 && tmpEnds[0] == 361 &&
					tmpStarts[1] == 3 && tmpEnds[1] == 103 &&
					tmpStarts[2] == 203 && tmpEnds[2] == 363 &&
					tmpStarts[3] == 5 && tmpEnds[3] == 105 &&
					tmpStarts[4] == 205 && tmpEnds[4] == 365;
		Log.i(TAG, "TC6 pass: " + testPass);
		
		// cross year DST, no DST in 2013, 2014 and 2015
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(0l,0l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l, 2000l,362000l,2014));
		testCase.add(new YearDst(0l,0l,3000l,363000l,2015));
		testCase.add(new YearDst(204000l,104000l,4000l,364000l,2016));
		testCase.add(new YearDst(205000l,105000l,5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		// 2016 observes DST after 2015 did not, so slot 2 becomes [4, 104], 2016's year start to
		// its stop.
		testPass =	tmpStarts[0] == 0 && tmpEnds[0] == 0 &&
					tmpStarts[1] == 0 && tmpEnds[1] == 0 &&
					tmpStarts[2] == 4 && tmpEnds[2] == 104 &&
					tmpStarts[3] == 204 && tmpEnds[3] == 105 &&
					tmpStarts[4] == 205 && tmpEnds[4] == 365;
		Log.i(TAG, "TC7 pass: " + testPass);
		
		// cross year DST, no DST in 2014, all-year DST in 2015
		testCase = new ArrayList<>(YEAR_COUNT);
		testCase.add(new YearDst(201000l,101000l,1000l,361000l,2013));
		testCase.add(new YearDst(0l,0l, 2000l,362000l,2014));
		testCase.add(new YearDst(3000l,363000l,3000l,363000l,2015));
		testCase.add(new YearDst(204000l,104000l,4000l,364000l,2016));
		testCase.add(new YearDst(205000l,105000l,5000l,365000l,2017));
		generateDstIntervals(testCase);
		
		tmpStarts = DstCalculator.dstStartDates;
		tmpEnds = DstCalculator.dstEndDates;
		testPass =	tmpStarts[0] == 201 && tmpEnds[0] == 361 &&
					tmpStarts[1] == 3 && tmpEnds[1] == 363 &&
					tmpStarts[2] == 3 && tmpEnds[2] == 104 &&
					tmpStarts[3] == 204 && tmpEnds[3] == 105 &&
					tmpStarts[4] == 205 && tmpEnds[4] == 365;
		Log.i(TAG, "TC8 pass: " + testPass);
		
		// Regenerates intervals for the real default zone, since the tests above left test values
		// in the shared arrays.
		generateDstIntervals(determineDstDates(YEAR_COUNT));
				
		
	}
	
}
