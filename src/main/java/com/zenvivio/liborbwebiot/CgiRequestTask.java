/*
 * Sends one request to a local TCP service on a configurable port as a background task and hands
 * the text reply to a listener. Each request type builds a packet of an 8-byte little-endian
 * header (the int 1, then the payload length) followed by a zero-terminated JSON command; one type
 * instead streams a file as a series of chunk packets. After sending, the task reads a reply with
 * the same 8-byte header layout, collects its payload, and trims it at the first zero byte. The
 * result and the reply text go back through onPostExecute to the listener taken from the request
 * parameters.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One instance runs one request; the Boolean result is true only when a non-empty reply text was
 * received.
 */
public class CgiRequestTask extends AsyncTask<String, Integer, Boolean>
{

    /**
     * Callback for the finished request, invoked from onPostExecute.
     */
    public interface ReqCompleteListener
    {
        /**
         * response can be null when the task failed before any reply was parsed, so
         * implementations should check succeed first.
         */
        public void onReqComplete(boolean succeed, String response);
    }

    private CgiRequestParams params;
    /**
     * Copied from the parameters at construction; cleared by onCancelled() so that no callback is
     * made after cancellation.
     */
    private ReqCompleteListener listener = null;

    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs after the background work has finished.
     */
    private String response;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The parameters must be fully set before construction, because the listener is copied here
     * and later changes to requestParams.listener are not seen.
     */
    public CgiRequestTask( CgiRequestParams requestParams)
    {
        params = requestParams;
        listener = requestParams.listener;
    }

