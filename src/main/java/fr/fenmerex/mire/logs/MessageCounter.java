package fr.fenmerex.mire.logs;

import java.util.Calendar;

/**
 * Comptabilise les messages remontes dans les logs
 */
public class MessageCounter {

	private static final int TIME_SEGMENT_LENGTH = 1000 * 60; // 60 secondes

	private static final int SEGMENT_COUNT = 60;

	private static final int SGMS_PERIOD_1 = 5; // 5 min

	private static final int SGMS_PERIOD_2 = 30; // 30 min

	/** Jour de l'erreur */
	private int day;

	/** Chiffre de l'erreur sur la jounee */
	private int errorsPerDay;

	/** Chiffre de l'erreur par segment de TIME_SEGMENT_LENGTH millisecondes */
	private int[] errorsPerSegment;

	/** Segment of last error */
	private int lastErrorSegment;

	/** Timestamp for last error */
	private long lastErrorTime;

	public MessageCounter() {
		day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		errorsPerDay = 0;
		// The 60 one-minute buckets form a ring covering the last hour. A bucket index is the
		// number of minutes since the epoch modulo 60.
		errorsPerSegment = new int[SEGMENT_COUNT];
		lastErrorSegment = 0;
		lastErrorTime = 0;
	}

	protected void increment() {

		synchronized (this) {
			resetDayIfNeeded();
			errorsPerDay++;
			long currentTime = System.currentTimeMillis();
			// Example: at 3 723 000 ms the minute count is 62, so the bucket is 2.
			int currentSegment = (int) ((currentTime / TIME_SEGMENT_LENGTH) % SEGMENT_COUNT);

			// Buckets skipped since the last message must be cleared before counting, or counts
			// from an hour ago would be added to the current window.
			resetSegmentsIfNeeded(currentSegment, currentTime);

			// A bucket first reached in a new minute restarts at 1 rather than being incremented,
			// since it may still hold counts from 60 minutes earlier.
			if (currentSegment != lastErrorSegment) {
				lastErrorSegment = currentSegment;
				errorsPerSegment[lastErrorSegment] = 1;
			} else {
				errorsPerSegment[lastErrorSegment]++;
			}
			lastErrorTime = currentTime;
		}
	}

	private void resetSegmentsIfNeeded(int currentSegment, long currentTime) {
		if (currentTime - lastErrorTime > TIME_SEGMENT_LENGTH * SEGMENT_COUNT) {
			// something went very wrong or we didn't receive any logs in more
			// than an hour: reset them all
			for (int i = 0; i < SEGMENT_COUNT; i++) {
				errorsPerSegment[i] = 0;
			}
		} else if (currentTime / TIME_SEGMENT_LENGTH > lastErrorTime / TIME_SEGMENT_LENGTH) {
			// a new minute: reset the segments after lastErrorSegment up to currentSegment
			if (lastErrorSegment < currentSegment) {
				// segments simply need to be reset between lastErrorSegment +1
				// and currentSegment
				for (int i = lastErrorSegment + 1; i <= currentSegment; i++) {
					errorsPerSegment[i] = 0;
				}
			} else if (lastErrorSegment >= currentSegment) {
				// reset segments from the first one up to and including
				// currentSegment as well as all the segments between
				// lastErrorSegment+1 and the last one (wrapping from 59 to 0)
				for (int i = 0; i <= currentSegment; i++) {
					errorsPerSegment[i] = 0;
				}
				for (int i = lastErrorSegment + 1; i < SEGMENT_COUNT; i++) {
					errorsPerSegment[i] = 0;
				}
			}
		}
	}

	private void resetDayIfNeeded() {
		// Only the day of month is compared, so the daily total resets on the first call after the
		// day changes in the default time zone.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if (today != day) {
			synchronized (this) {
				if (today != day) {
					// We are the "thread of the day"
					day = today;
					errorsPerDay = 0;
				}
			}
		}
	}

	/**
	 * Sums the current bucket and the 4 before it for the 5-minute value, then adds the next 25
	 * for the 30-minute value, wrapping below 0. At bucket 2, the 5-minute window is buckets 2, 1,
	 * 0, 59 and 58.
	 */
	public synchronized MessageCount getMessageCount() {
		resetDayIfNeeded();
		MessageCount errCnt = new MessageCount();
		errCnt.setToday(errorsPerDay);
		long currentTime = System.currentTimeMillis();
		int currentSegment = (int) ((currentTime / TIME_SEGMENT_LENGTH) % SEGMENT_COUNT);
		resetSegmentsIfNeeded(currentSegment, currentTime);
		int errsPeriod1 = errorsPerSegment[currentSegment];
		for (int i = 1; i < SGMS_PERIOD_1; i++) {
			if (currentSegment >= i) {
				errsPeriod1 += errorsPerSegment[currentSegment - i];
			} else {
				errsPeriod1 += errorsPerSegment[SEGMENT_COUNT + currentSegment
						- i];
			}
		}
		errCnt.setPeriod1(errsPeriod1);

		int errsPeriod2 = errsPeriod1;
		for (int i = SGMS_PERIOD_1; i < SGMS_PERIOD_2; i++) {
			if (currentSegment >= i) {
				errsPeriod2 += errorsPerSegment[currentSegment - i];
			} else {
				errsPeriod2 += errorsPerSegment[SEGMENT_COUNT
						+ currentSegment - i];
			}
		}
		errCnt.setPeriod2(errsPeriod2);
		return errCnt;
	}
}
