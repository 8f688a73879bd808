/*
 * Lets the user set up a timelapse and sends it to the host activity as a command string. Hour and
 * minute pickers give the shooting duration. The frame interval comes either from a spinner of
 * interval values or from an acceleration factor divided by the fps preference. Dividing the
 * duration by that interval gives the photo count, which feeds both the on-screen summary and the
 * start/stop command. The host activity must implement TimelapseFragmentListener. Most helpers
 * look up views through getActivity(), so they work only once this fragment's layout is attached
 * to the activity.
 */
package gap.enekow.dlappse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public class TimelapseFragment extends Fragment implements NumberPicker.OnValueChangeListener{

	String TAG = "GAKOA";
	
    /**
     * Set in onAttach and used by every button handler, so the handlers depend on onAttach having
     * run first.
     */
    TimelapseFragmentListener mCallback;

    public interface TimelapseFragmentListener {
        public void sendCommand(int option, String command);
        public void setStartStop_Stop();
        public void setStartStop_Start();
     }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// The cast fails at attach time if the host activity does not implement the listener,
        	// instead of failing later on the first button press.
        	mCallback = (TimelapseFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TimelapseFragmentListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(R.layout.fragment_timelapse, container, false);

        RadioButton rb_aceleration = (RadioButton) rootView.findViewById(R.id.rb_aceleration);
        RadioButton rb_frameInterval = (RadioButton) rootView.findViewById(R.id.rb_frameInterval);
        Spinner sp_aceleration = (Spinner) rootView.findViewById(R.id.spinner_aceleration);
        Spinner sp_frameInt = (Spinner) rootView.findViewById(R.id.spinner_frameInterval);
        CheckBox chBx_mov = (CheckBox) rootView.findViewById(R.id.chbx_mov);
        final NumberPicker np_h = (NumberPicker) rootView.findViewById(R.id.np_hours);
        final NumberPicker np_m = (NumberPicker) rootView.findViewById(R.id.np_minutes);
        
        // Only the frame-interval spinner starts enabled; the radio handlers switch which spinner
        // is enabled.
        sp_aceleration.setEnabled(false);
        
        // The hour picker allows up to 24 hours, so the longest duration is 86400 seconds.
        np_h.setMaxValue(24);
        np_h.setMinValue(0);
        
        np_m.setMaxValue(59);
        np_m.setMinValue(0);
        np_m.setValue(0);
        // Pads the minutes to two digits, so 5 is shown as "05".
        np_m.setFormatter(new NumberPicker.Formatter(){
			@Override
			public String format(int i) {
				return String.format("%02d", i);
			}
        });
        
        rb_aceleration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acelerationSelected();
			}
        });
        
        rb_frameInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameIntervalSelected();
			}
        });
        
        sp_aceleration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshSummary();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
        
        sp_frameInt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshSummary();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
        
        chBx_mov.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The direction radios are enabled only while the move checkbox is checked, and
				// getDirection reads them only in that case.
				RadioButton rb_lTr = (RadioButton) getActivity().findViewById(R.id.rb_leftToRight);
				RadioButton rb_rTl = (RadioButton) getActivity().findViewById(R.id.rb_rightToLeft);
				if (isChecked)
				{
					rb_lTr.setEnabled(true);
					rb_rTl.setEnabled(true);
				}
				else
				{
					rb_lTr.setEnabled(false);
					rb_rTl.setEnabled(false);
				}
			}
		});
        
        np_h.setOnValueChangedListener(this);
        np_m.setOnValueChangedListener(this);
        
        Button btnStartStop = (Button) rootView.findViewById(R.id.btn_aStartStop);
        btnStartStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Start/Stop sakatu da");
				startStopTimelapse();
			}
        });
        
        Button btnAllLeft = (Button) rootView.findViewById(R.id.btn_aAllLeft);
        btnAllLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "AllLeft sakatu da");
				
				// Tells the host to switch to its stop state before sending the move command.
				mCallback.setStartStop_Stop();
				mCallback.sendCommand(Constants.GO_LEFT, "7");
			}
        });
        
        Button btnAllRight = (Button) rootView.findViewById(R.id.btn_aAllRight);
        btnAllRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "AllRight sakatu da");
				
				mCallback.setStartStop_Stop();
				mCallback.sendCommand(Constants.GO_RIGHT, "7");
			}
        });
		
		// All three action buttons start disabled.
		btnStartStop.setEnabled(false);
    	btnAllRight.setEnabled(false);
    	btnAllLeft.setEnabled(false);
		
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Recomputes the summary on resume so that a changed fps preference is picked up.
		refreshSummary();
	}
	
	/**
	 * Builds a fixed-width payload: a 5-digit photo count, a 5-character interval and a 2-letter
	 * direction. For example, 1080 photos at 5.0 s moving left to right gives "01080" + "05.00" +
	 * "LR" = "0108005.00LR".
	 */
	private void startStopTimelapse(){
		
		double frameInterval = getFrameInterval();
		
		int numPhotos = getNumberOfPhotos();
		String numberOfPhotosString = String.format("%05d", numPhotos);			// 5 zenbakirekin besterik ezin da atera
		
		Log.v(TAG, "Argazki kopurua: " + numberOfPhotosString);
		
		String frameIntervalString = getFrameIntervalString(frameInterval);		// 5 zenbakirekin besterik ezin da atera
		String dir = getDirection();
		
		String timelapseData = numberOfPhotosString + frameIntervalString + dir;
		
		mCallback.sendCommand(Constants.START_STOP_TIMELAPSE, timelapseData);
	}
	
	/**
	 * Returns "NO" when movement is off; otherwise it returns "LR" or "RL" depending on which
	 * direction radio is checked.
	 */
	private String getDirection(){
		String s;
		if (isMoveChecked())
		{
			RadioButton rdBtnLR = (RadioButton) getActivity().findViewById(R.id.rb_leftToRight);
			if (rdBtnLR.isChecked())
			{
				s = "LR";	// Left to right
			}
			else
			{
				s = "RL";	// Right to left
			}
		}
		else
			s = "NO";
		return s;
	}
	
	private boolean isMoveChecked(){
		CheckBox moveCheck = (CheckBox) getActivity().findViewById(R.id.chbx_mov);
		return moveCheck.isChecked();
	}

	private String getFrameIntervalString(double frmInt){

		// String.format uses the default locale, which may write a comma as the decimal separator;
		// the next line changes it to a dot so the payload looks the same on every device.
		String frameIntervalString = String.format("%.2f", frmInt);

		frameIntervalString = frameIntervalString.replace(',', '.');
		// Left-pads single-digit intervals to five characters, so 2.5 becomes "2.50" and then
		// "02.50", while 12.5 stays "12.50".
		if (frameIntervalString.length() < 5)
		{
			frameIntervalString = "0" + frameIntervalString;
		}
		
		return frameIntervalString;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		refreshSummary();
	}
	
	/**
	 * Shows the expected video length and photo count, and is called on every picker, spinner or
	 * mode change.
	 */
	private void refreshSummary(){

		TextView txt = (TextView) getActivity().findViewById(R.id.txt_summary);
		txt.setText(getActivity().getString(R.string.txt_video_duration) + " \n"
				+ getMinSecResultDuration() + " ("
				+ String.valueOf(getNumberOfPhotos()) + " "
				+ getActivity().getString(R.string.txt_photos) + ")");
	}
	
	/**
	 * Works out how long the finished video will run by dividing the photo count by the fps
	 * preference, which defaults to 25. The fps value must parse as an integer, and a value of 0
	 * makes the integer division throw. For example, 1080 photos at 25 fps gives 43 seconds, shown
	 * as 0 minutes and "43" seconds.
	 */
	private String getMinSecResultDuration(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		int fps = Integer.valueOf(prefs.getString(
				getActivity().getString(R.string.pref_fps_key), "25"));
		
		// Integer division drops leftover frames, so 1090 photos at 25 fps still gives 43 seconds.
		int resDurationInSec = getNumberOfPhotos() / fps;

		int min = resDurationInSec / 60;
		int sec = resDurationInSec - min * 60;
		
		String minStr = String.valueOf(min);
		String secStr = String.format("%02d", sec);

		return minStr + getActivity().getString(R.string.txt_min) + " " +
				secStr + getActivity().getString(R.string.txt_sec);
	}
	
	private int getDurationInSeconds(){

		NumberPicker np_h = (NumberPicker) getActivity().findViewById(R.id.np_hours);
		NumberPicker np_m = (NumberPicker) getActivity().findViewById(R.id.np_minutes);
		
		int sec = 0;

		// For 1 hour 30 minutes this gives 1800 + 3600 = 5400 seconds.
		sec += (np_m.getValue() * 60);
		sec += (np_h.getValue() * 3600);
		
		return sec;
	}
	
	private int getNumberOfPhotos(){

		int duration = getDurationInSeconds();
		double frameInterval;

		frameInterval = getFrameInterval();
			
		// For example, 5400 s at a 5.0 s interval gives 1080 photos; the cast truncates, so 5400 /
		// 4.0 gives 1350 and 100 / 3.0 gives 33.
		double pics = duration/frameInterval;
		int picsInt = (int) pics;
		
		// The dolly takes the photo count in five digits, so at most 99999 photos are planned
		return Math.min(picsInt, 99999);
	}
	
	/**
	 * In interval mode the spinner position indexes the frame_interval_values array. In
	 * acceleration mode the interval is the acceleration divided by fps: an acceleration of 100 at
	 * 25 fps gives 4.0 s between photos.
	 */
	private double getFrameInterval(){
		
        double frameInterval;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		int fps = Integer.valueOf(prefs.getString(
				getActivity().getString(R.string.pref_fps_key), "25"));
		if (isRdioBttnFrameSelected())		// Frame interval
		{
			Spinner spin2 = (Spinner) getActivity().findViewById(R.id.spinner_frameInterval);
	        int spinner_pos = spin2.getSelectedItemPosition();
	        String[] interval_values = getResources().getStringArray(R.array.frame_interval_values);
	        frameInterval = Double.valueOf(interval_values[spinner_pos]);
		}
		else								// Aceleration times
		{
			int aceleration = getAceleration();
			// The cast forces floating-point division, so an acceleration of 10 at 25 fps gives
			// 0.4 rather than 0.
			frameInterval = (double) aceleration / fps;
		}
		
		return frameInterval;
	}
	
	/**
	 * Assumes the spinner's entries match the capture_aceleration_values array position by
	 * position.
	 */
	private int getAceleration(){
		
		Spinner spin = (Spinner) getActivity().findViewById(R.id.spinner_aceleration);
        int spinner_pos = spin.getSelectedItemPosition();
        String[] aceleration_values = getResources().getStringArray(R.array.capture_aceleration_values);
		
        return Integer.valueOf(aceleration_values[spinner_pos]);
	}
	
	private void acelerationSelected(){
		
		RadioButton rb2 = (RadioButton) getActivity().findViewById(R.id.rb_frameInterval);
		Spinner spin = (Spinner) getActivity().findViewById(R.id.spinner_aceleration);
		Spinner spin2 = (Spinner) getActivity().findViewById(R.id.spinner_frameInterval);
		// Clears the other radio by hand so that the two modes stay mutually exclusive and
		// isRdioBttnFrameSelected reflects the current mode.
		rb2.setChecked(false);
		spin.setEnabled(true);
		spin2.setEnabled(false);
		
		refreshSummary();
	}
	
	private void frameIntervalSelected(){
		
		RadioButton rb1 = (RadioButton) getActivity().findViewById(R.id.rb_aceleration);
		Spinner spin = (Spinner) getActivity().findViewById(R.id.spinner_aceleration);
		Spinner spin2 = (Spinner) getActivity().findViewById(R.id.spinner_frameInterval);
		rb1.setChecked(false);
		spin.setEnabled(false);
		spin2.setEnabled(true);
		
		refreshSummary();
	}
	
	/**
	 * Its result decides which branch getFrameInterval takes.
	 */
	private boolean isRdioBttnFrameSelected(){
		RadioButton rb_interval = (RadioButton) getActivity().findViewById(R.id.rb_frameInterval);
		return rb_interval.isChecked();
	}
}
