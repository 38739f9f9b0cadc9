/*
 * Runs each test class under Robolectric, but classes in the server package are loaded by the
 * ordinary class loader rather than the sandbox's, so their static state, such as a server already
 * started, is shared by every test class in the run.
 */
package com.elneto.mibaby.bureau;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the server stand-in (package server, in stubs/) is loaded
 * outside the sandbox: one server on port 80 serves every test class, as a real server would.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Building on the default configuration keeps all other instrumentation rules; the prefix
        // matches every class whose name starts with server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .build();
    }
}
