package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL under Robolectric, which has none: the platform's EGLImpl is native only, and
 * Robolectric loads javax.* classes without its shadows, so this class comes first on the test classpath. Its EGL
 * finds no display, as on a device without a GPU.
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("eglGetDisplay")) return EGL10.EGL_NO_DISPLAY;
                    if (type == boolean.class) return false;
                    if (type == int.class) return EGL10.EGL_SUCCESS;
                    return null;
                });
    }

    public abstract GL getGL();
}
