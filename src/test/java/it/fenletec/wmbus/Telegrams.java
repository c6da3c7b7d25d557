package it.fenletec.wmbus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds wM-Bus telegrams (EN 13757-4, short header, no CRC blocks) as a receiver hands them on. */
public final class Telegrams {
    /** VOLUME 123456 l, VOLUME of storage 1 100000 l, ERROR_FLAGS 50. */
    public static final String WATER_RECORDS = "041340E20100" + "4413A0860100" + "02FD173200";
    public static final String KEY = "000102030405060708090A0B0C0D0E0F";

    private Telegrams() {
    }

    /** A water meter telegram; encrypted with AES-128-CBC (security mode 5) when key is not null. */
    public static byte[] water(String manufacturer, String id, int status, String records, String key) throws Exception {
        int man = 0;
        for (char c : manufacturer.toCharArray()) {
            man = (man << 5) | (c - 64);
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0); // L, set below
        t.write(0x44); // C: SND_NR
        t.write(man & 0xFF);
        t.write(man >> 8);
        for (int i = 6; i >= 0; i -= 2) {
            t.write(Integer.parseInt(id.substring(i, i + 2), 16));
        }
        t.write(0x01); // version
        t.write(0x07); // water
        t.write(0x7A); // CI: short header
        int access = 0x2A;
        t.write(access);
        t.write(status);
        byte[] data = HexUtils.hexToBytes(records);
        if (key == null) {
            t.write(0);
            t.write(0);
        } else {
            byte[] plain = new byte[(data.length + 2 + 15) / 16 * 16];
            Arrays.fill(plain, (byte) 0x2F);
            System.arraycopy(data, 0, plain, 2, data.length);
            byte[] iv = new byte[16];
            System.arraycopy(t.toByteArray(), 2, iv, 0, 8);
            Arrays.fill(iv, 8, 16, (byte) access);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(key), "AES"), new IvParameterSpec(iv));
            data = cipher.doFinal(plain);
            t.write((data.length / 16) << 4);
            t.write(0x05);
        }
        t.write(data);
        byte[] telegram = t.toByteArray();
        telegram[0] = (byte) (telegram.length - 1);
        return telegram;
    }
}
