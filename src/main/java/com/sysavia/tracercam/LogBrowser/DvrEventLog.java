/*
 * Decodes one fixed-layout little-endian event record from a DVR into a timestamp, duration,
 * channel and event type, and renders them as display strings. The constructor reads every field
 * up front and picks the byte layout from the static DvrController.Event_N1_CGI flag, so that flag
 * must already hold the right value when a record is built. The getters only read the decoded
 * fields. Times are kept as whole seconds and formatted in UTC.
 */
package com.sysavia.tracercam.LogBrowser;

import com.sysavia.tracercam.NodeManager.DvrController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DvrEventLog {

    public enum DvrEventType
    {
        MOTION,
        ALARM,
        VIDEO_LOSS,
        POWER_UP,
        POWER_DOWN,
        START_REC,
        STOP_REC,
        DIGITAL_INPUT,
        TAMPERING,
        FACEDETECTION,
        PIRDETECTION,
        UNKNOWN
    };
    /**
     * Event start in seconds since the epoch, read from bytes 0-3 in both layouts.
     */
    private Integer mTime;
    private Integer mTimeLength;
    private Byte mChannel;
    private byte typeCode;
    private Byte mUnknownTypeCode;
    private DvrEventType mType;
    /**
     * Fixed-width pattern, so the date is always the first 10 characters and the time starts at
     * index 11; the list adapter relies on this when it splits the string.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

    public DvrEventLog(byte[] data){
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        mTime = buffer.getInt(0);
        // With the flag set, the record carries a 4-byte duration at offset 4, which pushes type
        // and channel to offsets 8 and 9; otherwise type and channel sit at 4 and 5 and the
        // duration is reported as 0.
        if(DvrController.Event_N1_CGI){
			mTimeLength = buffer.getInt(0x04);
			typeCode = buffer.get(0x08);
			mChannel = buffer.get(0x09);
        }else{
			mTimeLength = 0;
			typeCode = buffer.get(0x04);
			mChannel = buffer.get(0x05);
        }
        // Codes not listed here, including gaps such as 0x01 or 0x14, become UNKNOWN, and the raw
        // code is kept for getTypeString.
        switch(typeCode)
        {
            case 0x00: //0 Motion
                mType = DvrEventType.MOTION;
                break;
            case 0x03: //3 Alarm
                mType = DvrEventType.ALARM;
                break;
            case 0x06: //6 Video loss
                mType = DvrEventType.VIDEO_LOSS;
                break;
            case 0x09: //9 Power up
                mType = DvrEventType.POWER_UP;
                break;
            case 0x10: //16 Power down
                mType = DvrEventType.POWER_DOWN;
                break;
            case 0x11: //17 Start rec
                mType = DvrEventType.START_REC;
                break;
            case 0x12: //18 Stop rec
                mType = DvrEventType.STOP_REC;
                break;
            case 0x13: //19 Digital input
                mType = DvrEventType.DIGITAL_INPUT;
                break;
            case 0x15: //21 Tampering
                mType = DvrEventType.TAMPERING;
                break;
            case 0x16: //22 Face Detection
                mType = DvrEventType.FACEDETECTION;
                break;
            case 0x17: //23 PIR Detection
                mType = DvrEventType.PIRDETECTION;
                break;
            default:
                mType = DvrEventType.UNKNOWN;
                mUnknownTypeCode = typeCode;
                break;
        }
    }

    public Long getTime(){
        // The value is widened to long before multiplying, so large second counts don't overflow
        // int; for example, 86400 gives 86400000.
        return (new Long(mTime))*1000;
    }

    public Integer getTimeInSeconds(){
        return mTime;
    }
    
    public Integer getEventTimeLength(){
        return mTimeLength;
    }

    public Date getTimeInDate(){
        return new Date((long)mTime * 1000);
    }

    public String getTimeString(){
        // For 86400 seconds this yields "1970-01-02 00:00:00", because the formatter is pinned to
        // UTC.
        return sdf.format(getTime());
    }

    public String getChannelString(){
        // Channel 0 counts as no channel, so callers get null instead of "CH 0".
        if(mChannel != 0)
            return "CH " + mChannel.toString();
        return null;
    }

    public int getChannel(){
        return (int)mChannel;
    }

    public DvrEventType getType(){
        return mType;
    }

    public String getTypeString(){
        String ret;
        switch(mType)
        {
            case MOTION:
                ret = "Motion";
                break;
            case ALARM:
                ret = "Alarm";
                break;
            case VIDEO_LOSS:
                ret = "Video Loss";
                break;
            case POWER_UP:
                ret = "Power On";
                break;
            case POWER_DOWN:
                ret = "Power Off";
                break;
            case START_REC:
                ret = "Start Rec";
                break;
            case STOP_REC:
                ret = "Stop Rec";
                break;
            case DIGITAL_INPUT:
                ret = "Digital Input";
                break;
            case TAMPERING:
                ret = "Tampering";
                break;
            case FACEDETECTION:
                ret = "Face Detection";
                break;
            case PIRDETECTION:
                ret = "PIR Detection";
                break;
            default:
                // Only UNKNOWN reaches here, and the constructor sets mUnknownTypeCode in exactly
                // that case.
                ret = "UNKNOWN "+mUnknownTypeCode.toString();
                break;
        }
        return ret;
    }
}
