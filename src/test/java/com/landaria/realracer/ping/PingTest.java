/*
 * Exercises Ping and EchoPacket. LoopbackPing overrides Ping's protected socket calls: each
 * request given to sendto is turned into an echo reply and queued, and recvfrom hands the queued
 * replies back while moving Robolectric's clock. Recorder collects what Ping reports through its
 * listener, and the tests compare those lists with the expected sequence numbers, round-trip times
 * and failures. The last three tests check EchoPacket's building, parsing and checksum directly,
 * without a run.
 */
package com.landaria.realracer.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * J31: echo requests and their replies. Robolectric's android.system.Os opens no ICMP socket
 * (Os.socket gives no descriptor), so the runs go through Ping's own protected socket methods,
 * answered as a loopback echo peer answers: each reply is the request turned into an echo reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PingTest {

    /**
     * The callbacks are synchronized so that calls made on different threads during a run add to
     * the lists one at a time.
     */
    private static class Recorder implements Ping.PingListener {
        final List<Short> sent = new ArrayList<>();
        final List<Ping.PingReply> replies = new ArrayList<>();
        final List<Exception> failures = new ArrayList<>();

        public synchronized void onPingSent(short seqNo) { sent.add(seqNo); }
        public synchronized void onPingReceivedReply(Ping.PingReply result) { replies.add(result); }
        public synchronized void onPingException(Exception exc) { failures.add(exc); }
    }

    /** A loopback peer that answers each request after 7 ms; sendto fails from the given send on. */
    private static class LoopbackPing extends Ping {
        final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        final int failingSend;
        /**
         * Counted from 1, so with failingSend 2 the first sendto succeeds and the second returns
         * -1.
         */
        int sends = 0;
        /**
         * Volatile because the test thread reads it while the reply thread counts it up.
         */
        volatile int receives = 0;
        FileInputStream socket;

        LoopbackPing(Ping.PingListener listener, int failingSend) throws IOException {
            super(InetAddress.getLoopbackAddress(), listener);
            this.failingSend = failingSend;
        }

        @Override
        protected FileDescriptor socket(int domain, int protocol) throws ErrnoException {
            try {
                // An opened temp file gives a valid descriptor, and the stream is kept so that
                // close can release it.
                socket = new FileInputStream(File.createTempFile("icmp", ".socket"));
                return socket.getFD();
            } catch (IOException e) {
                throw new ErrnoException("socket", OsConstants.EIO);
            }
        }

        @Override
        protected void setLowDelay(FileDescriptor fd) {
        }

        @Override
        protected int sendto(FileDescriptor fd, ByteBuffer packet) throws ErrnoException {
            if (++sends >= failingSend) {
                return -1;
            }
            byte[] reply = new byte[packet.remaining()];
            // Reading consumes the packet's remaining bytes.
            packet.get(reply);
            // Type 0 marks an echo reply. The checksum bytes are zeroed before the sum is
            // recomputed, because the sum covers the whole message.
            reply[0] = 0;
            reply[2] = 0;
            reply[3] = 0;
            short sum = EchoPacket.checksum(reply, reply.length);
            // The sum is stored high byte first, in network order.
            reply[2] = (byte) (sum >> 8);
            reply[3] = (byte) sum;
            answers.add(reply);
            return reply.length;
        }

        @Override
        protected int recvfrom(FileDescriptor fd, byte[] data, int timeoutMs) throws SocketException {
            receives++;
            byte[] reply;
            try {
                // Waiting at most 50 ms keeps a stopped run from blocking here. An empty poll is
                // reported as EAGAIN, as a timed-out read would be.
                reply = answers.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                reply = null;
            }
            if (reply == null) {
                throw new SocketException("EAGAIN");
            }
            // Moving the app's clock by 7 ms before returning gives each reply a round-trip time
            // of at least 7 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(7));
            // Copies no more than data holds, but returns the reply's full length.
            System.arraycopy(reply, 0, data, 0, Math.min(reply.length, data.length));
            return reply.length;
        }

        @Override
        protected void close(FileDescriptor fd) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Test
    public void repliesArriveWithTheirRoundTripTimes() throws Exception {
        Recorder recorder = new Recorder();
        // With Integer.MAX_VALUE as failingSend, sendto never fails, so all three requests get
        // replies.
        new LoopbackPing(recorder, Integer.MAX_VALUE).runPing(50, 3);
        assertEquals(List.of((short) 0, (short) 1, (short) 2), recorder.sent);
        assertEquals(3, recorder.replies.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, recorder.replies.get(i).seqNo);
            // At least the peer's 7 ms; the app's clock also moves while the sender sleeps.
            assertTrue(recorder.replies.get(i).rttMs >= 7 && recorder.replies.get(i).rttMs < 1000);
        }
        assertTrue(recorder.failures.isEmpty());
    }

    @Test
    public void anInvalidSocketOrAFailedSendIsReported() throws Exception {
        Recorder invalid = new Recorder();
        new Ping(InetAddress.getLoopbackAddress(), invalid) {
            @Override
            protected FileDescriptor socket(int domain, int protocol) {
                // A new FileDescriptor refers to no open file, so Ping reports it before sending
                // anything.
                return new FileDescriptor();
            }
        }.runPing(10, 2);
        assertTrue(invalid.sent.isEmpty());
        assertTrue(invalid.failures.get(0).getMessage().startsWith("Invalid FD"));

        Recorder failing = new Recorder();
        // With failingSend 2, sequence 0 is answered and the second send fails. The listener still
        // records sequence 1 as sent, and the run reports exactly one failure.
        new LoopbackPing(failing, 2).runPing(10, 5);
        assertEquals(List.of((short) 0, (short) 1), failing.sent);
        assertEquals("sendto() failed", failing.failures.get(0).getMessage());
        assertEquals(1, failing.failures.size());
    }

    @Test
    public void aFailureInTheSendLoopStillEndsTheReplyThread() throws Exception {
        Recorder throwing = new Recorder() {
            @Override
            public synchronized void onPingSent(short seqNo) {
                throw new IllegalStateException("listener failed");
            }
        };
        LoopbackPing ping = new LoopbackPing(throwing, Integer.MAX_VALUE);
        try {
            ping.runPing(10, 3);
        } catch (IllegalStateException expected) {
            // the listener's own failure
        }
        // A running reply thread polls every 50 ms, so a count that stays the same over the next
        // 300 ms shows the thread has ended.
        Thread.sleep(200);
        int receives = ping.receives;
        Thread.sleep(300);
        assertEquals(receives, ping.receives);
    }

    @Test
    public void builtRequestsCarryTheirFieldsAndAChecksumThatVerifies() {
        ByteBuffer packet = new EchoPacket(EchoPacket.TYPE_ICMP_V4, (short) 258).build();
        assertEquals(0, packet.position());
        assertEquals(8, packet.limit());
        byte[] data = packet.array();
        assertEquals(8, data[0]);
        assertEquals(0, data[1]);
        // Bytes 4-5 hold the identifier and bytes 6-7 hold the sequence number, high byte first;
        // 258 is 0x0102.
        assertEquals(3515, ((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
        assertEquals(258, ((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
        // Summing a message that already carries its checksum gives 0, which is how a receiver
        // verifies it.
        assertEquals(0, EchoPacket.checksum(data, data.length));
    }

    @Test
    public void onlyEchoRepliesWithCodeZeroAreAccepted() {
        assertEquals(5, EchoPacket.deserialise(new byte[]{0, 0, 0, 0, 0, 0, 0, 5}).getSequenceNumber());
        // Type 129, the ICMPv6 echo reply, is accepted as well as ICMPv4's type 0.
        assertEquals(6, EchoPacket.deserialise(new byte[]{(byte) 129, 0, 0, 0, 0, 0, 0, 6}).getSequenceNumber());
        // An echo request (type 8) or a nonzero code gives null.
        assertNull(EchoPacket.deserialise(new byte[]{8, 0, 0, 0, 0, 0, 0, 5}));
        assertNull(EchoPacket.deserialise(new byte[]{0, 1, 0, 0, 0, 0, 0, 5}));
    }

    @Test
    public void checksumPadsAnOddLength() {
        // The odd byte is padded with a zero: 0x0102 + 0x0300 = 0x0402, whose ones' complement is
        // 0xFBFD.
        assertEquals((short) 0xFBFD, EchoPacket.checksum(new byte[]{1, 2, 3}, 3));
    }
}
