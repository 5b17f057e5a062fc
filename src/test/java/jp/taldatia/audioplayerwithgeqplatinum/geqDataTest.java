/*
 * Checks geqData's preset table: the fixed system presets, user presets added, renamed and
 * deleted, saving them to and reloading them from the user preset file, and the extra system
 * presets when the constructor is given true. The file is deleted before each test so no user
 * presets saved by an earlier test are loaded.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class geqDataTest {

	@Before
	public void clean() {
		// The user preset file that saveUserPresetData writes and a new geqData reads back.
		new File("/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQpresetUser.dat").delete();
	}

	@Test
	public void systemPresetsCanNotBeRenamedOrDeleted() {
		geqData presets = new geqData(false);
		// Index 0 holds the default name.
		assertEquals(envConst.eqNameDefault, presets.getStrFromPresetEQ(0));
		assertTrue(presets.isSystemFromPresetEQ("Rock"));
		int rock = presets.getNumFromPresetEQForce("Rock");
		// Rename and delete both refuse a system preset.
		assertFalse(presets.renamePresetEQ(rock, "Mine"));
		assertFalse(presets.deletePresetEQ(rock));
		presets.changePresetValues("Rock", new double[10]);
		// changePresetValues leaves Rock's values alone, so its first band stays 5.0.
		assertEquals(5.0, presets.GEQpresetValues[rock][0], 0.0);
	}

	@Test
	public void existingNamesAreFoundAndUnknownOnesFallBackToNormal() {
		geqData presets = new geqData(false);
		String name = presets.getNewPresetEQName();
		// The Force lookup returns -1 for an unknown name, while the plain one falls back to index
		// 0, the default preset.
		assertEquals(-1, presets.getNumFromPresetEQForce(name));
		assertEquals(0, presets.getNumFromPresetEQ(name));
		// addPresetEQ returns the index the new preset took.
		int pos = presets.addPresetEQ(name, new double[10]);
		assertEquals(pos, presets.getNumFromPresetEQForce(name));
		assertFalse(presets.isSystemFromPresetEQ(name));
		// Once the name is taken, a different new name is offered.
		assertFalse(name.equals(presets.getNewPresetEQName()));
	}

	@Test
	public void userPresetsSurviveANewInstance() {
		geqData presets = new geqData(false);
		double[] values = { 1, 2, 3, 4, 5, 6, 7, 8, 9, -10.5 };
		int pos = presets.addPresetEQ("Mine", values);
		assertTrue(presets.renamePresetEQ(pos, "Ours"));
		presets.addPresetEQ("Gone", values);
		assertTrue(presets.deletePresetEQ(presets.getNumFromPresetEQForce("Gone")));
		// Only what is saved here reaches a new instance.
		presets.saveUserPresetData();

		geqData again = new geqData(false);
		// An equal count shows the delete held and nothing was loaded twice.
		assertEquals(presets.GEQpresetNames.length, again.GEQpresetNames.length);
		assertArrayEquals(values, again.GEQpresetValues[again.getNumFromPresetEQForce("Ours")], 1e-9);
		assertEquals(-1, again.getNumFromPresetEQForce("Gone"));
	}

	@Test
	public void testPresetsAreSystemPresetsOfTheDebugBuild() {
		// Passing true adds presets after the plain set, and the first of them, at index plain,
		// counts as a system preset.
		int plain = new geqData(false).GEQpresetNames.length;
		geqData debug = new geqData(true);
		assertTrue(debug.GEQpresetNames.length > plain);
		assertTrue(debug.isSystemFromPresetEQ(debug.GEQpresetNames[plain]));
	}
}
