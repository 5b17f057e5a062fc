package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensWithItsTitleAndThePresetName() {
		AudioPlayerWithGEQplatinum main = Robolectric.buildActivity(AudioPlayerWithGEQplatinum.class).setup().get();
		TextView title = main.getWindow().getDecorView().findViewById(R.id.TextView01);
		assertEquals("Audio Player with GEQ platinum", title.getText().toString());
		EQmodeView preset = main.findViewById(7);
		assertEquals("Normal", ReflectionHelpers.getField(preset, "Str"));
	}
}
