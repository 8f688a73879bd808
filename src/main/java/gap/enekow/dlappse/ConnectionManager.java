package gap.enekow.dlappse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Finds the dolly whose name matches the stored preference during discovery. If it is bonded, an
 * RFCOMM socket is opened to it; otherwise pairing is requested. Connection results reach the
 * caller through mHandler.
 */
public class ConnectionManager extends Thread {
    private BluetoothSocket mmSocket;
    private BluetoothDevice dollyDevice;
    private Context ctx;
    private BluetoothAdapter btAdapter;
    private Handler mHandler;
    String TAG = "GAKOA";
    public static Connection connection;
    private boolean dollyWasFound = false;

    /**
     * This is the standard Serial Port Profile UUID, so the dolly must expose an SPP service for
     * the socket to connect.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    // IntentFilter for ACTION_FOUND
    private IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;
            int prevBondState;
            int bondState;

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // Detektatutako gailua lortzen da
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Aurkitutako gailuan begiratzen dugu ea dolly duen izena duen
                    if (isOurDolly(device)) {
                        dollyDevice = device;
                        Log.v(TAG, "Dolly-a aurkitu da");
                        dollyWasFound = true;
                    }
                    // Once set, this stays true until an ACL disconnect. Every later ACTION_FOUND,
                    // for any device, repeats the bond check on the stored dolly.
                    if (dollyWasFound) {
                        // Autoparekatuta dago
                        if (dollyDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Log.v(TAG, "Dolly-a parekatua dago");
                            Log.v(TAG, "Konektatzen saiatzen...");
                            // createSocket runs the blocking connect() on its own thread, so
                            // onReceive returns at once.
                            createSocket(dollyDevice);
                        } else {
                            Log.v(TAG, "Dolly-a ez dago parekatua");
                            pairDevice(dollyDevice);
                        }
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = btAdapter.getState();
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // In case BT is turned off:
                            Log.e(TAG, "Blueooth-a desaktibatu egin da");
                            break;
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Log.v(TAG, "Bt bilaketa hasi");
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the dolly's bond changes are told, once it has been found
                    if (!device.equals(dollyDevice))
                        break;
                    // A missing extra reads as -1, which matches no state, so it ends in the
                    // failure branch.
                    prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    // Parekatzean badago
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        Log.v(TAG, "Dispositiboak parekatzen");
                        Toast.makeText(context, ctx.getString(R.string.toast_password), Toast.LENGTH_LONG).show();
                    }
                    // Parekatze amaituta
                    else if (prevBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
                        Log.v(TAG, "Dispositiboak parekatu dira");
                        Toast.makeText(context, ctx.getString(R.string.toast_dolly_pair_succes), Toast.LENGTH_LONG).show();
                    }
                    // Beste edozer bada huts egin da
                    else {
                        Log.e(TAG, "Dispositiboak ezin izan dira parekatu");
                        Toast.makeText(context, ctx.getString(R.string.toast_dolly_pair_fail), Toast.LENGTH_LONG).show();
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // The reset makes the next discovery report "not found" unless the dolly shows
                    // up again.
                    dollyWasFound = false;
                    mHandler.obtainMessage(Constants.CONNECTION_LOST).sendToTarget();
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // The toast appears only when no device in this scan matched the dolly name.
                    if (!dollyWasFound)
                        Toast.makeText(context, ctx.getString(R.string.toast_dolly_not_found), Toast.LENGTH_LONG).show();
                    break;

            }
        }
    };

    //---------------------- Publikoak------------------------------------//
    public ConnectionManager(Context ctx, Handler mHandler) {
        this.ctx = ctx;
        this.mHandler = mHandler;
        // Getting the Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Receivers are registered before discovery starts so that no early ACTION_FOUND is
        // missed.
        configureReceivers();
        if (isBluetoothReady())
            btAdapter.startDiscovery();
        else Log.e(TAG, "Bluetootha ez dago prest");
    }


    // BT - konexioa prest dagoen aztertu
    public boolean isBluetoothReady() {
        // Returns false, after a toast, when there is no adapter or when Bluetooth is disabled.
        boolean flag = false;
        if (btAdapter == null) {
            Toast.makeText(ctx, ctx.getString(R.string.toast_bt_detection_failed), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Ez da Bluetooth antena detektatu");
        } else if (!btAdapter.isEnabled()) {
            Toast.makeText(ctx, ctx.getString(R.string.toast_bt_must_be_activated), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Bluetootha ez dago aktibatua");
        } else flag = true;


        return flag;
    }

    // Konexioan hasteko
    public void runSocket() {
        // Avoiding traffic jams
        btAdapter.cancelDiscovery();
        // Connect the device through the socket. This will block until it succeeds or throws an exception
        try {
            mmSocket.connect();
        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            Log.e(TAG, "Ezin izan da konektatu");
            try {

                Log.e(TAG, "Socket-a ixten saiatzen");
                mmSocket.close();
            } catch (IOException closeException) {
            }
            // The caller is told, as for a lost connection
            mHandler.obtainMessage(Constants.CONNECTION_LOST).sendToTarget();
            return;
        }
        // Do work to manage the connection (in a separate thread)
        manageConnectedSocket(mmSocket);
    }

    // Konexioa ezeztatzeko
    public void cancel() {
        Log.v(TAG, "Konexioa ezeztatzen");
        try {
            // Closing from another thread makes a pending connect() throw IOException, which ends
            // runSocket.
            mmSocket.close();
        } catch (IOException e) {
        }
    }

    //---------------------- Pribatuak------------------------------------//
    private void configureReceivers() {

        // Look for bluetooth devices
        ctx.registerReceiver(receiver, filter);
        // When discovery starts
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // The filter field is reassigned, so after setup it holds only the last filter. Each
        // action gets its own registration of the same receiver.
        ctx.registerReceiver(receiver, filter);
        // When discovery finishes
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ctx.registerReceiver(receiver, filter);
        // When bluetooth state changes
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ctx.registerReceiver(receiver, filter);
        // When bond state changes
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ctx.registerReceiver(receiver, filter);
        // When connection state changes
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ctx.registerReceiver(receiver, filter);


    }

    // Socket-a sortzeko
    private void createSocket(BluetoothDevice device) {
        // Use a temporary object that is later assigned to mmSocket
        BluetoothSocket tmp = null;
        try {
            // Creating the RFCOMM socket
            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);

        } catch (IOException e) {
            Log.e(TAG, "Ezin izan da socket-a sortu");
            mHandler.obtainMessage(Constants.CONNECTION_LOST).sendToTarget();
            return;
        }
        mmSocket = tmp;
        // connect() blocks, so it runs on its own thread and not in the receiver
        new Thread(new Runnable() {
            public void run() {
                runSocket();
            }
        }).start();
    }

    private boolean isOurDolly(BluetoothDevice device) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String ourDollyName = sharedPref.getString(ctx.getString(R.string.pref_dollyName_key), ctx.getString(R.string.pref_dollyName_defaultName));
        // The match is exact and case-sensitive; a device with no name never matches. When no name
        // is stored, the default name from resources is used.
        return ourDollyName.equals(device.getName());
    }

    private void pairDevice(BluetoothDevice device) {
        try {
            Log.d(TAG, "Parekatzen saiatzen");
            // createBond is reached through reflection. Any failure is only logged and no pairing
            // starts.
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void manageConnectedSocket(BluetoothSocket mmSocket) {

        // The static field and the running thread hold two separate Connection instances over the
        // same socket.
        connection = new Connection(mmSocket, mHandler);
        Log.v(TAG, "Konexioa ezarri da");
        // SUCCESS_CONNECT is posted before the reading thread starts.
        mHandler.obtainMessage(Constants.SUCCESS_CONNECT).sendToTarget();

        Thread connectionThread = new Thread(new Connection(mmSocket, mHandler));
        connectionThread.start();
    }


}
