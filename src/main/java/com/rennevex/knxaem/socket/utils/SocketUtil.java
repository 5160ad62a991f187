/*
 * Static helpers for a socket client: reading one chunk from an input stream, turning bytes into
 * hex and back into characters, broadcasting recognised brace-delimited messages as app-local
 * intents, writing lines, closing streams, and waiting or notifying on a lock. readFromStream
 * hands each chunk it reads to broadcastData, which uses the static context, so an instance must
 * be constructed before reading.
 */
package com.rennevex.knxaem.socket.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketUtil {
    private static final String TAG = "SocketUtil";
    /**
     * Static, so the latest constructed instance's Context is used by broadcastData; construct one
     * before reading.
     */
    private static Context context;
    public SocketUtil(Context con){
        context=con;
    }
    public static int PORT = 10020;
    public static String ADDRESS = "server.example";
    public static final int SUCCESS = 100;
    public static final int FAILED = -1;

    /**
     * Does a single read of at most 4096 bytes, so a longer message arrives over several calls; at
     * end of stream (-1) nothing is broadcast, and an IOException is printed and swallowed.
     */
    public static InputStream readFromStream(InputStream inputStream) {
        try {
            byte[] buffer = new byte[4096];
            int len;
            if((len = inputStream.read(buffer))!=-1){
                // Only the len bytes actually read are copied, so unused buffer bytes are never
                // decoded.
                byte[] data = new byte[len];
                System.arraycopy(buffer,0,data,0, len);
                broadcastData(data,len);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Same single read as readFromStream but returns the decoded text, or null at end of stream or
     * on IOException.
     */
    public static String readStringFromStream(InputStream inputStream) {
        try {
                byte[] buffer = new byte[4096];
                int len;
                if((len = inputStream.read(buffer))!=-1){
                    byte[] data = new byte[len];
                    System.arraycopy(buffer,0,data,0, len);
                    // The hex round trip maps each byte to one char of value 0–255, e.g. bytes
                    // 0x7B 0x41 give "7B41" and then "{A"; multi-byte characters come out as
                    // separate chars.
                    return hexToString(toHexString(data));
                }

            } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String hexToString(String hex)  {
        StringBuilder sb = new StringBuilder();
        // Stops at length-1, so an odd trailing digit is dropped, e.g. "41420" gives "AB"; a
        // non-hex pair throws NumberFormatException.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }
    /**
     * byte[]To hexadecimal string */
    public static String toHexString(byte[] b) {
        if (b == null || b.length <= 0) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(b.length);
        for (byte value : b) {
            // For a byte argument %02X formats the unsigned value, so -1 becomes "FF" rather than
            // a sign-extended value.
            buffer.append(String.format("%02X", value));
        }
        return buffer.toString();
    }

    private static void broadcastData(byte[] data, int len) {
        String ret=hexToString(toHexString(data));
        Log.e("TAG", "接收2：" +ret);
        // Only the first matching branch broadcasts, so text containing braces and "client_id" is
        // sent under "concent_ok" even if it also has "notice" or "pong"; text with no braces or
        // no keyword is dropped.
        if(!TextUtils.isEmpty(ret)&&ret.contains("{")&&ret.contains("}")&&ret.contains("client_id")){
            Intent intent=new Intent();
            intent.setAction("SocketUtil");
            // A null static context, when no instance was constructed, makes this throw
            // NullPointerException.
            intent.setPackage(context.getPackageName());
            intent.putExtra("concent_ok",ret);
            context.sendBroadcast(intent);
        }else if(!TextUtils.isEmpty(ret)&&ret.contains("{")&&ret.contains("}")&&ret.contains("notice")){
            Intent intent=new Intent();
            intent.setAction("SocketUtil");
            intent.setPackage(context.getPackageName());
            intent.putExtra("info",ret);
            context.sendBroadcast(intent);
        }else if(!TextUtils.isEmpty(ret)&&ret.contains("{")&&ret.contains("}")&&ret.contains("type")&&ret.contains("pong")){
            Intent intent=new Intent();
            intent.setAction("SocketUtil");
            intent.setPackage(context.getPackageName());
            intent.putExtra("heart",ret);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Null content or writer is ignored; PrintWriter does not throw IOException, so a failed write
     * goes unreported here.
     */
    public static void write2Stream(String content, PrintWriter writer){
        if(content == null){
            return;
        }
        if (writer != null) {
            writer.println(content);
        }
    }

    public static void inputStreamShutdown(Socket socket){
        try {
            // Skipping a closed socket or one with input already shut down avoids the IOException
            // shutdownInput would raise.
            if (!socket.isClosed() && !socket.isInputShutdown()) {
                socket.shutdownInput();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeInputStream(InputStream inputStream){
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closePrintWriter(PrintWriter writer){
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * wait needs the lock's monitor, hence the synchronized block; millis 0 waits until notified,
     * and an interrupt is printed without re-setting the flag.
     */
    public static void toWait(Object lock,long millis){
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes every thread blocked in toWait on the same lock object.
     */
    public static void toNotifyAll(Object lock){
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
