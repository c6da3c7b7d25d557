/*
 * Keeps a 32000-byte key store in memory, loads it at construction from an app-private file
 * decrypted with AES-CBC under KeyFileKey, and writes it back encrypted through Destroy. The store
 * holds four key tables of 32-byte slots (two general tables, one matched on 3 characters, one
 * matched on 8 characters), a table of start/max/length values at offset 31936 and a CRC32 of the
 * first 31996 bytes in the last four; a failed read or a CRC mismatch rebuilds the store with
 * every table empty. MBusCryptoDecipher picks a mode and walks the matching tables through
 * MBusCryptoGetKey. It copies each candidate into Key and calls one mode routine per candidate
 * until one reports a plausible plaintext. The routines share the mutable fields Key, IV, WorkIV,
 * WorkKey, the CMAC buffers and the Cipher field, so a caller sets IV, CTRBCndx, AFLMCR and
 * AFLStartIndx before deciphering and keeps each instance to one thread.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every decipher call rewrites Key, the CMAC fields and the scratch buffers, so a caller must use
 * the output of one call before starting the next.
 */
final class MBusCrypto {
    /**
     * Candidate key for the current attempt; MBusCryptoDecipher copies each stored key into it,
     * only the first 8 bytes for the 64-bit modes, and the mode routines read it from here.
     */
    public byte[] Key;
    /**
     * AES key for the subkey step in MBusCryptoCalcK1 and for the MAC chain in MBusCryptoCompMAC,
     * loaded from Key or CMAC_KMAC as each needs.
     */
    public byte[] WorkKey;
    /**
     * Caller-set IV used by the CBC and CTR modes; CTR overwrites byte CTRBCndx, the CMAC
     * derivations read bytes 2 to 5 and the 64-bit mode folds bytes 0 to 11 into its seed.
     * MBusCryptoKeysRead and MBusCryptoKeysWrite both zero it, so it must be set again after
     * either.
     */
    public byte[] IV;
    /**
     * Zero IV for the one-block AES steps; each user clears it first, since a one-block CBC
     * encryption under a zero IV equals a single raw AES block operation.
     */
    public byte[] WorkIV;
    /**
     * Cleared to zero before each use and encrypted to give the raw material for the subkey.
     */
    public byte[] WorkCMAC_K1;
    /**
     * Subkey from MBusCryptoCalcK1; MBusCryptoCalcK2 doubles it again in place, so after the full
     * CMAC setup it holds the value that masks the last MAC block.
     */
    public byte[] CMAC_K1;
    /**
     * Key that decrypts the payload in the CMAC mode, derived by MBusCryptoCalcKEnc from Key,
     * AFLMCR and IV bytes 2 to 5.
     */
    public byte[] CMAC_KEnc;
    /**
     * 16-byte derivation input that MBusCryptoCalcKEnc builds and masks before encrypting it.
     */
    public byte[] WorkCMAC_KEnc;
    /**
     * MAC key derived by MBusCryptoCalcKMAC; MBusCryptoCompMAC keys every chain step with it.
     */
    public byte[] CMAC_KMAC;
    /**
     * Derivation input for CMAC_KMAC, later reused by MBusCryptoCompMAC as the input block of each
     * chain step.
     */
    public byte[] WorkCMAC_KMAC;
    /**
     * Index in the input array where the MAC-covered region starts; MBusCryptoCompMAC reads a
     * length byte at offset 1 of that region and finds the MAC relative to it.
     */
    public int AFLStartIndx;
    /**
     * 32-bit value written little-endian into bytes 1 to 4 of both derivation blocks.
     */
    public int AFLMCR;
    /**
     * Holds the MAC region: at most 280 copied bytes plus 16 bytes of padding, which fits in 300.
     */
    private byte[] WorkBuffer;
    /**
     * The final MAC block after masking with CMAC_K1.
     */
    private byte[] CMACBlockBuffer1;
    /**
     * Running chain value of the MAC; after the last step its first 8 bytes are compared with the
     * received MAC.
     */
    private byte[] CMACBlockBuffer2;
    /**
     * AES key that encrypts and decrypts the stored key file; it must be 16, 24 or 32 bytes long
     * or both cipher calls throw.
     */
    public byte[] KeyFileKey;
    /**
     * Position in IV that the CTR routine overwrites with the block number; it must lie in 0..15.
     */
    public int CTRBCndx;
    /**
     * Each table has a Start byte offset into KeyArray, a Max slot count and a Len count of used
     * slots, with 32 bytes per slot; key bytes come first and the match string sits at slot offset
     * 16.
     */
    public int KeyGeneral128Start;
    public int KeyGeneral128Max;
    public int KeyGeneral128Len;
    public int KeyGeneral64Start;
    public int KeyGeneral64Max;
    public int KeyGeneral64Len;
    public int KeyManufactStart;
    public int KeyManufactMax;
    public int KeyManufactLen;
    public int KeySerialStart;
    public int KeySerialMax;
    public int KeySerialLen;
    /**
     * Decrypted key store: the tables, then the twelve index values at 31936 to 31983, then the
     * CRC32 at 31996 to 31999.
     */
    public byte[] KeyArray;
    /**
     * Reused by reset() before every CRC computation.
     */
    private CRC32 CRCC;
    private long CRCValue;
    /**
     * 16-bit CRC of the last CTR attempt, kept in 0..0xFFFF by masking.
     */
    private int CRCValue16;
    /**
     * Replaced by a fresh instance before every cryptographic step, so no cipher state carries
     * between steps.
     */
    private Cipher MBCiph;
    private byte[] RDWork;
    /**
     * 256-entry lookup table for the 16-bit CRC in MBusCryptoAESCTRDecipher; the index is the high
     * byte of the running CRC XORed with the input byte.
     */
    private int[] CRCTable = new int[] {  
        0, 15717, 31434, 18351, 62868, 51441, 36702, 45627, 54861, 60200, 44167, 37346, 9177, 7868, 22803, 25718,
        37375, 44186, 60213, 54864, 25707, 22798, 7841, 9156, 18354, 31447, 15736, 29, 45606, 36675,
        51436, 62857, 7835, 9214, 25681, 22836, 60175, 54890, 37317, 44192, 51414, 62899, 45596, 36729,
        15682, 39, 18312, 31469, 36708, 45569, 62894, 51403, 31472, 18325, 58, 15711, 22825, 25676,
        9187, 7814, 44221, 37336, 54903, 60178, 15670, 83, 18428, 31385, 51362, 62919, 45672, 36621,
        60283, 54814, 37297, 44244, 7919, 9098, 25637, 22848, 44233, 37292, 54787, 60262, 22877, 25656,
        9111, 7922, 31364, 18401, 78, 15659, 36624, 45685, 62938, 51391, 9133, 7880, 22887, 25602,
        54841, 60252, 44275, 37270, 62944, 51333, 36650, 45647, 116, 15633, 31422, 18395, 45650, 36663,
        51352, 62973, 18374, 31395, 15628, 105, 25631, 22906, 7893, 9136, 37259, 44270, 60225, 54820,
        31340, 18185, 166, 15811, 36856, 45725, 62770, 51287, 44065, 37188, 55019, 60302, 22965, 25808,
        9087, 7706, 60307, 55030, 37209, 44092, 7687, 9058, 25805, 22952, 15838, 187, 18196, 31345,
        51274, 62767, 45696, 36837, 25847, 22930, 7741, 9048, 37219, 44038, 60329, 54988, 45754, 36831,
        51312, 62741, 18222, 31307, 15844, 129, 62728, 51309, 36802, 45735, 156, 15865, 31318, 18227,
        9029, 7712, 22927, 25834, 54993, 60340, 44059, 37246, 18266, 31295, 15760, 245, 45774, 36779,
        51204, 62817, 37143, 44146, 60381, 54968, 25731, 23014, 7753, 9004, 54949, 60352, 44143, 37130,
        9009, 7764, 23035, 25758, 232, 15757, 31266, 18247, 62844, 51225, 36790, 45779, 22977, 25764,
        8971, 7790, 44117, 37168, 54943, 60410, 36748, 45801, 62790, 51235, 31256, 18301, 210, 15799,
        51262, 62811, 45812, 36753, 15786, 207, 18272, 31237, 7795, 8982, 25785, 23004, 60391, 54914,
        37165, 44104
    };

