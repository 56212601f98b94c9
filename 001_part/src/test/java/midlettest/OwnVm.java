package midlettest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Runs each test of a class as on a phone that starts the MIDlet in a new VM: the classes of the
 * test, the game and the emulator are loaded afresh for each test, so no static field of one
 * test's run reaches the next. JUnit's and the JDK's classes are shared.
 */
public class OwnVm extends BlockJUnit4ClassRunner {
    public OwnVm(Class<?> test) throws InitializationError {
        super(test);
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        try {
            BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(newVm().loadClass(getTestClass().getName()));
            runner.filter(Filter.matchMethodDescription(describeChild(method)));
            runner.run(notifier);
        } catch (Exception e) {
            notifier.fireTestFailure(new Failure(describeChild(method), e));
        }
    }

    private static ClassLoader newVm() {
        return new ClassLoader(OwnVm.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    URL url = getParent().getResource(name.replace('.', '/') + ".class");
                    if (url == null || url.getProtocol().equals("jrt") || name.startsWith("org.junit.")
                            || name.startsWith("junit.") || name.startsWith("org.hamcrest.")) {
                        return super.loadClass(name, resolve);
                    }
                    try (InputStream in = url.openStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0;) {
                            bytes.write(buffer, 0, n);
                        }
                        return defineClass(name, bytes.toByteArray(), 0, bytes.size());
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }
}
