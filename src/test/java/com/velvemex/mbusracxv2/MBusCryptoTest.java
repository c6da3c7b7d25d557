package com.velvemex.mbusracxv2;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MBusCryptoTest {

    @Test
    public void aMacThatDoesNotMatchIsNotJudgedOnAnEarlierPlaintext() {
        MBusCrypto crypto = new MBusCrypto(RuntimeEnvironment.getApplication(), null);
        byte[] in = new byte[32];
        // the output still holds an earlier telegram's plaintext, which starts with 2F 2F
        byte[] out = new byte[32];
        out[0] = '/';
        out[1] = '/';
        // the MAC does not match
        assertFalse(crypto.MBusCryptoAESCMACDecipher(in, 0, 32, out));
    }
}