    /**
     * The args needed depend on params.type: 100 takes one string, 1001 and 1004 take two, 1005
     * takes three, and 1000, 1002 and 1100 take none. If too few are given, the resulting
     * exception is caught below and the task returns false.
     */
    @Override
    protected Boolean doInBackground(String... args)
    {
        Socket sock = null;
        DataInputStream in = null;
        OutputStream out = null;
        try
        {
            ZenvivioP2PManager.olog("M2M_CGI_REQTask","Connect to " + params.port);
            // Only the loopback address is used, so the service must run on the same device and
            // listen on params.port.
            sock = new Socket("127.0.0.1",  params.port);

            // A 10000 ms read timeout means a silent peer makes read throw, and the catch block
            // then returns false instead of blocking for good.
            sock.setSoTimeout(10000);
            ZenvivioP2PManager.olog("M2M_CGI_REQTask","Connected: preparing data " + params.type);
            out = sock.getOutputStream();
            in = new DataInputStream(sock.getInputStream());

            byte[] data = new byte[2048];          // receive buffer
            byte[] buf = null;          // request packet

            // Picks the packet builder by type. Type 1003 leaves buf null and is handled
            // separately below. Any other unknown type returns false before anything is written,
            // and the finally block still closes the socket.
            if( params.type == 100 )
            {
                buf = new CustomRequest(args[0]).toPacket();
                ZenvivioP2PManager.olog("M2M_CGI_REQTask", "send:  \n" + args[0]);
            }
            else if( params.type == 1000 )
                buf = new DeviceInfoRequest().toPacket();
            else if( params.type == 1001 )
                buf = new DevicePairRequest( args[0], args[1] ).toPacket();
            else if( params.type == 1002 )
                buf = new CgiQueryRequest().toPacket();
            else if( params.type == 1003 )
            {
                // the file is sent in chunks below
            }
            else if( params.type == 1004 )
                buf = new RtspInfoRequest(args[0], args[1] ).toPacket();
            else if( params.type == 1005 )
                buf = new P2pAuthRequest(args[0], args[1], args[2] ).toPacket();
            else if( params.type == 1100 )
                buf = new AliveRequest().toPacket();
            else
                return false;

            // File mode reads params.filePath in 960-byte pieces and wraps each piece in its own
            // packet. For example, a 2000-byte file yields chunks of 960, 960 and 80 bytes. An
            // empty file sends no packets, but the code still goes on to wait for a reply.
            if(params.type == 1003)
            {
                File fp = new File( params.filePath );
                InputStream inputStream = new FileInputStream(fp);

                try
                {
                    while(true)
                    {
                        byte[] bytes = new byte[960];
                        int realBytes = inputStream.read(bytes);
                        // read returns -1 only at end of file; a short count before that is still
                        // sent with its real length.
                        if( realBytes == -1 )
                        {
                            break;
                        }

                        // realBytes is passed so the packet can use only the filled part of the
                        // reused 960-byte array.
                        FileChunkPacket pkt = new FileChunkPacket(bytes, realBytes);
                        byte[] packet = pkt.toPacket();
                        out.write(packet, 0, packet.length);
                    }
                }
                finally
                {
                    inputStream.close();
                }
            }
            else
            {
                out.write(buf, 0, buf.length);
            }
            // Flushing before the read makes sure the whole request has left the stream before the
            // reply is awaited.
            out.flush();

            // receive rep
            int ret = in.read(data, 0, data.length);

            // The first read takes at most 2048 bytes. Fewer than 8 bytes cannot hold the header,
            // and a -1 at end of stream is also caught by this check.
            if( ret < 8 )
            {
                Log.v("M2M_CGI_REQTask", "Invalid response length " + ret);
                return false;
            }

            // The reply header is decoded little-endian to match the request header that the
            // nested builders write.
            ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
            wrapped.order(ByteOrder.LITTLE_ENDIAN);     // little-endian
            int head = wrapped.getInt();
            // len is the payload length the peer announces, used only to decide whether more data
            // must be read.
            int len = wrapped.getInt();
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "recv: " + ret + "/" + len);
            int remaining;
            // Whatever the first read returned past the header is taken as the start of the
            // payload. It is decoded with the platform default charset, and the text after the
            // first zero byte is dropped.
            if( ret > 8 )
            {
                byte[] subdata = new byte[ret - 8];
                wrapped.get(subdata);
                response = new String(subdata).split("\0")[0];
                // For example, if ret is 2048 and len is 5000, the 2040 payload bytes already read
                // leave remaining at 2960.
                remaining = len - subdata.length;
            }
            else
            {
                response = "";
                remaining = len;
            }

            // When more is announced, the buffered first part is kept and the rest is appended.
            // The loop stops at end of stream rather than after exactly len bytes, so it depends
            // on the peer closing the connection or on the timeout.
            if( remaining > 0 )
            {
                ZenvivioP2PManager.olog("M2M_CGI_REQTask","reminding:  " + remaining + ": " + len + "\n" + response);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(data, 8, ret - 8);
                while( (ret = in.read( data )) > 0 )
                {
                    bos.write(data, 0, ret);
                }
                // The text is rebuilt from all collected bytes, replacing the partial text decoded
                // from the first read.
                response = new String(bos.toByteArray()).split("\0")[0];
            }
            ZenvivioP2PManager.olog("M2M_CGI_REQTask","Rep:  " + head + ": " + len + "\n" + response);

            // A reply that decodes to an empty string, such as one whose payload starts with a
            // zero byte, counts as failure.
            if( response.length() > 0 )
            {
                return true;
            }
            else
            {
                Log.v("M2M_CGI_REQTask", "Invalid json length");
                return false;
            }
        }
        catch(Exception e)
        {
            // Any I/O, timeout, argument or file error ends the task with false; response keeps
            // whatever value it had before the error.
            Log.i("M2M_CGI_REQTask", "Exception: " + e.toString() );
            return false;
        }
        finally
        {
            // The socket and both streams are closed separately, each in its own try, so a failure
            // closing one does not skip the others.
            if( sock != null )
            {
                try
                {
                    ZenvivioP2PManager.olog("M2M_CGI_REQTask","closing the socket");
                    sock.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if( in != null )
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if( out != null )
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds its whole packet once in the constructor, and toPacket copies it out. Because these
     * are inner classes, they can only be created from an instance of the task.
     */
    class AliveRequest
    {

        private ByteBuffer buffer;

        public AliveRequest()
        {
            String cmd = "{ \"CMD_ID\":\"TEST_CMD_ALIVE\"}";

            // The array is sized from the character count. Under ISO-8859-1 each character maps to
            // one byte, so the last byte stays zero as the terminator.
            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Header layout, little-endian: the int 1, then the payload length including the
            // terminating zero.
            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        /**
         * Rewinding resets the position to zero, so the full header and payload are copied on
         * every call, and repeated calls return equal arrays.
         */
        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * Same layout as the other builders with a fixed command. Here the command has 28 characters,
     * so the payload length written in the header is 29 and the packet is 37 bytes long.
     */
    class DeviceInfoRequest
    {

        private ByteBuffer buffer;

        public DeviceInfoRequest()
        {
            String cmd = "{\"CMD_ID\":\"DEVICE_INFO_REQ\"}";

            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * Fills account and pwd into the command text unescaped, so quote characters in them become
     * part of the JSON text as written.
     */
    class RtspInfoRequest
    {

        private ByteBuffer buffer;

        public RtspInfoRequest(String account, String pwd)
        {
            // The command includes a newline after the first field; the payload length counts it
            // like any other character.
            String cmd = String.format("{\"ACCOUNT\":\"%s\",\n" +
                    "\"PWD\":\"%s\",\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}", account, pwd );

            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "zenvivio_DeviceRTSPInfoReq_req " + cmd);

            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * Places the server id, user name and password into a single JSON command, in that order,
     * inside the zero-terminated payload.
     */
    class P2pAuthRequest
    {

        private ByteBuffer buffer;

        public P2pAuthRequest(String p2pserverID, String username, String password)
        {
            String cmd = String.format("{\"CMD_ID\":\"P2P_USER_PASSWORD_REQ\",\"P2PSERVERID\":\"%s\",\"NAME\":\"%s\",\"PASSWORD\":\"%s\"}",
                    p2pserverID, username, password);

            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "p2pAuth_req " + cmd);

            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * The two arguments are placed into the ACCOUNT and PAIR_KEY fields by position, through %1$s
     * and %2$s.
     */
    class DevicePairRequest
    {

        private ByteBuffer buffer;

        public DevicePairRequest( String systemKey, String pairKey )
        {
            String cmd = String.format("{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : \"%1$s\",\"PAIR_KEY\" : \"%2$s\"}", systemKey, pairKey);

            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "zenvivio_device_pair_req " + cmd);

            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }
    /**
     * Sends a fixed command with no arguments, built the same way as DeviceInfoRequest.
     */
    class CgiQueryRequest
    {

        private ByteBuffer buffer;

        public CgiQueryRequest()
        {
            String cmd = "{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}";

            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * Sends the caller's string unchanged as the payload, so the caller is responsible for
     * supplying a complete JSON command.
     */
    class CustomRequest
    {

        private ByteBuffer buffer;

        public CustomRequest( String cmd )
        {
            Log.i("WL", "cust_req : " + cmd);

            // With type 100 this string is args[0], which is also logged in doInBackground before
            // sending.
            byte[] data = new byte[cmd.length() + 1];          // null-terminated payload
            byte[] temp_buf = new byte[data.length + 8]; // 8 header bytes + payload

            byte[] cmdBytes  = null;

            try
            {
                cmdBytes = cmd.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            System.arraycopy(cmdBytes, 0, data, 0, cmdBytes.length);

            buffer = ByteBuffer.wrap(temp_buf);

            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt( 1 );
            buffer.putInt( data.length );

            buffer.put(data, 0, data.length);
        }

        public byte[] toPacket()
        {
            buffer.rewind();
            byte[] data = new byte[buffer.remaining()];
            ZenvivioP2PManager.olog("M2M_CGI_REQTask", "getData "+ data.length);

            // transfer bytes from this buffer into the given destination array
            buffer.get(data);
            return data;
        }
    }

    /**
     * Delegates to the AliveRequest default behavior, which calls onCancelled(); the listener is
     * cleared there.
     */
    @Override
    protected void onCancelled(Boolean aBoolean)
    {
        super.onCancelled(aBoolean);
    }

    /**
     * Runs on the main thread with the value returned by doInBackground, so the listener can touch
     * the UI directly.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean)
    {
        // The check skips the callback when no listener was supplied in the parameters.
        if( listener != null )
        {
            listener.onReqComplete(aBoolean, response);
        }

        super.onPostExecute(aBoolean);
    }

    /**
     * Dropping the listener makes sure a cancelled request never reports back.
     */
    @Override
    protected void onCancelled()
    {
        listener = null;
        super.onCancelled();
    }

    /**
     * No setup is needed before the background work starts.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
