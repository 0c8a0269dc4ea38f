/*
 * Checks ReleaseCodeQueue's ordering, duplicate handling, expiry after a day and its string round
 * trip.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;

import com.fendabex.peltevex.util.ReleaseCodeQueue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ReleaseCodeQueueTest {

	private static Date hoursAgo(int hours) {
		// The long constant keeps hours * 3600000 in long arithmetic.
		return new Date(System.currentTimeMillis() - hours * 3600000L);
	}

	@Test
	public void listsNewestFirstOnceEachAndDropsCodesOlderThanADayOnPush() {
		ReleaseCodeQueue queue = new ReleaseCodeQueue();
		// c and d share a timestamp, so their mutual order is left open and checked sorted below.
		Date sameTime = hoursAgo(23);
		queue.pushReleaseCode("c", sameTime);
		queue.pushReleaseCode("d", sameTime);
		queue.pushReleaseCode("a", hoursAgo(1));
		queue.pushReleaseCode("b", hoursAgo(2));
		queue.pushReleaseCode("b"); // pushed again: keeps its first time
		// At 25 hours old, "old" is dropped when pushed.
		queue.pushReleaseCode("old", hoursAgo(25));

		List<String> codes = queue.releaseCodes();
		assertEquals(Arrays.asList("a", "b"), codes.subList(0, 2));
		assertEquals(Arrays.asList("c", "d"), codes.subList(2, codes.size()).stream().sorted().toList());
	}

	@Test
	public void readsBackWhatItWritesAndStampsCodesWithoutTime() {
		ReleaseCodeQueue queue = new ReleaseCodeQueue();
		queue.pushReleaseCode("x", hoursAgo(2));
		queue.pushReleaseCode("y", hoursAgo(1));

		ReleaseCodeQueue copy = new ReleaseCodeQueue();
		// z has no time, so it is stamped now and listed first, ahead of y and x read back from
		// toString.
		copy.copyFromString(queue.toString() + ",z");
		assertEquals(Arrays.asList("z", "y", "x"), copy.releaseCodes());
	}
}
