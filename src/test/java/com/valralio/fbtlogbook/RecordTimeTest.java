/*
 * Checks that a Key On record's date and time come from Calendar.getInstance, written as UTC on a
 * 24-hour clock. It does this by pinning that call to a fixed moment half an hour after midnight
 * UTC.
 */
package com.valralio.fbtlogbook;

import android.location.Location;

import com.valralio.fbtlogbook.db.DigitalInputs;
import com.valralio.fbtlogbook.net.APIProcessor;
import com.valralio.fbtlogbook.utils.AppConfig;

import org.junit.Test;
import org.mockito.MockedStatic;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

public class RecordTimeTest {

    @Test
    public void halfPastMidnightUtcIsHourZeroOfThatDay() {
        Calendar halfPastMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        halfPastMidnight.clear();
        halfPastMidnight.set(2026, Calendar.DECEMBER, 18, 0, 30, 0);
        AppConfig appConfig = new AppConfig();
        appConfig.setVehicleid("VH1");

        // CALLS_REAL_METHODS keeps every other Calendar method real; only the no-argument
        // getInstance returns the pinned calendar, and only inside this block.
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenReturn(halfPastMidnight);
            String event = APIProcessor.createKeyOnEvent(appConfig, new Location("gps"), 0, -1,
                    new DigitalInputs(), "");
            assertTrue(event, event.startsWith("Key On,VH1,2026-12-18,00:30:00+00,"));
        }
    }
}