    //CONSTRUCTORS:
    private Context MainAppContext;
    
    /**
     * Allocates every buffer before calling MBusCryptoKeysRead, which needs Key, IV, KeyArray and
     * CRCC to exist; the new instance then holds either the stored tables or an empty freshly
     * built store.
     */
    public MBusCrypto(Context MAContext, byte[] KFKey)
    {
        //Save passed in values:
        MainAppContext = MAContext;
    
        //Init the variables:
        Key = new byte[16];
        WorkKey = new byte[16];
        IV = new byte[16];
        WorkIV = new byte[16];
        WorkCMAC_K1 = new byte[16];
        CMAC_K1 = new byte[16];
        CMAC_KEnc = new byte[16];
        WorkCMAC_KEnc = new byte[16];
        CMAC_KMAC = new byte[16];
        WorkCMAC_KMAC = new byte[16];
        // 300 bytes leave room for the 280-byte cap in MBusCryptoCompMAC plus 16 padding bytes.
        WorkBuffer = new byte[300];
        CMACBlockBuffer1 = new byte[16];
        CMACBlockBuffer2 = new byte[16];    
        KeyFileKey = new byte[16]; //This is the key that "locks" the key file, this definition is here to keep it from being null
        // A supplied key replaces the array allocated just above, so the caller's array is held by
        // reference and later changes to it affect file encryption.
        if (KFKey != null)
            KeyFileKey = KFKey; //Use the passed in key file key
        else
        {
            //Default key file key (placeholder value)
            KeyFileKey[0] = 0x00; KeyFileKey[1] = 0x00; KeyFileKey[2] = 0x00; KeyFileKey[3] = 0x00;
            KeyFileKey[4] = 0x00; KeyFileKey[5] = 0x00; KeyFileKey[6] = 0x00; KeyFileKey[7] = 0x00;
            KeyFileKey[8] = 0x00; KeyFileKey[9] = 0x00; KeyFileKey[10] = 0x00; KeyFileKey[11] = 0x00;
            KeyFileKey[12] = 0x00; KeyFileKey[13] = 0x00; KeyFileKey[14] = 0x00; KeyFileKey[15] = 0x00;
        }
        CTRBCndx = 0;
        KeyGeneral128Start = 0;
        KeyGeneral128Max = 0;
        KeyGeneral128Len = 0;
        KeyGeneral64Start = 0;
        KeyGeneral64Max = 0;
        KeyGeneral64Len = 0;
        KeyManufactStart = 0;
        KeyManufactMax = 0;
        KeyManufactLen = 0;
        KeySerialStart = 0;
        KeySerialMax = 0;
        KeySerialLen = 0;   
        // 32000 is a multiple of 16 (2000 blocks), which the unpadded CBC calls on the whole store
        // require.
        KeyArray = new byte[32000];
        CRCC = new CRC32();
        
        //Load our key files:
        MBusCryptoKeysRead();
    }
    
    /**
     * Writes the current index fields and tables to the file, then reloads them, so IV is zero
     * afterwards.
     */
    public void Destroy()
    {
        MBusCryptoKeysWrite();
    }           
    
    /**
     * Parses hex digit pairs into bytes; for example "A1F" gives 0xA1 and then 0xF0, because a
     * missing second digit counts as 0 and any non-hex character counts as 0; bytes beyond OutBLen
     * are dropped.
     */
    private void StringToByteArr(String InStr, byte[] OutB, int OutBLen)
    {
        int counter = 0;
        int val = 0;
        int val2 = 0;
        char ch;

        for(counter = 0; counter < InStr.length(); counter++)
        {
            ch = InStr.charAt(counter);
            val = (int)ch;
            if (val < 0)
                val += 256;
            if (val >= '0'  && val <= '9')
                val -= '0';
            else if (val >= 'A'  &&  val <= 'F')
                val -= ('A' - 0x0a);
            else if (val >= 'a'  &&  val <= 'f')
                val -= ('a' - 0x0a);
            else
                val = 0;
            
            // Moves the first digit into the high nibble.
            val *= 0x010;
            
            // Advancing here as well as in the loop header consumes two characters per pass, so
            // the byte index counter/2 is taken from the odd position: 1/2 = 0, 3/2 = 1.
            counter++;
            
            if (counter < InStr.length())
            {
                ch = InStr.charAt(counter);
                val2 = (int)ch;
                if (val2 < 0)
                    val2 += 256;
                if (val2 >= '0'  && val2 <= '9')
                    val2 -= '0';
                else if (val2 >= 'A'  &&  val2 <= 'F')
                    val2 -= ('A' - 0x0a);
                else if (val2 >= 'a'  &&  val2 <= 'f')
                    val2 -= ('a' - 0x0a);
                else
                    val2 = 0;
            }
            else
                val2 = 0;
            val += val2;  
            
            // Guards the output length only; the string itself may be any length.
            if(( counter / 2 ) < OutBLen)
                OutB[( counter / 2 )] = (byte)val;
        }   
    }
    
