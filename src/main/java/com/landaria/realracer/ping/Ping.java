/*
 * Sends a series of ICMP echo requests to one address over a datagram ICMP socket. It reports each
 * send, each matched reply with its round-trip time, and each error to a PingListener. runPing
 * sends on the caller's thread and blocks until it is done. It starts a second thread running
 * mPingReplyScanner, which reads replies until mPingRunning turns false. The two threads share
 * mEchoSendTimes, which maps sequence numbers to send times under mLock, and mHighestRTT, which
 * sets how long runPing waits after the last send. Socket, send, receive, close and sleep are
 * protected methods, so a subclass can replace them.
 */
package com.landaria.realracer.ping;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Objects;

public class Ping {
    private static final String TAG = "Ping";

    /**
     * Falls back to 1 when the platform constant reads 0, so poll always has an event to wait for.
     */
    protected static final short POLLIN = (short) (OsConstants.POLLIN == 0 ? 1 : OsConstants.POLLIN);

    private static final int ECHO_PORT = 7;

    // type-of-service value requesting low delay
    private static final int IPTOS_LOWDELAY = 0x10;

    /**
     * Passed as the recvfrom flag, so the read after poll returns at once instead of blocking.
     */
    private static final int MSG_DONTWAIT = 0x40;

    /**
     * Round trips that are negative or longer than 10000 ms are dropped instead of being reported.
     */
    private static final int RTT_SANITY_MS = 10000;

    private final InetAddress mDest;
    private final PingListener mListener;
    /**
     * The echo request type follows the address family of the destination.
     */
    private final byte mICMPType;

    private volatile boolean mPingRunning;
    /**
     * Used both as the gap between sends and as the poll timeout for each read.
     */
    private int mPingPeriodMs; // provided at runtime

    private FileDescriptor mSocketFd;
    /**
     * Entries are never removed. Because seqno is (short) i, a count above 32768 wraps, for
     * example i = 32768 gives -32768, and later sends overwrite earlier send times.
     */
    private HashMap<Short, Long> mEchoSendTimes = new HashMap<>();
    private Object mLock = new Object();

    private volatile long mHighestRTT;

    public Ping( InetAddress dest, PingListener listener ) {
        mDest = dest;
        Objects.requireNonNull( listener );
        mListener = listener;
        mICMPType = (dest instanceof Inet6Address) ? EchoPacket.TYPE_ICMP_V6 : EchoPacket.TYPE_ICMP_V4;

        mPingRunning = false;
        mHighestRTT = 0;
    }

    private Runnable mPingReplyScanner = new Runnable() {
        @Override
        public void run() {
            while(mPingRunning == true) {
                try {
                    byte[] reply = new byte[8]; // exact size of our echo reply
                    // With no reply within the period, the non-blocking read throws; the catch
                    // below swallows it and the loop checks mPingRunning again. The thread
                    // therefore stops within about one period.
                    recvfrom(mSocketFd, reply, mPingPeriodMs);

                    long endTime = System.currentTimeMillis();
                    // Returns null for anything other than an echo reply with code 0, and such
                    // packets are skipped.
                    EchoPacket packet = EchoPacket.deserialise(reply);
                    if(packet == null)
                        continue;

                    short seqno = packet.getSequenceNumber();
                    long startTime;

                    synchronized (mLock) {
                        // An unknown seqno gives a start time of -1, so ms is about the current
                        // epoch time in milliseconds, and the sanity check rejects it.
                        if(mEchoSendTimes.containsKey(seqno))
                            startTime = mEchoSendTimes.get(seqno);
                        else
                            startTime = -1;
                    }

                    long ms = endTime - startTime;

                    // sanity checking
                    if(ms < 0 || ms > RTT_SANITY_MS)
                        continue;

                    // This is the only place mHighestRTT is written; runPing reads it after the
                    // send loop.
                    if(ms > mHighestRTT)
                        mHighestRTT = ms;

                    mListener.onPingReceivedReply( new PingReply( seqno, ms ) );
                }
                catch(Exception e) {
                    // ignore exceptions
                }
            }
        }
    };

