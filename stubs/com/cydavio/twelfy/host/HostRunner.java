// Stand-in for Android's host part on Robolectric (not Android itself); see README, "Stand-ins".
package com.cydavio.twelfy.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for Android's part as host, on top of Robolectric: like Android, it installs the
 * manifest's content providers (FirebaseInitProvider among them) before Application.onCreate, which
 * Robolectric leaves behind an internal switch, and each test starts as a new process would, without
 * the Firebase apps an earlier test made; the device's GPU is stood in for where a library asks it.
 * It also starts the stand-in for the game's servers.
 */
public class HostRunner extends RobolectricTestRunner {
    /** Firebase's static state that a new process starts without, and what clears it. */
    private static final String[][] FIREBASE_PROCESS_STATE = {
            {"com.google.firebase.FirebaseApp", "clearInstancesForTest"},
            {"com.google.firebase.messaging.FirebaseMessaging", "clearStoreForTest"},
            {"com.google.firebase.messaging.TopicsStore", "clearCaches"}};

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServer.launch();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        for (String[] reset : FIREBASE_PROCESS_STATE) {
            Method clear = sandbox.getRobolectricClassLoader().loadClass(reset[0]).getDeclaredMethod(reset[1]);
            clear.setAccessible(true);
            clear.invoke(null);
        }
        // Robolectric has no GPU to ask through EGL (native code), so the cropper is given what a
        // device's GPU answers for its largest texture.
        Field maxTextureSize = sandbox.getRobolectricClassLoader().loadClass("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        maxTextureSize.setAccessible(true);
        maxTextureSize.setInt(null, 4096);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
