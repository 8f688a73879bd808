/*
 * Stand-in for the dolly, a Bluetooth device these machines lack; not its firmware. It makes the
 * dolly device under Robolectric, answers discovery as the phone's Bluetooth stack would, and on
 * the RFCOMM socket reads the app's commands and answers with its status digit.
 */
package gap.enekow.dlappse;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DollyStandIn implements Runnable {
    public final BluetoothDevice device;
    public final BluetoothSocket socket;
    /** Each command as the dolly read it: the option digit, then the command text. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private int status = Constants.STATUS_READY;

    public DollyStandIn(String name, boolean bonded) throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // The dolly accepts a pairing request
        shadowOf(device).setCreatedBond(true);
        socket = device.createRfcommSocketToServiceRecord(ConnectionManager.MY_UUID);
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /** The dolly comes into range during discovery, which then finishes. */
    public void answerDiscovery(Context ctx) {
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void send(int status) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write('0' + status);
    }

    // Option 4 carries the 12-character timelapse payload, options 1 and 2 one character
    public void run() {
        try {
            while (!socket.isConnected())
                Thread.sleep(5);
            send(status);
            InputStream in = shadowOf(socket).getOutputStreamSink();
            int option;
            while ((option = in.read() - '0') >= 0) {
                byte[] text = new byte[option == Constants.START_STOP_TIMELAPSE ? 12 : 1];
                for (int i = 0; i < text.length; i++)
                    text[i] = (byte) in.read();
                received.add(option + new String(text));
                if (option == Constants.START_STOP_TIMELAPSE)
                    status = status == Constants.STATUS_READY ? Constants.STATUS_TIMELAPSE_IN_PROGRESS : Constants.STATUS_READY;
                else
                    status = option == Constants.GO_LEFT ? Constants.STATUS_GOING_LEFT : Constants.STATUS_GOING_RIGHT;
                send(status);
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the socket
        }
    }
}
