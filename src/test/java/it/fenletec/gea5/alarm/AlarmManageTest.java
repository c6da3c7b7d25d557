/*
 * Checks how AlarmManage turns a numeric alarm or status code and a manufacturer code into an
 * ordered list of SingleAlarm entries. Each test calls getAlarmDescription or getStatusDescription
 * on the shared instance and compares the whole list, value and description together, so both
 * content and order are checked.
 */
package it.fenletec.gea5.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AlarmManageTest {
    /**
     * JUnit builds a new test class instance for each test method, so every test gets its own
     * AlarmManage.
     */
    private final AlarmManage alarms = new AlarmManage();

    /**
     * Flattens each entry to "val desc" so one equals checks both fields and their order; an empty
     * description leaves a trailing space, as in "0 ".
     */
    private static List<String> descriptions(ArrayList<SingleAlarm> list) {
        List<String> ret = new ArrayList<>();
        for (SingleAlarm item : list) {
            ret.add(item.val + " " + item.desc);
        }
        return ret;
    }

    @Test
    public void errorFlagsAreDecodedBitByBitForManufacturersWithoutTable() {
        // 0x8005 is 32768 + 4 + 1, so bits 15, 2 and 0 are set; each entry carries the bit's
        // weight as its value, in ascending bit order.
        assertEquals(List.of("1 Bit 0", "4 Bit 2", "32768 Bit 15"),
                descriptions(alarms.getAlarmDescription(0x8005, "ITU")));
    }

    @Test
    public void statusWordKeepsTheApplicationFieldWhole() {
        // 0x13: application status 3 and the temporary error flag
        assertEquals(List.of("3 Abnormal situation", "16 Temporary error"),
                descriptions(alarms.getStatusDescription(0x13, "BMT")));
    }

    @Test
    public void axiomaTakesTheLargestValuesFirst() {
        // For 150 the expected list starts with the 144 entry and then gives the 4 entry.
        assertEquals(List.of("144 Temporary Error - Freeze", "4 Low Battery"),
                descriptions(alarms.getStatusDescription(150, "AXI")));
    }

    @Test
    public void diehlReturnsTheEntryBeforeTheFirstThresholdAboveTheCode() {
        // 50 has no entry of its own and is expected to give the 40 entry, while 8 matches exactly
        // and 0 gives an entry with an empty description.
        assertEquals(List.of("40 It was shot underflow"),
                descriptions(alarms.getAlarmDescription(50, "DME")));
        assertEquals(List.of("8 There is fraud"), descriptions(alarms.getAlarmDescription(8, "DME")));
        assertEquals(List.of("0 "), descriptions(alarms.getAlarmDescription(0, "DME")));
    }

    @Test
    public void unknownManufacturerGivesNoAlarm() {
        // The result is an empty list, not null; ITU, decoded bit by bit for alarms above, gives
        // no status entries.
        assertTrue(alarms.getAlarmDescription(7, "XYZ").isEmpty());
        assertTrue(alarms.getStatusDescription(7, "ITU").isEmpty());
    }
}
