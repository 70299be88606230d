/*
 * Keeps Robolectric from loading the classes under the server package into each sandbox class
 * loader, so every test in the JVM shares one copy of those classes and their static state.
 */
package com.zalravia.hutu;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the replacement server's classes loaded once for the whole JVM, so that tests
 * in different sandboxes (e.g. native graphics) share one server and one set of host settings.
 */
public class HutuTestRunner extends RobolectricTestRunner {
	public HutuTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The parent configuration is kept as it is; only the server package is added to the ones
		// not acquired.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.").build();
	}
}
