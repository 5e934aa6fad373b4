package com.mirelor.mini.native_implementation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The service UUIDs an advert lists in its AD structures (length, type, data). 16-bit UUIDs
 * (types 0x02, 0x03) sit on the Bluetooth base UUID; 128-bit ones (types 0x06, 0x07) are little-endian.
 * Reading stops at a zero length or at a structure that runs past the end of the record.
 */
public class ParsedAd {
    public List<UUID> uuids = new ArrayList<>();

    public static ParsedAd parseData(byte[] adv) {
        ParsedAd parsedAd = new ParsedAd();
        if (adv == null) return parsedAd;
        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 1) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xFF;
            int end = buffer.position() + length - 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    while (buffer.position() + 2 <= end) {
                        int uuid16 = buffer.getShort() & 0xFFFF;
                        parsedAd.uuids.add(UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    while (buffer.position() + 16 <= end) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        parsedAd.uuids.add(new UUID(msb, lsb));
                    }
                    break;
                default:
                    break;
            }
            buffer.position(end);
        }
        return parsedAd;
    }
}
