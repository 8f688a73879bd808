/*
 * Drives MainActivity under Robolectric against a DollyStandIn. Each test launches the activity
 * with Bluetooth on and, where a connection is wanted, lets DollyStandIn answer discovery. It then
 * checks button states, toasts, the summary text and the exact command strings the dolly read.
 * Connection events reach the screen only when the main looper is idled, either directly or
 * through waitFor, so most checks follow an idle.
 */
package gap.enekow.dlappse;

import static gap.enekow.dlappse.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by the tests that need a dolly; its socket and its received queue are what those tests
     * inspect.
     */
    private DollyStandIn dolly;

    /**
     * Every test starts with Bluetooth on; bluetoothNotReadyToasts turns it off itself.
     */
    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Each call launches a new activity; bluetoothNotReadyToasts calls it twice to see both
     * failure toasts.
     */
    private void start() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
    }

    private void startConnected() throws Exception {
        // DollyStandIn must exist before launch and answers discovery only after it, when the
        // activity is listening. The wait ends once the connect has been reported and all three
        // buttons are on.
        dolly = new DollyStandIn(ctx.getString(R.string.pref_dollyName_defaultName), true);
        start();
        dolly.answerDiscovery(ctx);
        waitFor(() -> buttonsEnabled(true));
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    // Start/Stop, All left and All right all enabled, or all disabled
    private boolean buttonsEnabled(boolean enabled) {
        // Stops at the first button that differs, so a mix of enabled and disabled buttons is
        // false for both arguments.
        for (int id : new int[]{R.id.btn_aStartStop, R.id.btn_aAllLeft, R.id.btn_aAllRight})
            if (button(id).isEnabled() != enabled)
                return false;
        return true;
    }

    private String summary() {
        return ((TextView) activity.findViewById(R.id.txt_summary)).getText().toString();
    }

    private String startStopLabel() {
        return button(R.id.btn_aStartStop).getText().toString();
    }

    // The user turns the picker: it sets the value and tells its listener, the fragment
    private void pick(int id, int value) {
        NumberPicker picker = (NumberPicker) activity.findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue does not notify its OnValueChangeListener, hence the direct call
        // on the fragment with the old and new values.
        picker.setValue(value);
        ((TimelapseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_timelapse)).onValueChange(picker, old, value);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are posted, so the looper is idled to let the fragment react
        // before the caller reads the summary.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheTimelapseScreenAndStartsDiscovery() throws Exception {
        start();
        assertTrue(summary().contains("(0 photos)"));
        // Discovery starts at launch, but the buttons stay off until a dolly has connected.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(buttonsEnabled(false));
    }

    @Test
    public void bluetoothNotReadyToasts() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals(ctx.getString(R.string.toast_bt_must_be_activated), ShadowToast.getTextOfLatestToast());
        // A disabled adapter gives the activation toast and no discovery.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // With Bluetooth reported as unsupported, a fresh launch gives the detection-failed toast
        // instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals(ctx.getString(R.string.toast_bt_detection_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectsToTheBondedDollyAndLosesTheConnection() throws Exception {
        dolly = new DollyStandIn(ctx.getString(R.string.pref_dollyName_defaultName), true);
        // The dolly is slow to accept; the screen must not wait for it
        BluetoothSocket socket = dolly.socket;
        shadowOf(socket).blockConnect();
        CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> shadowOf(socket).unblockConnect());
        start();
        dolly.answerDiscovery(ctx);
        // Launch and discovery have returned while connect is still blocked, so the connect runs
        // off the main thread and the buttons are still off.
        assertTrue(buttonsEnabled(false));
        shadowOf(socket).unblockConnect();
        waitFor(() -> buttonsEnabled(true));
        assertTrue(dolly.socket.isConnected());

        // An ACL disconnect for the dolly's device turns the buttons off again after one idle.
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dolly.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(buttonsEnabled(false));
    }

    @Test
    public void failedConnectIsReported() throws Exception {
        dolly = new DollyStandIn(ctx.getString(R.string.pref_dollyName_defaultName), true);
        // A closed socket fails to connect
        dolly.socket.close();
        List<Integer> messages = new ArrayList<>();
        // ConnectionManager is built without an activity and with a handler that only records
        // message codes, so the whole sequence can be compared.
        new ConnectionManager(ctx, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        dolly.answerDiscovery(ctx);
        // Expects exactly one CONNECTION_LOST and no SUCCESS_CONNECT: any other list never equals
        // this one, and waitFor then fails.
        waitFor(() -> messages.equals(List.of(Constants.CONNECTION_LOST)));
    }

    @Test
    public void otherDevicesAreNotTheDolly() throws Exception {
        dolly = new DollyStandIn("Headphones", true);
        start();
        // A device that reports no name
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        dolly.answerDiscovery(ctx);
        // Neither the nameless device nor DollyStandIn named Headphones matches the dolly name, so
        // nothing connects and the end of discovery brings the not-found toast.
        assertFalse(dolly.socket.isConnected());
        assertTrue(buttonsEnabled(false));
        assertEquals(ctx.getString(R.string.toast_dolly_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairsAnUnbondedDolly() throws Exception {
        dolly = new DollyStandIn(ctx.getString(R.string.pref_dollyName_defaultName), false);
        start();
        // Another device's bond changes before the dolly is found
        ctx.sendBroadcast(bondStateChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
                BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        // A bond change for a device other than the dolly shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        dolly.answerDiscovery(ctx);
        // createBond was asked for: the stand-in accepts it at once
        assertEquals(BluetoothDevice.BOND_BONDED, dolly.device.getBondState());

        // Each row holds the new bond state, the previous bond state and the expected toast. NONE
        // to BONDING asks for the password, BONDING to BONDED reports success, and BONDING to NONE
        // reports failure.
        int[][] states = {{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE, R.string.toast_password},
                {BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING, R.string.toast_dolly_pair_succes},
                {BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, R.string.toast_dolly_pair_fail}};
        for (int[] s : states) {
            ctx.sendBroadcast(bondStateChanged(dolly.device, s[0], s[1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ctx.getString(s[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    private Intent bondStateChanged(BluetoothDevice device, int state, int previous) {
        // Carries the device, the new state and the previous state, the three extras of a
        // bond-state broadcast.
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }

    @Test
    public void summaryFollowsThePlan() throws Exception {
        start();
        Spinner aceleration = (Spinner) activity.findViewById(R.id.spinner_aceleration);
        assertFalse(aceleration.isEnabled());

        pick(R.id.np_hours, 1);
        select(R.id.spinner_frameInterval, 3);
        // 1 h is 3600 s, and frame interval position 3 is 2.5 s (the plan string in the start/stop
        // test carries 02.50), giving 3600 / 2.5 = 1440 photos.
        assertEquals("Video duration: \n0 min 57 sec (1440 photos)", summary());

        // Choosing acceleration enables its spinner and disables the frame-interval spinner; the
        // hour picked above stays at 1.
        activity.findViewById(R.id.rb_aceleration).performClick();
        assertTrue(aceleration.isEnabled());
        assertFalse(activity.findViewById(R.id.spinner_frameInterval).isEnabled());
        select(R.id.spinner_aceleration, 2);
        pick(R.id.np_minutes, 30);
        // 1 h 30 min is 5400 s, and 540 photos means one photo every 10 s under acceleration
        // position 2.
        assertEquals("Video duration: \n0 min 21 sec (540 photos)", summary());

        activity.findViewById(R.id.rb_frameInterval).performClick();
        pick(R.id.np_hours, 0);
        pick(R.id.np_minutes, 0);
        // Frame-interval mode with a zero duration gives no photos.
        assertTrue(summary().contains("(0 photos)"));
    }

    @Test
    public void movementEnablesTheDirections() throws Exception {
        start();
        // The direction choices follow the movement checkbox on each click.
        activity.findViewById(R.id.chbx_mov).performClick();
        assertTrue(activity.findViewById(R.id.rb_leftToRight).isEnabled());
        assertTrue(activity.findViewById(R.id.rb_rightToLeft).isEnabled());
        activity.findViewById(R.id.chbx_mov).performClick();
        assertFalse(activity.findViewById(R.id.rb_leftToRight).isEnabled());
        assertFalse(activity.findViewById(R.id.rb_rightToLeft).isEnabled());
    }

    @Test
    public void startStopSendsThePlanAndFollowsTheDollyStatus() throws Exception {
        startConnected();
        pick(R.id.np_hours, 1);
        select(R.id.spinner_frameInterval, 3);

        button(R.id.btn_aStartStop).performClick();
        // The plan is option 4 followed by 12 characters: 01440 photos, 02.50 s between them, and
        // NO for no movement.
        assertEquals("40144002.50NO", dolly.received.poll(3, TimeUnit.SECONDS));
        // DollyStandIn answers a start with TIMELAPSE_IN_PROGRESS, and that status sets the label
        // to Stop.
        waitFor(() -> startStopLabel().equals(ctx.getString(R.string.btn_stop)));

        activity.findViewById(R.id.chbx_mov).performClick();
        activity.findViewById(R.id.rb_rightToLeft).performClick();
        button(R.id.btn_aStartStop).performClick();
        // The same plan with right-to-left movement ends in RL. DollyStandIn now answers READY, so
        // the label goes back to Start.
        assertEquals("40144002.50RL", dolly.received.poll(3, TimeUnit.SECONDS));
        waitFor(() -> startStopLabel().equals(ctx.getString(R.string.btn_start)));

        // The photo count has five digits on the wire: 24 h 59 min at 0.8 s sends the most
        pick(R.id.np_hours, 24);
        pick(R.id.np_minutes, 59);
        select(R.id.spinner_frameInterval, 0);
        button(R.id.btn_aStartStop).performClick();
        // 24 h 59 min is 89940 s, which at 0.8 s makes 112425 photos. That is more than five
        // digits hold, and 99999 goes out.
        assertEquals("49999900.80RL", dolly.received.poll(3, TimeUnit.SECONDS));

        // A NOT_READY status disables all three buttons even though the link is still up.
        dolly.send(Constants.STATUS_NOT_READY);
        waitFor(() -> buttonsEnabled(false));
    }

    @Test
    public void allLeftAndAllRightMoveTheDolly() throws Exception {
        startConnected();
        button(R.id.btn_aAllLeft).performClick();
        // The label reads Stop straight after the click, checked without idling the looper.
        assertEquals(ctx.getString(R.string.btn_stop), startStopLabel());
        // All left is option 1 with the single character 7; All right below is option 2 with the
        // same 7.
        assertEquals("17", dolly.received.poll(3, TimeUnit.SECONDS));
        button(R.id.btn_aAllRight).performClick();
        assertEquals("27", dolly.received.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void settingsFromTheMenuAreUsed() throws Exception {
        start();
        pick(R.id.np_hours, 1);
        select(R.id.spinner_frameInterval, 3);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The menu item only asks for SettingsActivity; the test takes the recorded intent and
        // starts that activity itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        String[][] entries = {{ctx.getString(R.string.pref_dollyName_key), "Studio dolly"}, {ctx.getString(R.string.pref_fps_key), "30"}};
        for (int i = 0; i < entries.length; i++) {
            // Clicks the i-th item of the preference list, so the entries must follow the screen's
            // order: dolly name first, then fps.
            settings.getListView().performItemClick(null, i, 0);
            EditTextPreference preference = (EditTextPreference) settings.findPreference(entries[i][0]);
            // Types the value; pressing the dialog's OK button saves it to the preference, and the
            // idle lets the dialog finish.
            preference.getEditText().setText(entries[i][1]);
            ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.finish();
        // After restart and resume, the summary uses 30 fps: 1440 photos / 30 = 48 s.
        controller.restart().resume();
        assertEquals("Video duration: \n0 min 48 sec (1440 photos)", summary());

        dolly = new DollyStandIn("Studio dolly", true);
        // A dolly found only under the new name still connects, so discovery matches on the saved
        // name.
        dolly.answerDiscovery(ctx);
        waitFor(() -> buttonsEnabled(true));
    }

    @Test
    public void leavingClosesTheSocket() throws Exception {
        startConnected();
        controller.pause().stop().destroy();
        // onDestroy with connected set cancels the connection, which closes the socket.
        assertFalse(dolly.socket.isConnected());
    }
}
