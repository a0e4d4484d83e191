/*
 * Keeps one persistent TCP connection to a local port and exchanges framed messages over it. Each
 * frame is an 8-byte little-endian header (revision, then payload length) followed by the payload.
 * startConnect opens the socket on a helper thread, which then starts two loops: one drains the
 * command queue filled by sendCommand and writes each entry as a revision-1 frame, the other reads
 * reply frames and hands revision-1 payloads to the listener. The queue is shared between callers
 * and the sending loop under mLock, and stopConnect interrupts the threads and closes the streams
 * and socket.
 */
package com.zenvivio.libcmdservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CMDConnect {

    private String TAG = "TCPChannel";
	private Socket mSocket = null;
	private InputStream  inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Pending command strings in send order; sendCommand appends under mLock and SendBuffer
	 * removes one at a time from the front, also under mLock.
	 */
	private ArrayList<String> SendCMDList = new ArrayList<String>();

    /**
     * Last revision-1 payload text, cut at its first NUL; it keeps its value across ReadCmd calls,
     * so a call that stores nothing new still returns the previous length.
     */
    private String mResultJson = null;
	private Thread tcpThread = null;
	private Thread keepAlive = null;
	private Thread ReadThread = null;
	private ReqResultListener mReqResultListener = null;
    private int tcpPort =0;
    /**
     * Guards SendCMDList; it must be reentrant because the sending loop already holds it when
     * SendBuffer locks it again.
     */
    private Lock mLock;

    public CMDConnect( int tcp_port, ReqResultListener listener) {
        tcpPort = tcp_port;
        mReqResultListener = listener;

        mLock = new ReentrantLock();
    }

    /**
     * Reads one frame and returns 0 on timeouts, closed streams and incomplete frames, otherwise
     * the length of mResultJson. Example: header bytes 01 00 00 00 0A 00 00 00 give revision 1 and
     * length 10, so exactly 10 more bytes are read and the text before the first NUL goes to the
     * listener.
     */
    private int ReadCmd() {
        /*
        Reply Header 8 bytes
        int revision
        int data length
        */

        if(inputStream == null)
            return 0;

        int bytesread = 0;
        int response;
        byte[] mRevBuffer = new byte[8];
        try {
            // The socket has a 3 s read timeout, so a quiet peer shows up here as
            // SocketTimeoutException and the reading loop simply calls again.
            bytesread = inputStream.read(mRevBuffer);
            // One read may deliver fewer than 8 bytes, so reading continues into the rest of the
            // header until it is full or the stream ends.
            while (bytesread > 0 && bytesread < 8) {
                int n = inputStream.read(mRevBuffer, bytesread, 8 - bytesread);
                if (n < 0) {
                    bytesread = -1;
                    break;
                }
                bytesread += n;
            }
        } catch (SocketTimeoutException se) {
            return 0;
        }catch (SocketException se) {
                // Nulling the stream makes both thread loops return on their next check, which
                // ends work on this connection.
                try { inputStream.close(); }  catch (Exception e) {}
            inputStream = null;
    	}
    	catch (IOException err) {
            err.printStackTrace();
            return 0;
        } catch (Exception err) {
            err.printStackTrace();
            return 0;
        }

        // A negative count means the peer closed the connection; the stream is dropped so the
        // loops stop, after a 1 s pause.
        if(bytesread<0) {
            try { inputStream.close(); }  catch (Exception e) {}
            inputStream = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return 0;
        }

        // A header left incomplete is discarded rather than
        // buffered, then the thread backs off for 1 s.
        if(bytesread<8) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return 0;
        }
        ByteBuffer byteBufferArray = ByteBuffer.wrap(mRevBuffer);
        byteBufferArray.order(ByteOrder.LITTLE_ENDIAN);
        response = byteBufferArray.getInt();
        // Only revision 1 is passed on. Any other frame is consumed and dropped.
        if(response==1) {
            int json_length = byteBufferArray.getInt();
            if(json_length<=0)
                return 0;
            byte[] j_buffer=null;
            int datalen = 0;
            try {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                while (datalen < json_length) {
                    // Each read asks for no more than the bytes still missing, so nothing
                    // belonging to the next frame is consumed.
                    int n = inputStream.read(chunk, 0, Math.min(chunk.length, json_length - datalen));
                    if (n < 0)
                        break;
                    received.write(chunk, 0, n);
                    datalen += n;
                }
                j_buffer = received.toByteArray();
            } catch (SocketTimeoutException se) {
                return 0;
            } catch (SocketException se) {
                try { inputStream.close(); }  catch (Exception e) {}
                inputStream = null;
            } catch (IOException err) {
                err.printStackTrace();
                return 0;
            } catch (Exception err) {
                err.printStackTrace();
                return 0;
            }
            // The stream ended before the announced length arrived; the partial payload is not
            // delivered.
            if(datalen!=json_length) {
                Log.i(TAG,"json length fail " + datalen + "/" + json_length);
                return 0;
            }
            mResultJson = new String(j_buffer);
            // Only text before the first NUL is kept; a payload of NULs alone splits to an empty
            // array and becomes "", and an empty result is not passed to the listener.
            String[] m = mResultJson.split("\0");
            mResultJson = m.length > 0 ? m[0] : "";
            if(mResultJson.length()>0) {
                if(mReqResultListener!=null) {
                    mReqResultListener.onReqComplete(true, mResultJson);
                }
            }
        } else {
            // The payload of any other revision is read and thrown away so the next read starts at
            // a frame header.
            int skip_length = byteBufferArray.getInt();
            try {
                byte[] skipped = new byte[2048];
                while (skip_length > 0) {
                    int n = inputStream.read(skipped, 0, Math.min(skipped.length, skip_length));
                    if (n < 0)
                        break;
                    skip_length -= n;
                }
            } catch (IOException err) {
                err.printStackTrace();
                return 0;
            }
        } // if(response==1)

        return mResultJson == null ? 0 : mResultJson.length();
    }// ReadCmd()

    /**
     * Takes the oldest queued command and writes it as one frame: little-endian 1, the byte count,
     * then the bytes. ISO-8859-1 maps each char to one byte, so ss.length() equals bytes.length
     * and serves as the payload length; "ab" becomes 01 00 00 00 02 00 00 00 61 62.
     */
    private void SendBuffer() {
        /*
         * Send command
         */
        String ss = null;
        byte[] bytes = null;
        try {
            mLock.lock();
            if (SendCMDList.size() > 0) {
                ss = SendCMDList.get(0);
                SendCMDList.remove(0);
            }
            bytes = ss.getBytes("ISO-8859-1");
            mLock.unlock();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mLock.unlock();
        }

        if(ss==null)
            return;

        byte[] data = new byte[ss.length()];
        byte[] header= new byte[ss.length()+8];
        System.arraycopy(bytes, 0, data, 0, ss.length());

        /* make header */
        ByteBuffer byteBufferArray = ByteBuffer.wrap(header);
        byteBufferArray.order(ByteOrder.LITTLE_ENDIAN);
        byteBufferArray.putInt(1);
        byteBufferArray.putInt(ss.length());
        byteBufferArray.put(data, 0, data.length);
        try {
            if(outputStream==null)
                return;

            // Header and payload go out in a single write; a write error is ignored and the
            // command is not queued again.
            outputStream.write(byteBufferArray.array());
        } catch (IOException err) {

        }
    }

    /**
     * Sending loop: sends one queued command per pass while any are pending, otherwise sleeps 1 s,
     * so a new command can wait about a second before it goes out.
     */
    private Runnable mKeepAlive =  new Runnable() {
        public void run() {
            while(!Thread.interrupted()) {
                if(mSocket==null)
                    return;
                if(mSocket.isClosed())
                    return;

                if(inputStream==null)
                    return;
                if(outputStream==null)
                    return;

                if( SendCMDList!=null && SendCMDList.size()>0 ) {
                    mLock.lock();
                    SendBuffer();
                    mLock.unlock();
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }// while
        }//run
    };

    /**
     * Reading loop: calls ReadCmd back to back, paced only by the 3 s read timeout and the 1 s
     * pauses inside ReadCmd.
     */
    private Runnable mReadThread =  new Runnable() {
        public void run() {
            while(!Thread.interrupted()) {
                if(mSocket==null)
                    return;
                if(mSocket.isClosed())
                    return;

                if(inputStream==null)
                    return;
                if(outputStream==null)
                    return;

                ReadCmd();
            }
        }
    };


    /**
     * Returns at once while a connect attempt is running or a socket is open, so repeated calls
     * don't open a second connection.
     */
    private void start() {
        if(tcpThread!=null || (mSocket!=null && !mSocket.isClosed()))
            return;

        tcpThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The connect blocks, so it runs on this helper thread and startConnect
                    // returns immediately.
                    Socket islocalSocket = new Socket("127.0.0.1", tcpPort);
                    inputStream  = islocalSocket.getInputStream();
                    outputStream = islocalSocket.getOutputStream();
                    mSocket = islocalSocket;
                    mSocket.setKeepAlive(true);
                    // A read that waits more than 3 s throws SocketTimeoutException, which ReadCmd
                    // treats as no frame yet.
                    mSocket.setSoTimeout(3000);
                } catch (Exception e) {
                    Log.i(TAG,"Client open socket fail.");
                    tcpThread = null;
                    return;
                }
                // Cleared once connected; the open socket keeps a later start() from connecting again.
                tcpThread = null;

                // start keep alive thread
                keepAlive = new Thread(mKeepAlive);
                keepAlive.start();

                // start read data thread
                ReadThread = new Thread(mReadThread);
                ReadThread.start();

            }
        });
        tcpThread.start();
    }

    /**
     * Interrupting ends the loops at their next check, and closing the streams makes a read
     * blocked in ReadCmd fail with a SocketException; mSocket is nulled only if it was connected.
     */
    private void stop() {
        if(tcpThread!=null)
            tcpThread.interrupt();
        if(keepAlive!=null)
            keepAlive.interrupt();
        if(ReadThread!=null)
            ReadThread.interrupt();

        /* close previous io stream and socket */
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException err) {
                err.printStackTrace();
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException err) {
                err.printStackTrace();
            }
            inputStream = null;
        }

        if (mSocket != null && mSocket.isConnected()) {
            try {
                mSocket.close();
            } catch (NullPointerException | IOException err) {
            }
            mSocket = null;
        }
    }

    /**
     * Commands are only queued here; nothing is sent until the connection's sending loop is
     * running.
     */
    public void sendCommand(String cmd) {
	    mLock.lock();
        SendCMDList.add(cmd);
        mLock.unlock();
    }

    public void startConnect()
    {
        start();
    }

    public void stopConnect()
    {
        stop();
    }
};