    public void runPing( int periodMs, int count ) {
        mPingPeriodMs = periodMs;

        // The address family selects both the socket domain and the ICMP protocol version.
        int domain = (mDest instanceof Inet6Address) ? OsConstants.AF_INET6 : OsConstants.AF_INET;
        int protocol = (mDest instanceof Inet6Address) ? OsConstants.IPPROTO_ICMPV6 : OsConstants.IPPROTO_ICMP;
        try {
            mSocketFd = socket( domain, protocol );
            if( !mSocketFd.valid() ) {
                mListener.onPingException( new IOException( "Invalid FD " + mSocketFd.toString() ) );
                return;
            }

            try {
                setLowDelay(mSocketFd);

                mPingRunning = true;
                Thread replyThread = new Thread(mPingReplyScanner);
                replyThread.start();

                for( int i = 0; i < count; i += 1 ) {
                    short seqno = (short) i;
                    ByteBuffer echo = new EchoPacket( mICMPType, seqno ).build();

                    try {
                        long startTime = System.currentTimeMillis();
                        // The send time is taken before sendto and recorded even when the result
                        // is negative.
                        int result = sendto( mSocketFd, echo );
                        synchronized (mLock) {
                            mEchoSendTimes.put(seqno, startTime);
                        }
                        mListener.onPingSent(seqno);
                        if( result < 0 ) {
                            mListener.onPingException( new IOException( "sendto() failed" ) );
                            break;
                        }
                    } catch( ErrnoException errno ) {
                        mListener.onPingException( errno );
                        break;
                    }
                    // The thread also sleeps one period after the last send, before the extra wait
                    // below.
                    sleep(mPingPeriodMs);
                }

                // give some more time to receive replies.
                long timeLeft = mHighestRTT * 2;
                // The extra wait is twice the largest round trip seen, for example 40 ms gives 80
                // ms; with no replies it is 0.
                sleep((int)timeLeft);
            }
            finally {
                // Also after an exception, so the reply thread always ends.
                mPingRunning = false;
                close( mSocketFd );
            }
        } catch( ErrnoException | IOException e ) {
            // Covers errors from opening the socket, setting options and closing it; send errors
            // are reported inside the loop.
            mListener.onPingException( e );
        }
    }

    protected FileDescriptor socket( int domain, int protocol ) throws ErrnoException {
         return Os.socket( domain, OsConstants.SOCK_DGRAM, protocol );
    }

    protected void setLowDelay( FileDescriptor fd ) throws ErrnoException {
        // API 26 and later call the method directly. Older versions look it up by reflection, and
        // when it is missing the socket keeps its default type of service.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            Os.setsockoptInt( fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, IPTOS_LOWDELAY );
        else
            try {
                Os.class.getMethod( "setsockoptInt", FileDescriptor.class, int.class, int.class, int.class )
                        .invoke( null, fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, IPTOS_LOWDELAY );
            } catch( NoSuchMethodException | InvocationTargetException | IllegalAccessException e ) {}
    }

    protected int sendto( FileDescriptor fd, ByteBuffer packet ) throws ErrnoException, SocketException {
        return Os.sendto( fd, packet, 0, mDest, ECHO_PORT );
    }

    /**
     * Waits up to timeoutMs for a reply, then reads it without blocking; with none there, the read
     * fails with EAGAIN.
     */
    protected int recvfrom( FileDescriptor fd, byte[] data, int timeoutMs ) throws ErrnoException, SocketException {
        StructPollfd pollFd = new StructPollfd();
        pollFd.fd = fd;
        pollFd.events = POLLIN;
        Os.poll( new StructPollfd[] { pollFd }, timeoutMs );
        // Reads at most data.length bytes, here 8, without the sender's address.
        return Os.recvfrom( fd, data, 0, data.length, MSG_DONTWAIT, null );
    }

    protected void close( FileDescriptor fd ) throws ErrnoException {
        Os.close(fd);
    }

    /**
     * An interrupt only ends the sleep early; it is swallowed and not re-raised.
     */
    protected void sleep(int timeoutMs) {
        try {
            Thread.sleep(timeoutMs);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * An inner class, so each reply holds a reference to its Ping instance.
     */
    public class PingReply {
        PingReply(short seqNo, long rttMs) {
            this.seqNo = seqNo;
            this.rttMs = rttMs;
        }

        public short seqNo;
        public long rttMs;
    }

    public interface PingListener {
        void onPingSent(short seqNo);
        void onPingReceivedReply(PingReply result);
        void onPingException(Exception exc);
    }
}
