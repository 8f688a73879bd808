/*
 * Hosts the timelapse screen and keeps its three dolly buttons in step with the link.
 * ConnectionManager, created in onCreate with mHandler, and Connection post connect, loss and
 * status messages to that handler, which enables or disables Start/Stop, All left and All right
 * and sets the Start/Stop label. Commands from the fragment go out through sendCommand on
 * ConnectionManager's static connection. onDestroy cancels the connection only after a connect has
 * been reported.
 */
package gap.enekow.dlappse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

/**
 * Launcher activity: hosts TimelapseFragment, starts the dolly search through ConnectionManager
 * and passes the fragment's commands to the dolly.
 */
public class MainActivity extends FragmentActivity implements TimelapseFragment.TimelapseFragmentListener {

    private ConnectionManager connectionManager;
    /**
     * Set only from mHandler; onDestroy reads it to decide whether there is a connection to
     * cancel.
     */
    private boolean connected = false;

    // ConnectionManager and Connection report here
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main looper, so the view updates here happen on the UI
            // thread even when the message was posted from another thread.
            switch (msg.what) {
                case Constants.SUCCESS_CONNECT:
                    connected = true;
                    setButtonsEnabled(true);
                    break;
                case Constants.CONNECTION_LOST:
                    connected = false;
                    setButtonsEnabled(false);
                    break;
                case Constants.MESSAGE_READ:
                    // arg1 is the status digit that Connection already turned into a number, and
                    // codes not listed here change nothing. NOT_READY disables the buttons but
                    // leaves connected as it is.
                    switch (msg.arg1) {
                        case Constants.STATUS_NOT_READY:
                            setButtonsEnabled(false);
                            break;
                        case Constants.STATUS_READY:
                            setStartStop_Start();
                            break;
                        case Constants.STATUS_GOING_LEFT:
                        case Constants.STATUS_GOING_RIGHT:
                        case Constants.STATUS_TIMELAPSE_IN_PROGRESS:
                            setStartStop_Stop();
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectionManager = new ConnectionManager(this, mHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (connected)
            connectionManager.cancel();
        super.onDestroy();
    }

    // The option number, then the command text: for example "17" or "40144002.50LR"
    public void sendCommand(int option, String command) {
        // Goes through the static field, so it reaches whatever connection ConnectionManager holds
        // rather than one owned by this activity.
        ConnectionManager.connection.write(option + command);
    }

    public void setStartStop_Stop() {
        ((Button) findViewById(R.id.btn_aStartStop)).setText(R.string.btn_stop);
    }

    public void setStartStop_Start() {
        ((Button) findViewById(R.id.btn_aStartStop)).setText(R.string.btn_start);
    }

    /**
     * The three buttons always change together, and nothing here toggles only one of them.
     */
    private void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.btn_aStartStop).setEnabled(enabled);
        findViewById(R.id.btn_aAllLeft).setEnabled(enabled);
        findViewById(R.id.btn_aAllRight).setEnabled(enabled);
    }
}
