/*
 * Supplies a fixed list of two preset names for emulated playback.
 */
package de.selvolia.android.rokucontrol;

import java.util.Arrays;
import java.util.List;

public class MusicModuleEmulator {
    
    public List<String> listPresets() {
        return Arrays.asList("Radio Emulator", "Hip Hop non stop");
    }

}
