/*
 * Shows a titleless screen with a seek bar. Its progress value of 0 to 3 is displayed as Mute,
 * Low, Normal or High in a status label, and the OK button closes the activity. The chosen level
 * is only displayed here; it is not stored or passed back as a result.
 */
package com.belmevik.voip.mcscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class MicGainActivity extends Activity {
	
	/**
	 * These must equal the seek bar's progress values. Progress outside 0 to 3 leaves the label
	 * unchanged.
	 */
	private final int MUTE = 0;
	private final int LOW = 1;
	private final int NORMAL = 2;
	private final int HIGH = 3;
	
	TextView mMicGainStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mic_gain);

		mMicGainStatus = (TextView) findViewById(R.id.micGainStatus);

		SeekBar micGainSeekBar = (SeekBar) findViewById(R.id.micGainSeekBar);
		
		micGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
					switch (progress) {
					case MUTE:
						mMicGainStatus.setText("Mute");
						break;
					case LOW:
						mMicGainStatus.setText("Low");
						break;
					case NORMAL:
						mMicGainStatus.setText("Normal");
						break;
					case HIGH:
						mMicGainStatus.setText("High");
						break;
					}
			}
		});

		Button submitButton = (Button) findViewById(R.id.okButton);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
