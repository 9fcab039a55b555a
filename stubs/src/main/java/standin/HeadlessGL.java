// Stand-in game: the host's OpenGL context, headless (Mesa's EGL surfaceless platform); not the real game's window.
package standin;

import static org.lwjgl.egl.EGL14.EGL_DEFAULT_DISPLAY;
import static org.lwjgl.egl.EGL14.EGL_NONE;
import static org.lwjgl.egl.EGL14.EGL_NO_CONTEXT;
import static org.lwjgl.egl.EGL14.EGL_NO_DISPLAY;
import static org.lwjgl.egl.EGL14.EGL_NO_SURFACE;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_API;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_BIT;
import static org.lwjgl.egl.EGL14.EGL_PBUFFER_BIT;
import static org.lwjgl.egl.EGL14.EGL_RENDERABLE_TYPE;
import static org.lwjgl.egl.EGL14.EGL_SURFACE_TYPE;
import static org.lwjgl.egl.EGL14.eglBindAPI;
import static org.lwjgl.egl.EGL14.eglChooseConfig;
import static org.lwjgl.egl.EGL14.eglCreateContext;
import static org.lwjgl.egl.EGL14.eglGetError;
import static org.lwjgl.egl.EGL14.eglInitialize;
import static org.lwjgl.egl.EGL14.eglMakeCurrent;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

/**
 * The game draws into a window's GL context; the stand-in has no window, so it makes a context
 * with no surface and makes it current on the game's thread, where the mod's GL calls then run.
 */
final class HeadlessGL {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
    private static boolean ready;

    private HeadlessGL() {
    }

    static synchronized void makeCurrent() {
        if (ready) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // LWJGL's wrapper refuses a native display of 0, which the surfaceless platform needs.
            long function = EGL.getFunctionProvider().getFunctionAddress("eglGetPlatformDisplayEXT");
            long display = function == 0L ? EGL_NO_DISPLAY
                    : JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, 0L, function);
            if (display == EGL_NO_DISPLAY || !eglInitialize(display, stack.mallocInt(1), stack.mallocInt(1))
                    || !eglBindAPI(EGL_OPENGL_API)) {
                throw failure("EGL display");
            }
            IntBuffer attributes = stack.ints(EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_BIT,
                    EGL_NONE);
            PointerBuffer config = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            if (!eglChooseConfig(display, attributes, config, count) || count.get(0) == 0) {
                throw failure("eglChooseConfig");
            }
            long context = eglCreateContext(display, config.get(0), EGL_NO_CONTEXT, (IntBuffer) null);
            if (context == EGL_NO_CONTEXT || !eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, context)) {
                throw failure("EGL context");
            }
        }
        GL.createCapabilities();
        ready = true;
    }

    private static IllegalStateException failure(String step) {
        return new IllegalStateException(step + " failed: EGL error 0x" + Integer.toHexString(eglGetError()));
    }
}
