/*
 * Wraps a connected Bluetooth socket's streams, which the constructor takes once. run(), meant for
 * its own thread, reads the dolly's status bytes one at a time and posts each to the handler as
 * MESSAGE_READ. write() sends command text on the caller's thread.
 */
package gap.enekow.dlappse;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The open socket to the dolly: run() hands each status it sends (one ASCII digit, a
 * Constants.STATUS_* code) to the handler as MESSAGE_READ; write() sends a command.
 */
public class Connection implements Runnable {
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Handler mHandler;
    String TAG = "GAKOA";

    public Connection(BluetoothSocket socket, Handler mHandler) {
        this.mHandler = mHandler;
        try {
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "No streams on the socket");
        }
    }

    public void run() {
        try {
            int status;
            // read() gives one byte, or -1 at end of stream; subtracting '0' from the byte turns
            // an ASCII digit into its value, so '3' arrives as arg1 3.
            while ((status = mmInStream.read()) != -1)
                mHandler.obtainMessage(Constants.MESSAGE_READ, status - '0', -1).sendToTarget();
        } catch (IOException e) {
            Log.v(TAG, "The socket was closed");
        }
    }

    public void write(String command) {
        try {
            mmOutStream.write(command.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "The command could not be sent");
        }
    }
}
