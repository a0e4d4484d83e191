/*
 * Streams audio bytes over a TCP connection to a local port and can also record raw bytes to a
 * file. The constructor starts one thread that connects and then stays in openSocket, taking byte
 * arrays from writeBuffer and writing each, wrapped by CMDService.setAudioReq when usedJsonMode is
 * set. SendAudio feeds that queue, while writeBuffer writes to the file chosen by setAudioPath and
 * does nothing without one. closeSpeaker sets isStop, empties the queue, interrupts the thread and
 * closes file, stream and socket.
 */
package com.zenvivio.libcmdservice;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushTalk {

	private volatile Socket mSocket = null;
	private OutputStream tcp_out = null;
	
	private RandomAccessFile audiofile = null;
    private int totalSize =0;

	public boolean usedJsonMode = true; // transfer audio in JSON format

	private volatile boolean isStop = false;
	private Thread senderThread = null;
	/**
	 * Hands data from SendAudio callers to the sender thread; it is unbounded, so put never waits.
	 */
	BlockingQueue<byte[]> writeBuffer    = new LinkedBlockingQueue<byte[]>();
	
	public static boolean LOG_OUT = true;
	
	public PushTalk(int tcp_port) {
		
		isStop = false;
		Thread th = new Thread(new Runnable() {
			public void run() {
				openSocket(tcp_port);
				Socket s = mSocket;
				// If closeSpeaker ran while the connection was being made, the socket opened late
				// is closed here.
				if(isStop && s!=null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	    				
		});
		
		senderThread = th;
		th.start();
	}

	public void SendAudio(byte[] data) {
		try {
			setWriteBuffer(data);
		} catch (InterruptedException e) {
		}
	}	
	
	public void SendAudio(short[] data) {
		SendAudio(Shorts2Bytes(data));
	}	
	
    public void writeBuffer(byte[] buffer) {
    	if(audiofile!=null) {
    		try {
		        if(LOG_OUT)
		            Log.i("AudioRecord", "Audio write -- " + buffer.length);
    			audiofile.write(buffer);
	    		totalSize +=buffer.length;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public void writeBuffer(short[] buffer) {
    	writeBuffer(Shorts2Bytes(buffer));
    }
	
	public void closeSpeaker() {
		closeSocket();
	}
	
	public void setAudioPath(String filepath, int type) {
        totalSize =0;
		try {
			// "rw" creates the file if needed; it is then truncated, so writing starts at offset
			// 0.
			if(audiofile!=null)
				audiofile.close();
			audiofile = new RandomAccessFile(filepath, "rw");
			audiofile.setLength(0);
		} catch (Exception e) {
	        if(LOG_OUT)
			    Log.e("AudioRecord", e.toString());
			e.printStackTrace();
		}

	}
	
	private boolean isBigEndian() {
		return (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN); 
	}	
	
	/**
	 * Packs each sample into two bytes in the platform's native byte order; on a little-endian
	 * device the sample 0x0102 becomes 02 01.
	 */
	private byte[] Shorts2Bytes(short[] data) {
		byte[] result = new byte[ data.length * 2 ];
		for(int x=0; x<data.length; x++) {
			// shorts vs bytes
			byte[] d = getBytes(data[x]);
			for(int i=0; i<2; i++) {
				result[x*2+i] = d[i];
			}
		}		
		return result;
	}

	private byte[] getBytes(short n) {
		return getBytes(n, isBigEndian());
	}
	/**
	 * Big-endian fills from the last byte back: 0x0102 gives b[1]=0x02, then after the shift
	 * b[0]=0x01.
	 */
	private byte[] getBytes(short n, boolean bigEndian) {
		byte[] b = new byte[2];
		if(bigEndian) {
			for (int i = b.length - 1; i >= 0; i--) {
				b[i] = (byte)(n & 0xFF);
				n >>= 8;
			}
	    } else {
	    	for (int i = 0; i < b.length; i++) {
	    		b[i] = (byte)(n & 0xFF);
	    		n >>= 8;
	    	}
	    }
		return b;
	}
	
	private byte[] getWriteBuffer() throws InterruptedException {
		return writeBuffer.take();
	}
	/**
	 * Once the sender thread has ended, data is dropped instead of queued where nothing would read
	 * it.
	 */
	public void setWriteBuffer(byte[] b) throws InterruptedException {
		if(senderThread!=null && !senderThread.isAlive())
			return;
		writeBuffer.put(b);
	}
	
	private void openSocket(int tcp_port) {
		
		try {
			mSocket = new Socket("127.0.0.1", tcp_port);
			mSocket.setSoTimeout(10000);
	        if(LOG_OUT)
			    Log.i("AudioRecord", "tcp port  : " + tcp_port);
		} catch (IOException err) {
			mSocket = null;
			err.printStackTrace();
		}
		// If connecting failed, mSocket is null and getOutputStream throws, leaving tcp_out null,
		// so the loop below returns at once.
		try {
			tcp_out = mSocket.getOutputStream();
		} catch (Exception e) {
			tcp_out = null;
			e.printStackTrace();
		}
		
		for(;!Thread.currentThread().isInterrupted();) {
		
			if(isStop)
				return;
			if(mSocket==null)
				return;
			if(mSocket.isClosed())
				return;
			
			if(tcp_out==null)
				return;
			
			byte[] writeData;
			try {
				// Blocks until data is queued; the interrupt from closeSpeaker ends the wait and
				// the loop.
				writeData = getWriteBuffer();
				if(writeData!=null) {
					if(usedJsonMode) {
						writeData = (new CMDService()).setAudioReq(writeData, writeData.length).getData();						
					}
					try {
						tcp_out.write(writeData);
					} catch (Exception e) {
        	    		e.printStackTrace();
						try {
							tcp_out.close();
						} catch (Exception e1) {
							e1.printStackTrace();
						} 
						// With tcp_out null the next pass returns and the thread ends, after which
						// SendAudio calls are dropped.
						tcp_out = null;
					}
				}
			} catch (InterruptedException e) {
				break;
			}
       
		}
	}

    private void closeSocket() {
    	isStop = true;
    	writeBuffer.clear();
    	if(senderThread!=null)
    		senderThread.interrupt();

		if(audiofile!=null) 
		{
			try {
		        if(LOG_OUT)
				Log.i("AudioRecord", "close");
				audiofile.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			audiofile=null;	
		}
		
		try {
			if(tcp_out!=null) {
				tcp_out.flush();	
				tcp_out.close();
			}	
			tcp_out = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(mSocket!=null)
				mSocket.close();
			mSocket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
	}

}
