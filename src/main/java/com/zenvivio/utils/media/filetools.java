/*
 * Saves a Bitmap to a file, choosing the image format from the file name's extension, and finds a
 * storage root. saveBitmap2File uses getFileType to read the extension and returns the saved
 * file's absolute path, or null on any failure.
 */
package com.zenvivio.utils.media;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class filetools
{
    public static String getSDPath() {
        // Uses the external storage directory when it is mounted; otherwise falls back to the data
        // directory.
        String Path = Environment.getExternalStorageState();
        File path;
        if (Path.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }
        return path.toString();
    }

    public static String saveBitmap2File(Bitmap bm,  String filename)
    {
        if(bm == null)
        {
            return null;
        }
        try
        {
            File myCaptureFile = new File(filename);

            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG; //默认格式
            String strFileType = getFileType(filename);
            // Extension matching ignores case: "a.PNG" gives PNG, "a.jpeg" gives JPEG, "a.bmp"
            // gives WEBP. A name with no dot, or one ending in a dot, keeps the JPEG default.
            if (!TextUtils.isEmpty(strFileType)) {
                switch (strFileType.toUpperCase(Locale.US)) {
                    case "JPG":
                    case "JPEG":
                        format = Bitmap.CompressFormat.JPEG;
                        break;
                    case "PNG":
                        format = Bitmap.CompressFormat.PNG;
                        break;
                    default:
                        format = Bitmap.CompressFormat.WEBP;
                        break;
                }
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myCaptureFile);
                bm.compress(format, 100, fos);
            } catch (Exception e) {
                return null;
            }finally {
                // The stream is flushed and closed even when compress throws. An exception from
                // flush or close reaches the outer catch, which logs it and returns null.
                if(null != fos)
                {
                    fos.flush();
                    fos.close();
                }
            }
            return myCaptureFile.getAbsolutePath();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getFileType(String w_strFileName) {
        int intFileLen = 0;
        int intPos = 0;

        String strFileType = null;
        if(TextUtils.isEmpty(w_strFileName) == false) {
            intFileLen = w_strFileName.length();
            intPos = w_strFileName.lastIndexOf(".");
            // Takes everything after the last dot, so "dir.v1/photo" yields "v1/photo"; an empty
            // or null name yields null.
            if(intPos >= 0) {
                intPos++;
                strFileType = w_strFileName.substring(intPos, intFileLen);
            }
        }
        return strFileType;
    }

}
