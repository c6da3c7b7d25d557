/*
 * Checks that an encrypted water meter telegram with no key, or a wrong key, for its meter still
 * gives the manufacturer from its plain header, while decoding its records throws
 * DecodingException and logs one failure line per attempt; a telegram cut short must already throw
 * at decode.
 */
package it.fenletec.wmbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WMBusMessageTest {

    @Test
    public void telegramsThatCannotBeReadAreRefused() throws Exception {
        List<String> log = new ArrayList<>();
        byte[] encrypted = Telegrams.water("KAW", "87654321", 0, Telegrams.WATER_RECORDS, Telegrams.KEY);
        Map<String, byte[]> wrongKey = Map.of("87654321", HexUtils.hexToBytes("0F0E0D0C0B0A09080706050403020100"));
        for (Map<String, byte[]> keys : List.of(Map.<String, byte[]>of(), wrongKey)) {
            WMBusMessage message = WMBusMessage.decode(encrypted, null, keys, RadioModel.MBWBLUE, log::add);
            assertEquals("KAW", message.getSecondaryAddress().getManufacturerId());
            try {
                message.getVariableDataResponse().decode();
                fail("decoded without its key");
            } catch (DecodingException expected) {
                // told below
            }
        }
        assertEquals(List.of("MBWBLUE: decryption failed for KAW 87654321 (no key)",
                "MBWBLUE: decryption failed for KAW 87654321 (wrong key?)"), log);

        try { // a cut telegram
            // The full telegram has a 15-byte header and 32 encrypted bytes (17 record bytes plus
            // 2 filler bytes, padded to two AES blocks), so 20 bytes keep only 5 of them; the log
            // stays at its two lines, so nothing is logged for a cut telegram.
            WMBusMessage.decode(java.util.Arrays.copyOf(encrypted, 20), null, null, RadioModel.MBWBLUE, log::add);
            fail();
        } catch (DecodingException expected) {
            assertEquals(2, log.size());
        }
    }
}