    /**
     * Copies the low 8 bits of each of the first OutBLen characters; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private void StringToAscArr(String InStr, byte[] OutB, int OutBLen)
    {
        int counter = 0;
        int val = 0;
        char ch = 0;
        
        for(counter = 0; counter < OutBLen; counter++)
        {
            ch = InStr.charAt(counter);
            val = (int)ch;
            OutB[counter] = (byte)val;
        }
    }
    
    /**
     * Rebuilds an empty store in memory only; the file changes only when MBusCryptoKeysWrite runs.
     */
    public void MBusCryptoKeysInit()
    {
        int counter = 0;
        
        //Initialize our RAM Key data:
        for(counter = 0; counter < 32000; counter++)
            KeyArray[counter] = (byte) (counter & 0x0ff);
        
        //Now fill in the index information:
        KeyGeneral128Start = 0;
        // Layout is packed end to end: 10 slots times 32 bytes is 320, where the 64-bit table
        // starts; 5 times 32 plus 320 is 480; 50 times 32 plus 480 is 2080; 933 times 32 plus 2080
        // is 31936, the start of the index table.
        KeyGeneral128Max = 10;
        KeyGeneral128Len = 0;
        KeyGeneral64Start = 320;
        KeyGeneral64Max = 5;
        KeyGeneral64Len = 0;
        KeyManufactStart = 480; //Manufacturer: 0x01E0
        KeyManufactMax = 50;
        KeyManufactLen = 0;
        KeySerialStart = 2080; //Serial: 0x0820
        KeySerialMax = 933;
        KeySerialLen = 0;
        
        //Fill in the Key locations:
        counter = 31936;
        // Each value is stored little-endian, four bytes each; KeySerialStart 2080 (0x0820), for
        // example, becomes 0x20, 0x08, 0x00, 0x00 at 31972 to 31975.
        KeyArray[counter++] = (byte)( KeyGeneral128Start & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeyGeneral64Start & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeyManufactStart & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeySerialStart & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeySerialMax >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeySerialLen >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen >> 24) & 0x0FF);
        //The CRC covers everything before its own 4 bytes at the end of the array
        CRCC.reset();
        // 31996 data bytes plus the 4 CRC bytes fill the 32000-byte array exactly; bytes 31984 to
        // 31995 sit between the index table and the CRC and are still covered.
        CRCC.update( KeyArray, 0, 31996);
        CRCValue = CRCC.getValue();
        counter = 31996;
        KeyArray[counter++] = (byte)( CRCValue & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 24 ) & 0x0FF);
    }
    
    /**
     * Loads and validates the store; whatever goes wrong, it ends with either the file's tables or
     * a fresh empty store, and it never throws.
     */
    public void MBusCryptoKeysRead()
    {
        //Read in the serialized key file:
        FileInputStream FIS;
        try
        {
            // A missing file raises FileNotFoundException, an IOException, so a first run falls
            // through to MBusCryptoKeysInit.
            FIS = MainAppContext.openFileInput("MBusRacXV2Keys");
            // One read call fills as much of the array as it returns; a short or absent remainder
            // shows up below as a CRC mismatch.
            FIS.read( KeyArray );
            FIS.close();
        }
        catch(IOException e)
        {
            //If we had an error reading, just attempt to init the key array (totally out of luck):
            MBusCryptoKeysInit();
            return;
        }
        
        //We have read in the current keys file, load the IV, then decrypt and compare CRC
        IV[0] = 0; IV[1] = 0; IV[2] = 0; IV[3] = 0;
        IV[4] = 0; IV[5] = 0; IV[6] = 0; IV[7] = 0;
        IV[8] = 0; IV[9] = 0; IV[10] = 0; IV[11] = 0;
        IV[12] = 0; IV[13] = 0; IV[14] = 0; IV[15] = 0;
        // Decrypts in place with the IV just zeroed, the same IV MBusCryptoKeysWrite encrypts
        // with; if this throws, the bytes stay as read and the CRC test decides.
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));
            MBCiph.doFinal(KeyArray, 0, 32000, KeyArray, 0);
        }
        catch(Exception e) { 
            
        }
        
        //Now check the CRC:
        CRCValue = MBusCryptoConvertByte4ToLong( KeyArray, 31996);
        // The stored CRC is read as an unsigned little-endian long so it compares directly with
        // CRC32.getValue, which lies in 0 to 2^32-1.
        CRCC.reset();
        CRCC.update(KeyArray, 0, 31996);
        // A mismatch discards the loaded bytes and replaces them with an empty store.
        if(CRCValue != CRCC.getValue())
            MBusCryptoKeysInit();
        else
        {
            //This is a good CRC, pull in the KeyIndex info:
            KeyGeneral128Start = MBusCryptoConvertByte4ToInt(KeyArray, 31936);
            KeyGeneral128Max = MBusCryptoConvertByte4ToInt(KeyArray, 31940);
            KeyGeneral128Len = MBusCryptoConvertByte4ToInt(KeyArray, 31944);
            KeyGeneral64Start = MBusCryptoConvertByte4ToInt(KeyArray, 31948);
            KeyGeneral64Max = MBusCryptoConvertByte4ToInt(KeyArray, 31952);
            KeyGeneral64Len = MBusCryptoConvertByte4ToInt(KeyArray, 31956);
            KeyManufactStart = MBusCryptoConvertByte4ToInt(KeyArray, 31960);
            KeyManufactMax = MBusCryptoConvertByte4ToInt(KeyArray, 31964);
            KeyManufactLen = MBusCryptoConvertByte4ToInt(KeyArray, 31968);
            KeySerialStart = MBusCryptoConvertByte4ToInt(KeyArray, 31972);
            KeySerialMax = MBusCryptoConvertByte4ToInt(KeyArray, 31976);
            KeySerialLen = MBusCryptoConvertByte4ToInt(KeyArray, 31980);
        }
    }
    
    /**
     * Serialises the index fields and the CRC, encrypts the store, writes it, then reloads from
     * the file. The final reload decrypts it back into memory, or rebuilds an empty store if
     * reading fails.
     */
    public void MBusCryptoKeysWrite()
    {
        int counter = 0;
        
        //Fill in the Key locations:
        counter = 31936;
        // Written in the same little-endian order that MBusCryptoKeysRead expects at 31936.
        KeyArray[counter++] = (byte)( KeyGeneral128Start & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Start >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Max >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral128Len >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeyGeneral64Start & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Start >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Max >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyGeneral64Len >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeyManufactStart & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactStart >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactMax >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeyManufactLen >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)( KeySerialStart & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialStart >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeySerialMax >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialMax >> 24 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen & 0x0FF) );
        KeyArray[counter++] = (byte)(( KeySerialLen >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( KeySerialLen >> 24) & 0x0FF);
        //The CRC covers everything before its own 4 bytes at the end of the array
        CRCC.reset();
        // The CRC must be computed after the index table is written, because it covers those
        // bytes.
        CRCC.update( KeyArray, 0, 31996);
        CRCValue = CRCC.getValue();
        counter = 31996;
        KeyArray[counter++] = (byte)( CRCValue & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 8 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 16 ) & 0x0FF);
        KeyArray[counter++] = (byte)(( CRCValue >> 24 ) & 0x0FF);
        
        //Save the keys array out to the key file: Step-1, reset the globals that are fixed (key is a placeholder value)
        Key[0] = 0x00; Key[1] = 0x00; Key[2] = 0x00; Key[3] = 0x00;
        Key[4] = 0x00; Key[5] = 0x00; Key[6] = 0x00; Key[7] = 0x00;
        Key[8] = 0x00; Key[9] = 0x00; Key[10] = 0x00; Key[11] = 0x00;
        Key[12] = 0x00; Key[13] = 0x00; Key[14] = 0x00; Key[15] = 0x00;
        // IV is cleared along with Key, so any IV a caller set for deciphering is gone after a
        // write.
        IV[0] = 0; IV[1] = 0; IV[2] = 0; IV[3] = 0;
        IV[4] = 0; IV[5] = 0; IV[6] = 0; IV[7] = 0;
        IV[8] = 0; IV[9] = 0; IV[10] = 0; IV[11] = 0;
        IV[12] = 0; IV[13] = 0; IV[14] = 0; IV[15] = 0;         
        // From this encryption until the reload, KeyArray holds ciphertext rather than usable
        // keys.
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));
            MBCiph.doFinal(KeyArray, 0, 32000, KeyArray, 0);
        }
        catch(Exception e) { 
            
        }
        
        //Save result to file:
        FileOutputStream FOS;
        try
        {
            // MODE_PRIVATE replaces the previous file contents.
            FOS = MainAppContext.openFileOutput("MBusRacXV2Keys", Context.MODE_PRIVATE);
            FOS.write( KeyArray );
            FOS.close();
        }
        catch(IOException e)
        {
            //Do not do anything if there is a save fail, we'll just loose the change
        }
        
        //Reload the keys:
        MBusCryptoKeysRead();
    }
    
    /**
     * Works as an iterator: KeyIndx is the previous result, -1 to start, and the return is the
     * next usable slot or -1. For types 0 and 1 with Len 3 the results run -1 to 0, 0 to 1, 1 to
     * 2, then 2 to -1.
     */
    public int MBusCryptoGetKey(int KeyType, int KeyIndx, String AdrStr, String ManStr)
    {
        int counter = 0;
        byte[] ManA = new byte[3];
        byte[] ManB = new byte[3];
        byte[] AdrA = new byte[8];
        byte[] AdrB = new byte[8];
    
        switch(KeyType)
        {
        // General slots are returned in order with no matching.
        case 0: //General AES 128 key, return -1 if none left
            if((KeyIndx + 1) < KeyGeneral128Len)
                return(KeyIndx + 1);
            else
                return(-1);
        
        case 1: //General 64 bit key, return -1 if none left
            if((KeyIndx + 1) < KeyGeneral64Len)
                return(KeyIndx + 1);
            else
                return(-1);
        
        case 2: //Manufacturer key, find the next matching Manufacturer code, return -1 if none left         
            // ManStr must have at least 3 characters.
            StringToAscArr(ManStr, ManB, 3);
            for(counter = KeyIndx + 1; counter < KeyManufactLen; counter++)
            {
                // The match text follows the 16 key bytes; slot 2, for example, is compared at 480
                // + 64 + 16 = 560.
                int offset = KeyManufactStart + counter * 32 + 16;
                System.arraycopy(KeyArray, offset, ManA, 0, 3);
                if(Arrays.equals(ManA, ManB) == true)
                    return(counter);
            }
            return(-1);
            
        case 3: //Return associated serial number key, find the next matching Address, return -1 if none left    
            // AdrStr must have at least 8 characters; the eight bytes are compared exactly, so
            // case and padding must match the stored text.
            StringToAscArr(AdrStr, AdrB, 8);
            for(counter = KeyIndx + 1; counter < KeySerialLen; counter++)
            {
                // Slot n of the serial table is compared at 2080 + 32*n + 16.
                int offset = KeySerialStart + counter * 32 + 16;
                System.arraycopy(KeyArray, offset, AdrA, 0, 8);
                if(Arrays.equals(AdrA, AdrB) == true)
                    return(counter);
            }
            return(-1);         
        }
        
        //Unknown key type
        return(-1);
    }
    
    /**
     * Returns true once a candidate key gives a plausible plaintext in BOut; on false, BOut holds
     * the output of the last attempt, or is untouched if no key applied. Types 0 to 2 try the
     * serial, manufacturer and general tables in that order; types 3 and 4 use only the 64-bit
     * table.
     */
    public boolean MBusCryptoDecipher(int DeciphType, byte[] BIn, int BInStart, int BInLen, byte[] BOut, String AdrStr, String ManStr)
    {
        int KeyIndx = -1;
        boolean DeciphResult = false;
        
        //DeciphType 0 = AES CBC
        //1 = AES CTR
        //2 = AES CMAC
        //3 = 64 bit key real data
        //4 = 64 bit key real data prios
        DeciphResult = false;
        // An unknown type matches no case and returns false.
        switch(DeciphType)
        {
        case 0: //Need to search the direct key, manufacturer key, and general key lists
            // The do-while runs at least once so the first lookup starts from -1; the loop stops
            // on a success or when the table is exhausted.
            do          //Search through all serial key's first
            {
                KeyIndx = MBusCryptoGetKey(3, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    // The first 16 bytes of the slot are the key.
                    System.arraycopy(KeyArray, KeySerialStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            if(DeciphResult == true)
                return(DeciphResult);           
            
            // Reset so the next table is searched from its first slot.
            KeyIndx = -1; 
            do          //Search through all Manufacture specific keys
            {
                KeyIndx = MBusCryptoGetKey(2, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyManufactStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));
            if(DeciphResult == true)
                return(DeciphResult);
                        
            KeyIndx = -1;
            do          //Search through all General keys
            {
                KeyIndx = MBusCryptoGetKey(0, KeyIndx, AdrStr, ManStr); 
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyGeneral128Start + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
                }
                
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            break;
            
        // Same three-table search as the CBC case, using the CTR routine.
        case 1: //Need to search the direct key, manufacturer key, and general key lists
            do          //Search through all serial key's first
            {
                KeyIndx = MBusCryptoGetKey(3, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeySerialStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            if(DeciphResult == true)
                return(DeciphResult);           
            
            KeyIndx = -1; 
            do          //Search through all Manufacture specific keys
            {
                KeyIndx = MBusCryptoGetKey(2, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyManufactStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            if(DeciphResult == true)
                return(DeciphResult);
                        
            KeyIndx = -1;           
            do          //Search through all General keys
            {
                KeyIndx = MBusCryptoGetKey(0, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyGeneral128Start + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            break;          
        
        // Same three-table search, using the CMAC routine, which also derives its keys from each
        // candidate.
        case 2: //Need to search the direct key, manufacturer key, and general key lists
            do          //Search through all serial key's first
            {
                KeyIndx = MBusCryptoGetKey(3, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeySerialStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            if(DeciphResult == true)
                return(DeciphResult);           
            
            KeyIndx = -1; 
            do          //Search through all Manufacture specific keys
            {
                KeyIndx = MBusCryptoGetKey(2, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyManufactStart + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));                 
            if(DeciphResult == true)
                return(DeciphResult);
                        
            KeyIndx = -1;
            do          //Search through all General keys
            {
                KeyIndx = MBusCryptoGetKey(0, KeyIndx, AdrStr, ManStr); 
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyGeneral128Start + KeyIndx * 32, Key, 0, 16);
                    DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));         
            break;
            
        // The false flag makes the routine skip the first byte and check a checksum instead.
        case 3: //Search all 64 bit general keys
            do
            {           
                KeyIndx = MBusCryptoGetKey(1, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    // Only 8 bytes are copied, so Key bytes 8 to 15 keep earlier contents; the
                    // 64-bit routine reads only Key[0..7].
                    System.arraycopy(KeyArray, KeyGeneral64Start + KeyIndx * 32, Key, 0, 8);
                    DeciphResult = MBusCryptoRealDataDecipher(BIn, BInStart, BInLen, BOut, false);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));
            break;
        
        // The true flag makes the routine check for a fixed first byte instead of a checksum.
        case 4: //Search all 64 bit general keys
            do
            {           
                KeyIndx = MBusCryptoGetKey(1, KeyIndx, AdrStr, ManStr);
                if(KeyIndx >= 0)
                {
                    System.arraycopy(KeyArray, KeyGeneral64Start + KeyIndx * 32, Key, 0, 8);
                    DeciphResult = MBusCryptoRealDataDecipher(BIn, BInStart, BInLen, BOut, true);
                }
            } while((KeyIndx >= 0) && (DeciphResult == false));
            break;          
        }       
        return(DeciphResult);
    }
    
    /**
     * BInLen must be a multiple of 16 and BOut must extend to BInStart + BInLen; otherwise doFinal
     * throws and the result is false.
     */
    public boolean MBusCryptoAESCBCDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
    {
        boolean retval = false;
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            // Uses the caller's IV without changing it, so every candidate key is tried with the
            // same IV.
            MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Key,"AES"), new IvParameterSpec(IV));
            // Output goes to the same offset in BOut as the input, so BIn and BOut may be the same
            // array.
            MBCiph.doFinal(BIn, BInStart, BInLen, BOut, BInStart);
        }
        catch(Exception e) { 
            return(false);
        }
        //A valid result starts with 0x2F 0x2F
        if((BOut[BInStart] == '/') && (BOut[BInStart + 1] == '/'))
            retval = true;
        // True only when the first two decrypted bytes are both 0x2F, the character '/'.
        return(retval);
    }
    
    /**
     * Decrypts each 16-byte block with its own cipher, placing the block number in IV[CTRBCndx],
     * then checks a 16-bit CRC. Because each cipher handles only one block, its built-in counter
     * never advances; the block number cast to a byte wraps after 255, and IV keeps the last block
     * number after return.
     */
    public boolean MBusCryptoAESCTRDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
    {
        int BlockCounter = 0;
        int counter = 0;
        
        // Each step handles a full 16 bytes, so the arrays must reach BInStart + BInLen rounded up
        // to a multiple of 16.
        while(((BlockCounter * 16) < BInLen))
        {
            try
            {
                IV[CTRBCndx] = (byte)BlockCounter;
                MBCiph = Cipher.getInstance("AES/CTR/NoPadding");
                MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec( Key, "AES" ), new IvParameterSpec(IV));
                MBCiph.doFinal(BIn, (BInStart + (BlockCounter * 16)), 16,  BOut, (BInStart + (BlockCounter * 16)));
                BlockCounter++;
            }
            catch(Exception e) 
            {   
                // On any cipher exception the remaining blocks stay undecrypted and the CRC check
                // below decides the result.
                break; 
            }
        }
        
        //CRC16 over the decrypted data, compared with the inverted CRC in the first two bytes
        CRCValue16 = 0x0000;        
        // The CRC covers decrypted bytes 2 to BInLen-1, starting from 0.
        for(counter = 2; counter < BInLen; counter++)
        {
            int inint = (int)BOut[counter + BInStart] & 0x0ff;
            // Java evaluates & before ^, so the index is the high byte XORed with the input byte,
            // always 0 to 255; the shifted value is masked back to 16 bits.
            CRCValue16 = (CRCTable[(CRCValue16 >> 8) & 0x000000FF ^ inint] ^ (CRCValue16 << 8)) & 0x0000FFFF;
        }
        
        // The first two bytes must hold the complemented CRC, low byte first: a CRC of 0x1234
        // complements to 0xEDCB, so the bytes must be 0xCB and then 0xED.
        if((BOut[BInStart] == (byte)((~CRCValue16) & 0x0FF)) && (BOut[BInStart + 1] == (byte)((~(CRCValue16 >> 8)) & 0x0FF)))
            return(true);
        else           
            return(false);
    }
    
    /**
     * The call order matters: CMAC_KEnc and CMAC_KMAC are derived with the subkey of Key, and the
     * MAC then needs the subkey of CMAC_KMAC doubled once more. Only a matching MAC leads to
     * decryption, with CMAC_KEnc and a zero IV.
     */
    public boolean MBusCryptoAESCMACDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
    {
        //Phase 1, Calculate the static part of the AES CMAC's
        MBusCryptoCalcK1(false);
        // Both derivations read CMAC_K1, so they must come after the subkey of Key is computed and
        // before it is overwritten.
        MBusCryptoCalcKEnc();
        MBusCryptoCalcKMAC();
        // Recomputes CMAC_K1 from the MAC key, replacing the subkey of Key.
        MBusCryptoCalcK1(true);
        // The second doubling gives the mask that MBusCryptoCompMAC applies to its padded last
        // block.
        MBusCryptoCalcK2();     
        // Checks the MAC on the raw input before anything is decrypted.
        if(MBusCryptoCompMAC(BIn, BInStart, BInLen) == true)
        {
            WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
            WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
            WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
            WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;
            try 
            {
                MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
                // BInLen must be a multiple of 16 for unpadded CBC.
                MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CMAC_KEnc,"AES"), new IvParameterSpec(WorkIV));
                MBCiph.doFinal( BIn, BInStart, BInLen, BOut, BInStart);
            }
            catch(Exception e) { 
                return(false);
            }
        }
        else
            return(false);
       
        // The same 0x2F 0x2F plausibility test as the CBC mode.
        if((BOut[BInStart] == '/') && (BOut[BInStart + 1] == '/'))
            return(true);
        else           
            return(false);
    }
    
    /**
     * Decrypts with an XOR keystream from a 32-bit register seeded from IV and Key. Without Prios
     * it writes BOut from BInStart+1 to BInStart+BInLen and compares BOut[BInStart] with a
     * checksum. With Prios it writes from BInStart and expects the first output byte to be 0x4B.
     */
    public boolean MBusCryptoRealDataDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut, boolean Prios)
    {
        byte[] RDWork = new byte[4];
        // The seed XORs the three 4-byte IV words with Key[3..0] and Key[7..4], the key bytes
        // taken in reverse order.
        RDWork[0] = (byte)(IV[0] ^ IV[4]);
        RDWork[1] = (byte)(IV[1] ^ IV[5]);
        RDWork[2] = (byte)(IV[2] ^ IV[6]);
        RDWork[3] = (byte)(IV[3] ^ IV[7]);
        RDWork[0] ^= IV[8];
        RDWork[1] ^= IV[9];
        RDWork[2] ^= IV[10];
        RDWork[3] ^= IV[11];
        RDWork[0] ^= Key[3];
        RDWork[1] ^= Key[2];
        RDWork[2] ^= Key[1];
        RDWork[3] ^= Key[0];
        RDWork[0] ^= Key[7];
        RDWork[1] ^= Key[6];
        RDWork[2] ^= Key[5];
        RDWork[3] ^= Key[4];

        //Regular decoding work here:
        int DPtr = BInStart;
        // Without Prios the first byte is skipped and left as the check byte.
        if (!Prios)
            DPtr++;
        // Read little-endian, so RDWork[0] becomes the lowest byte of the seed.
        long WorkingReg = MBusCryptoConvertByte4ToLong(RDWork, 0);
        long WorkingReg2 = WorkingReg;
        int RDChecksum = 0;
        int RCounter = 0;
        int RCounter1 = 0;
        int ByteOut = 0;           
        for (RCounter = 0; RCounter < BInLen; RCounter++)
        {
            // (RCounter - 11) % 16 is 0 at RCounter 11, 27, 43 and so on; below 11 the Java
            // remainder is negative, for example -11, so no reset happens there.
            if(Prios == true)
            {
                //Not sure what kind of math science they used, but on ALL priouity types, we need
                //to roll back to the orig state every 16 bytes
                if(((RCounter - 11) % 16) == 0)
                    WorkingReg2 = WorkingReg;
            }
                        
            //Now inner loop to grab the key stream and xor:
            ByteOut = 0;
            // Each output byte takes 8 register steps; the first bit generated ends up as bit 7 of
            // ByteOut.
            for (RCounter1 = 0; RCounter1 < 8; RCounter1++)
            {
                int BitOut = 0;
                // Each new bit is the parity of register bits 1, 2, 11 and 31. Bits shifted above
                // 31 pile up in the long but are never tested.
                if ((WorkingReg2 & 0x00000002L) == 0x00000002L)
                    BitOut ^= 0x00000001;
                if ((WorkingReg2 & 0x00000004L) == 0x00000004L)
                    BitOut ^= 0x00000001;
                if ((WorkingReg2 & 0x00000800L) == 0x00000800L)
                    BitOut ^= 0x00000001;
                if ((WorkingReg2 & 0x80000000L) == 0x80000000L)
                    BitOut ^= 0x00000001;
                WorkingReg2 <<= 1;
                WorkingReg2 += BitOut;
                ByteOut <<= 1;
                ByteOut += BitOut;
            }
            ByteOut &= 0x000000FF;
            // XORs the keystream byte into the byte at the same position of BIn.
            BOut[DPtr] = (byte)(BIn[DPtr] ^ ByteOut);
            // Sums decrypted bytes as unsigned values; only the low byte matters below.
            RDChecksum += BOut[DPtr] & 0xFF;
            DPtr++;
        }
        
        //Now, check the RDChecksum:
        if (Prios == true)
        {
            if (BOut[BInStart] == 0x4B)
                return(true);
        }
        else
        {
            // The check value is the low byte of the sum with bit 0x10 forced on: a sum of 0x1A3
            // gives 0xA3, then 0xB3. On this path BOut[BInStart] is never written, so it is
            // compared as the caller left it.
            RDChecksum &= 0x0FF;
            RDChecksum |= 0x010;
            RDChecksum &= 0x0FF;
            if (BOut[BInStart] == (byte)RDChecksum)
                return(true);
        }
        return(false);
    }
    
    /**
     * Reads 4 bytes little-endian as an unsigned value; bytes FF 00 00 80 give 255 + 2147483648 =
     * 2147483903.
     */
    private long MBusCryptoConvertByte4ToLong(byte[] BBuf, int BStart)
    {
        long RetValue = BBuf[BStart];
        if (RetValue < 0)
            RetValue += 256;
        long TempL = BBuf[BStart + 1];
        if (TempL < 0)
            TempL += 256;
        TempL *= 256;
        RetValue += TempL;
        TempL = BBuf[BStart + 2];
        if (TempL < 0)
            TempL += 256;
        TempL *= 65536;
        RetValue += TempL;
        TempL = BBuf[BStart + 3];
        if (TempL < 0)
            TempL += 256;
        TempL *= 16777216;
        RetValue += TempL;
        return(RetValue);
    }
    
    /**
     * Same little-endian decoding in an int; a top byte of 0x80 or more wraps negative, so 00 00
     * 00 80 gives -2147483648.
     */
    private int MBusCryptoConvertByte4ToInt(byte[] BBuf, int BStart)
    {
        int RetValue = BBuf[BStart];
        if (RetValue < 0)
            RetValue += 256;
        int TempL = BBuf[BStart + 1];
        if (TempL < 0)
            TempL += 256;
        TempL *= 256;
        RetValue += TempL;
        TempL = BBuf[BStart + 2];
        if (TempL < 0)
            TempL += 256;
        TempL *= 65536;
        RetValue += TempL;
        TempL = BBuf[BStart + 3];
        if (TempL < 0)
            TempL += 256;
        TempL *= 16777216;
        RetValue += TempL;
        return(RetValue);
    }
    
    /**
     * Encrypts a zero block under Key, or under CMAC_KMAC when asked, and doubles the result in
     * GF(2^128), the CMAC subkey step. The result goes to CMAC_K1.
     */
    private void MBusCryptoCalcK1(boolean UseKMacKey)
    {
        byte Flag1 = 0x00; //Most significat bit of input block
        byte Flag2 = 0x00;
        int counter = 0;
        
        for(counter = 0; counter < 16; counter++)
            WorkCMAC_K1[counter] = 0x00;
        if(UseKMacKey == true)
        {
            for(counter = 0; counter < 16; counter++)
                WorkKey[counter] = CMAC_KMAC[counter];
        }
        else
        {
            for(counter = 0; counter < 16; counter++)
                WorkKey[counter] = Key[counter];
        }
        WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
        WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
        WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
        WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey,"AES"), new IvParameterSpec(WorkIV));
            // Any exception leaves CMAC_K1 holding its previous contents.
            MBCiph.doFinal( WorkCMAC_K1, 0, 16, CMAC_K1, 0);
        }
        catch(Exception e) { 
            
        }
        
        //Shift the block left by one bit, xor 0x87 into the last byte on carry out
        for(counter = 15; counter > -1; counter--)
        {
            // Byte 0 is most significant: the loop runs from byte 15 upward, and Flag2 carries
            // each byte's top bit into the byte above it.
            Flag1 = 0x00;
            if((CMAC_K1[counter] & 0x0080) == 0x0080)
                Flag1 = 0x01;
            // The byte is promoted to int before the shift, but the cast keeps only the low 8
            // bits, so sign extension does not leak in.
            CMAC_K1[counter] = (byte)(( CMAC_K1[counter] << 1 ) | Flag2);              
            Flag2 = Flag1;
        }
        // A carry out of byte 0 folds back as 0x87 into byte 15; for example 0x80 followed by
        // fifteen zeros becomes all zeros except 0x87 in the last byte.
        if(Flag2 == 0x01)
            CMAC_K1[15] ^= (byte)0x0087;
    }
    
    /**
     * Doubles CMAC_K1 once more in place, with the same carry rule, so it must run right after
     * MBusCryptoCalcK1.
     */
    private void MBusCryptoCalcK2()
    {
        byte Flag1 = 0;
        byte Flag2 = 0;
        int counter = 0;
        
        for(counter = 15; counter > -1; counter--)
        {
            Flag1 = 0x00;
            if((CMAC_K1[counter] & 0x0080) == 0x0080)
                Flag1 = 0x01;
            CMAC_K1[counter] = (byte)((CMAC_K1[counter] << 1 ) | Flag2);               
            Flag2 = Flag1;
        }
        if(Flag2 == 0x01)
            CMAC_K1[15] ^= (byte)0x0087;
    }
    
    /**
     * Builds a 16-byte block, masks it with CMAC_K1 and encrypts it under Key; with a full single
     * block this equals its CMAC, giving CMAC_KEnc.
     */
    private void MBusCryptoCalcKEnc()
    {
        int counter = 0;
        // The leading 0x00 is the only byte that differs from the MAC-key block, which starts with
        // 0x01.
        WorkCMAC_KEnc[0] = 0x00;
        WorkCMAC_KEnc[1] = (byte)(AFLMCR & 0x000000FF);
        WorkCMAC_KEnc[2] = (byte)(( AFLMCR >> 8 ) & 0x000000FF);
        WorkCMAC_KEnc[3] = (byte)(( AFLMCR >> 16 ) & 0x000000FF);
        WorkCMAC_KEnc[4] = (byte)(( AFLMCR >> 24 ) & 0x000000FF);
        // IV bytes 2 to 5 enter the derivation unchanged.
        WorkCMAC_KEnc[5] = IV[2];
        WorkCMAC_KEnc[6] = IV[3];
        WorkCMAC_KEnc[7] = IV[4];
        WorkCMAC_KEnc[8] = IV[5];
        WorkCMAC_KEnc[9] = 0x07;
        WorkCMAC_KEnc[10] = 0x07;
        WorkCMAC_KEnc[11] = 0x07;
        WorkCMAC_KEnc[12] = 0x07;
        WorkCMAC_KEnc[13] = 0x07;
        WorkCMAC_KEnc[14] = 0x07;
        WorkCMAC_KEnc[15] = 0x07;
        WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
        WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
        WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
        WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;
        // The mask must be the subkey of Key, so MBusCryptoCalcK1(false) has to run first.
        for(counter = 0; counter < 16; counter++)
            WorkCMAC_KEnc[counter] ^= CMAC_K1[counter];
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec( Key, "AES"), new IvParameterSpec(WorkIV));
            MBCiph.doFinal( WorkCMAC_KEnc, 0, 16,  CMAC_KEnc, 0);
        }
        catch(Exception e)
        { }
    }
    
    /**
     * Same derivation as MBusCryptoCalcKEnc with a leading 0x01, producing the MAC key.
     */
    private void MBusCryptoCalcKMAC()
    {
        int counter = 0;
        WorkCMAC_KMAC[0] = 0x01;
        WorkCMAC_KMAC[1] = (byte)(AFLMCR & 0x000000FF);
        WorkCMAC_KMAC[2] = (byte)(( AFLMCR >> 8 ) & 0x000000FF);
        WorkCMAC_KMAC[3] = (byte)(( AFLMCR >> 16 ) & 0x000000FF);
        WorkCMAC_KMAC[4] = (byte)(( AFLMCR >> 24 ) & 0x000000FF);
        WorkCMAC_KMAC[5] = IV[2];
        WorkCMAC_KMAC[6] = IV[3];
        WorkCMAC_KMAC[7] = IV[4];
        WorkCMAC_KMAC[8] = IV[5];
        WorkCMAC_KMAC[9] = 0x07;
        WorkCMAC_KMAC[10] = 0x07;
        WorkCMAC_KMAC[11] = 0x07;
        WorkCMAC_KMAC[12] = 0x07;
        WorkCMAC_KMAC[13] = 0x07;
        WorkCMAC_KMAC[14] = 0x07;
        WorkCMAC_KMAC[15] = 0x07;
        WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
        WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
        WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
        WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;
        for(counter = 0; counter < 16; counter++)
            WorkCMAC_KMAC[counter] ^= CMAC_K1[counter];
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec( Key, "AES"), new IvParameterSpec(WorkIV));
            MBCiph.doFinal( WorkCMAC_KMAC, 0, 16,  CMAC_KMAC, 0);
        }
        catch(Exception e) 
        {
            
        }
    }
    
    /**
     * Recomputes the MAC of the region at AFLStartIndx with CMAC_KMAC and compares its first 8
     * bytes with the received MAC. Any bound that would reach outside BIn or WorkBuffer returns
     * false first.
     */
    private boolean MBusCryptoCompMAC(byte[] BIn, int BInStart, int BInLen)
    {
        // The region runs from AFLStartIndx to the end of the input range, capped at 280 bytes.
        int FLen = (BInStart + BInLen) - AFLStartIndx;
        if(FLen > 280)
            FLen = 280;
        // The region must start inside BIn, hold at least the 2 bytes read below, and fit within
        // the array.
        if((AFLStartIndx < 0) || (FLen < 2) || (AFLStartIndx > BIn.length - FLen))
            return(false);
        int BlockNum = 0;   
        System.arraycopy(BIn, AFLStartIndx, WorkBuffer, 0, FLen);
        // Counts FLen minus the signed length byte minus 2, plus 5 bytes; with FLen 40 and a
        // length byte of 14 that is 29 bytes.
        BlockNum = FLen - (int)WorkBuffer[1] - 2 + 5;
        // Rounds up to whole blocks: 29 bytes give 2 blocks, and 32 would also give 2.
        BlockNum = (BlockNum % 16) == 0 ? BlockNum / 16 : (BlockNum / 16) + 1;
        // The last block read ends at 12 + BlockNum*16, which must stay within the 300-byte
        // buffer.
        if((BlockNum < 1) || ((12 + (BlockNum * 16)) > WorkBuffer.length))
            return(false);
        // The 8-byte MAC sits at the length byte minus 6 from the region start; a length byte of
        // 14 puts it at AFLStartIndx + 8.
        int MACStart = AFLStartIndx + WorkBuffer[1] - 6;
        if((MACStart < 0) || (MACStart > BIn.length - 8))
            return(false);
        
        // 0x80 then zeros pad the message; 16 bytes are enough for any rounding up to a block.
        WorkBuffer[FLen + 0] = (byte)0x80; //Padding
        WorkBuffer[FLen + 1] = 0x00;
        WorkBuffer[FLen + 2] = 0x00;
        WorkBuffer[FLen + 3] = 0x00;
        WorkBuffer[FLen + 4] = 0x00;
        WorkBuffer[FLen + 5] = 0x00;
        WorkBuffer[FLen + 6] = 0x00;
        WorkBuffer[FLen + 7] = 0x00;
        WorkBuffer[FLen + 8] = 0x00;
        WorkBuffer[FLen + 9] = 0x00;
        WorkBuffer[FLen + 10] = 0x00;
        WorkBuffer[FLen + 11] = 0x00;
        WorkBuffer[FLen + 12] = 0x00;
        WorkBuffer[FLen + 13] = 0x00;
        WorkBuffer[FLen + 14] = 0x00;
        WorkBuffer[FLen + 15] = 0x00;
        // The message begins at offset 12, so copying region bytes 4 to 8 there puts them first,
        // followed by the region from offset 17 on.
        WorkBuffer[12] = WorkBuffer[4]; //MAC_M_C_Cmd+SerialNumber+Counter
        WorkBuffer[13] = WorkBuffer[5];
        WorkBuffer[14] = WorkBuffer[6];
        WorkBuffer[15] = WorkBuffer[7];
        WorkBuffer[16] = WorkBuffer[8];
        
        //Beginning of outer loop, set up stuff for inner loop:
        int counter = 0;
        // Each chain step is keyed with the MAC key and a zero IV.
        for(counter = 0; counter < 16; counter++)
        {
            WorkKey[counter] = CMAC_KMAC[counter];
            WorkIV[counter] = 0x00;
        }
        
        //Beginning of M0
        for(counter = 0; counter < 16; counter++)
        {
            // The last block starts at 12 + (BlockNum-1)*16, WorkBuffer[28..43] for 2 blocks, and
            // is masked with the doubled subkey.
            CMACBlockBuffer1[counter] = (byte)(WorkBuffer[12 + ((BlockNum - 1) * 16) + counter] ^ CMAC_K1[counter]);
            CMACBlockBuffer2[counter] = 0x00;
        }
        
        // Chains all but the last block by hand: each block is XORed with the previous output,
        // starting from zeros, and encrypted.
        for(int BlockCount = 0; BlockCount < (BlockNum - 1); BlockCount++)
        {           
            //Need to init these here, because out inner loop changes them:
            for(counter = 0; counter < 16; counter++)
                WorkCMAC_KMAC[counter] = (byte)(WorkBuffer[12 + ( BlockCount * 16 ) + counter] ^ CMACBlockBuffer2[counter]);
            try 
            {
                MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
                MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec( WorkKey, "AES" ), new IvParameterSpec(WorkIV));
                // An exception leaves the chain value unchanged, which then fails the comparison
                // unless it happens to match.
                MBCiph.doFinal( WorkCMAC_KMAC, 0, 16, CMACBlockBuffer2, 0);
            }
            catch(Exception e)
            { 
                
            }
        }
        
        //Now just to special handling for last intermediate key
        for (counter = 0; counter < 16; counter++)
            WorkCMAC_KMAC[counter] = (byte)(CMACBlockBuffer1[counter] ^ CMACBlockBuffer2[counter]);
        // The masked last block goes through the same step, leaving the full MAC in
        // CMACBlockBuffer2.
        try 
        {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec( WorkKey, "AES"), new IvParameterSpec(WorkIV));
            MBCiph.doFinal( WorkCMAC_KMAC, 0, 16, CMACBlockBuffer2, 0);
        }
        catch(Exception e) { 
            
        }
        
        //Now check result:
        for (counter = 0; counter < 8; counter++)
        {
            // Compares only the first 8 MAC bytes, at the position checked against BIn's bounds
            // earlier.
            if (CMACBlockBuffer2[counter] != BIn[AFLStartIndx + WorkBuffer[1] - 6 + counter])
                return(false);
        }
        return(true);
    }
    
}
//END OF FILE
