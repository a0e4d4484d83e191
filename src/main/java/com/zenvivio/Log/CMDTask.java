package com.zenvivio.Log;

import android.util.Log;

import com.zenvivio.liborbwebiot.CgiRequestTask;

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

public class CMDTask {

    private String tag = "CMDTask";

    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ArrayList<String> commandQueue = new ArrayList<String>();
    private String response = null;
    private Lock lock;

    private Thread connectThread = null;
    private Thread writeThread = null;
    private Thread readThread = null;

    /**
     * Notified of every sent command and every received response
     */
    private CgiRequestTask.ReqCompleteListener callback = null;
    private int port = 0;

    public CMDTask(int port, CgiRequestTask.ReqCompleteListener callback) {
        super();

        this.port = port;
        this.callback = callback;
        lock = new ReentrantLock();
    }

    private Runnable writeRunnable = new Runnable() {
        @Override
        public void run() {

            while (!Thread.interrupted()) {

                try {
                    if (socket != null) {
                        if (socket.isClosed()) {
                            break;
                        }
                    }else {
                        break;
                    }
                } catch (Exception e) {

                    break;
                }

                if (inputStream == null) {
                    break;
                }
                else if (outputStream == null) {
                    break;
                }

                if (commandQueue != null && commandQueue.size() > 0) {

                    lock.lock();
                    writePacket();
                    lock.unlock();

                }
                else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    };

    private Runnable readRunnable = new Runnable() {
        @Override
        public void run() {

            while (!Thread.interrupted()) {

                if (socket != null) {
                    if (socket.isClosed()) {
                        break;
                    }
                }
                else {
                    break;
                }

                if (inputStream == null) {
                    break;
                }
                else if (outputStream == null) {
                    break;
                }

                readPacket();
            }
        }
    };

    private int readPacket() {

        if (inputStream == null) {
            return 0;
        }

        byte[] buffer;
        buffer = new byte[8];

        int read = 0;
        try {
            while (read < 8) {
                int n;
                try {
                    n = inputStream.read(buffer, read, 8 - read);
                } catch (SocketTimeoutException e) {
                    if (read == 0) {
                        throw e;
                    }
                    continue;
                }
                if (n < 0) {
                    break;
                }
                read += n;
            }

        } catch (SocketTimeoutException e) {
            return 0;

        } catch (SocketException e) {

            try {
                inputStream.close();
            } catch (Exception eclose) {
            }
            inputStream = null;

        } catch (IOException e) {
            e.printStackTrace();
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }


        if (read < 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            return 0;
        }
        else if (read < 8) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return 0;
        }

        int version = 0;
        int jsonLength = 0;

        // 8-byte little-endian header: version (1), then payload length
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        version = byteBuffer.getInt();
        if (version == 1) {

            jsonLength = byteBuffer.getInt();
            if (jsonLength <= 0) {
                return 0;
            }

            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] chunk = new byte[Math.min(jsonLength, 8192)];

            read = 0;
            try {
                while (read < jsonLength) {
                    int n = inputStream.read(chunk, 0, Math.min(chunk.length, jsonLength - read));
                    if (n < 0) {
                        break;
                    }
                    payload.write(chunk, 0, n);
                    read += n;
                }
            } catch (SocketTimeoutException e) {
                return 0;

            } catch (SocketException e) {

                try {
                    inputStream.close();
                } catch (Exception eclose) {
                }
                inputStream = null;

            } catch (IOException e) {
                e.printStackTrace();
                return 0;

            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            buffer = payload.toByteArray();

            if (read != jsonLength) {
                Log.i(tag, "json length fail " + read + "/" + jsonLength);
                return 0;
            }
            else {
                String res = new String(buffer);

                response = res.split("\u0000")[0];

                if (response.length() > 0) {

                    if (callback != null) {
                        callback.onReqComplete(true, response);
                    }
                }
            }
        }

        return version == 1 ? response.length() : 0;
    }

    private void writePacket() {

        byte[] buffer = null;
        byte[] packet;
        String command = null;

        try {
            lock.lock();

            if (commandQueue.size() > 0) {
                command = commandQueue.get(0);
                commandQueue.remove(0);
            }

            buffer = command.getBytes("ISO-8859-1");
            lock.unlock();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            lock.unlock();
        }

        if (command == null) {
            return;
        }

        byte[] jsonData = new byte[command.length()];

        packet = new byte[8 + command.length()];

        System.arraycopy(buffer, 0, jsonData, 0, command.length());

        ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(1);
        byteBuffer.putInt(command.length());
        byteBuffer.put(jsonData, 0, command.length());

        try {
            if (outputStream == null) {
                return;
            }

            outputStream.write(byteBuffer.array());

            if (callback != null) {

                callback.onReqComplete(true, command);
            }

            if (inputStream == null) {
                return;
            }
        }catch (IOException e) {
            if (callback != null) {
                callback.onReqComplete(false, command);
            }
        }

    }

    private void connect() {

        if (connectThread != null) {
            return;
        }

        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Socket p2psocket;
                InputStream in;
                OutputStream out;

                try {

                    p2psocket = new Socket("127.0.0.1", port);

                    in         = p2psocket.getInputStream();
                    out        = p2psocket.getOutputStream();
                    inputStream = in;
                    outputStream = out;
                    socket     = p2psocket;

                    socket.setKeepAlive(true);
                    socket.setSoTimeout(3000);
                }catch (Exception e) {
                    Log.i(tag, "Client open socket fail.");

                    connectThread = null;
                    return;
                }

                connectThread = null;

                writeThread = new Thread(writeRunnable);
                writeThread.start();

                readThread = new Thread(readRunnable);
                readThread.start();
            }
        });

        connectThread.start();
    }

    private void closeConnection() {

        if (connectThread != null) {
            connectThread.interrupt();
        }

        if (writeThread != null) {
            writeThread.interrupt();
        }

        if (readThread != null) {
            readThread.interrupt();
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            inputStream = null;
        }

        if (socket != null) {
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (NullPointerException e) {
                } catch (IOException e) {
                }

                socket = null;
            }
        }
    }

    public void sendCommand(String command) {

        lock.lock();
        commandQueue.add(command);
        lock.unlock();
    }

    public void startConnect() {
        connect();
    }

    public void stopConnect() {
        closeConnection();
    }
}
