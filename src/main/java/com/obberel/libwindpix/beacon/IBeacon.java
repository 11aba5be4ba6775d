package com.obberel.libwindpix.beacon;

import java.util.Arrays;

public class IBeacon extends Beacon {

    //OFFSET(j)
    //_____________________________
    //OFFSET 0 -> 0x02 (1 byte)     |
    //OFFSET 1 -> 0x01 (1 byte)     |
    //OFFSET 4 -> 0xFF (1 byte)     |
    //OFFSET 7 -> 0x02 (1 byte)     |
    //OFFSET 9 -> SCANRECORD[9]     | UUID (16 bytes Big Endian)
    //to                            |
    //OFFSET 24->SCANRECORD[24]     |
    //OFFSET 25-> SCANRECORD[25]    | MAJOR (2 bytes Big Endian)
    //OFFSET 26-> SCANRECORD[26]    |
    //OFFSET 27-> SCANRECORD[27]    | MINOR (2 bytes Big Endian)
    //OFFSET 28-> SCANRECORD[28]    |
    //OFFSET 29-> SCANRECORD[29]    | TX POWER (1 byte, 2's complement)
    public static final int ADV_PREFIX_LENGTH = 9; // index 0..8 is packet prefix
    public static final int ADV_UUID_LENGTH = 16; // index 9..24 is UUID


    // Se parsea el Advertising Data del BLE en formato byte[] devolviendo un IBEACON
    // Si no lo logra parsear correctamente, se devuelve NULL
    public static IBeacon parseHEX(byte[] advAsHex) {
        // The minimum is 9 prefix + 16 UUID + 2 major + 2 minor + 1 power = 30 bytes, so index 29,
        // the last one read, exists. Shorter records give null.
        if (advAsHex == null || advAsHex.length < ADV_PREFIX_LENGTH + ADV_UUID_LENGTH + 5) {
            return null;
        }
        // A record that fails any of these four fixed bytes is not parsed and gives null.
        if (advAsHex[0] == 0x02 &&
                advAsHex[1] == 0x01 &&
                advAsHex[4] == (byte) 0xFF &&
                advAsHex[7] == 0x02
                )
        {
            IBeacon oBeacon = new IBeacon();
            oBeacon.UUID = byteArrayToHex(Arrays.copyOfRange(advAsHex, ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH + ADV_UUID_LENGTH));
            // Masking undoes Java's sign extension of bytes. For example, 0x01 and 0xF4 give
            // 0x01F4 = 500.
            oBeacon.Major = (advAsHex[ADV_PREFIX_LENGTH + ADV_UUID_LENGTH] << 8) & 0xFF00 | advAsHex[ADV_PREFIX_LENGTH + ADV_UUID_LENGTH + 1] & 0xFF;
            oBeacon.Minor = (advAsHex[ADV_PREFIX_LENGTH + ADV_UUID_LENGTH + 2] << 8) & 0xFF00 | advAsHex[ADV_PREFIX_LENGTH + ADV_UUID_LENGTH + 3] & 0xFF;
            // 9 + 20 is offset 29. The byte stays signed, so 0xC5 reads as -59.
            oBeacon.Power = advAsHex[ADV_PREFIX_LENGTH + 20];
            return oBeacon;
        }
        return null;
    }
}
