package app.core;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the phone: boots the MIDlet once, as the README's headless start does
 * (store in memory), and loads the test class through MicroEmulator's MIDlet class loader, so the
 * test reaches the game's own classes and resources as the game does.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    private static ClassLoader phoneLoader;

    public PhoneRunner(Class<?> testClass) throws Exception {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (phoneLoader == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                    "--propertiesjad", "src/main/jad/xiangqi.jad", "app.core.AppState"});
            phoneLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit and this runner stay the parent's, so they are shared.
            String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
                    "org.junit.runner.RunWith", PhoneRunner.class.getName()};
            for (int i = 0; i < shared.length; i++) {
                ((MIDletClassLoader) phoneLoader).disableClassPreporcessing(shared[i]);
            }
        }
        return phoneLoader.loadClass(testClass.getName());
    }
}
