package com.vallaza.ARYamaNavi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner for this app: app classes stay uninstrumented (their native methods reach libnative-lib.so,
 * System.loadLibrary works), the manifest's content providers are installed (androidx.startup, ProcessLifecycleOwner)
 * and androidx.startup's AppInitializer singleton is reset before each test. It also loads target/native/libgl-host.so,
 * which lets the platform's EGL/GL binding classes initialise on this host (GL itself does nothing here).
 */
public class NativeAwareRobolectricRunner extends RobolectricTestRunner {
    static { // class init of the platform EGL/GL bindings (see src/test/native/gl-host.c)
        java.io.File gl = new java.io.File("target/native/libgl-host.so");
        if (gl.exists()) System.load(gl.getAbsolutePath());
    }

    public NativeAwareRobolectricRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .setDoNotInstrumentClassRegex("com\\.vallaza\\.ARYamaNavi\\..*").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        Field f = sandbox.getRobolectricClassLoader().loadClass("androidx.startup.AppInitializer").getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
