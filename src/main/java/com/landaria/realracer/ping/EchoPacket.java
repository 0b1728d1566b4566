package com.landaria.realracer.ping;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * ICMP echo message of 8 bytes: type, code, checksum, identifier and sequence number, in
 * big-endian order.
 */
public class EchoPacket {
    private static final String TAG = EchoPacket.class.getSimpleName();

    public static final byte  TYPE_ICMP_V4 = 8;
    /**
     * 128 doesn't fit a signed byte and is stored as -128. Comparisons use the same byte casts, so
     * they still match.
     */
    public static final byte  TYPE_ICMP_V6 = (byte) 128;

    private static final byte TYPE_REPLY_V4 = 0;
    private static final byte TYPE_REPLY_V6 = (byte) 129;

    private static final byte  CODE = 0;
    private final byte  mType;

    private short mSequenceNumber;
    private static final short  IDENTIFIER = 3515;

    public EchoPacket(byte type, short sequenceNumber) {
        mType = type;
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Deserialize the icmp packet from byte array.
     *
     * @param buf Contains the icmp packet as byte array.
     * @return Instance of EchoPacket that represents the data in the byte array,
     *         or null if the type is not an echo reply or the code is not 0.
     */
    public static EchoPacket deserialise(byte[] buf) {
        // A buffer shorter than 8 bytes throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(buf);
        byte icmpType = bb.get();
        byte code = bb.get();
        bb.getShort(); // checksum
        bb.getShort(); // identifier
        short sequenceNumber = bb.getShort();

        if (icmpType != TYPE_REPLY_V4 && icmpType != TYPE_REPLY_V6) {
            Log.e(TAG, "invalid ICMP type: " + icmpType);
            return null;
        }

        if (code != CODE) {
            Log.e(TAG, "invalid ICMP code: " + code);
            return null;
        }

        return new EchoPacket(icmpType, sequenceNumber);
    }

    public ByteBuffer build() {
        // Construct packet
        byte[] data = new byte[8]; // ping request packet size
        ByteBuffer packet = ByteBuffer.wrap(data);

        packet.put(mType);
        packet.put(CODE);
        // The checksum bytes are skipped, not written. The fresh array holds zeros there, as the
        // checksum calculation requires.
        int checksumIndex = packet.position();
        ((Buffer) packet).position(checksumIndex + Short.SIZE / Byte.SIZE);
        packet.putShort(IDENTIFIER);
        packet.putShort(mSequenceNumber);

        // Compute checksum
        short sum = checksum(data, data.length);
        // An absolute put leaves the position at 8, so flip gives position 0 and limit 8.
        packet.putShort(checksumIndex, sum);

        // Reset position to beginning for reading.
        ((Buffer) packet).flip();

        return packet;
    }

    public short getSequenceNumber() {
        return mSequenceNumber;
    }

    /**
     * Computes the checksum of the given input.
     *
     * Checksum is The 16-bit one's complement of the one's complement sum of the
     * ICMP message starting with the ICMP Type.  For computing the checksum, the
     * checksum field should be zero.
     *
     * @param data Data to compute the checksum of.
     * @param dataLength Length of the data over which to compute the checksum (in bytes).
     * @return The checksum.
     */
    static short checksum(byte[] data, int dataLength) {
        int sum = 0;
        // Even-indexed bytes are high bytes and odd-indexed ones low bytes. Summing them in two
        // passes with carry folding equals the 16-bit word sum. An odd length leaves the last byte
        // as a high byte.
        for (int i = 0; i < dataLength; i += Short.SIZE / Byte.SIZE) {
            // Accumulate the sum. Bytes are unsigned, so the 'and'.
            sum += (data[i] & 0xFF) << 8;
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        for (int i = 1; i < dataLength; i += Short.SIZE / Byte.SIZE) {
            sum += data[i] & 0xFF;
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        // One's complement.
        return (short) ((sum & 0xFFFF) + (sum >> 16) ^ 0xFFFF);
    }
}
