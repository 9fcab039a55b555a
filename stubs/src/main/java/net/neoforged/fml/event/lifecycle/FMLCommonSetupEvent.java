// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.fml.event.lifecycle;

/** Common setup on the mod bus. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
