// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client;

/** Client settings the mod reads: the sneak key, the hidden-HUD flag, the camera and all key mappings. */
public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public boolean hideGui;
    public KeyMapping[] keyMappings = {keyShift};
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }
}
