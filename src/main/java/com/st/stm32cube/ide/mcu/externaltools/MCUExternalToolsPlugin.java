package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Access to the external tools, such as the GNU ARM toolchain,
 * that MCU projects are built and analyzed with.
 */
public class MCUExternalToolsPlugin {
	
	private static final String COMPILER_LOCATION = "stm32cube.compiler.location"; //$NON-NLS-1$
	
	/**
	 * Get the folder that holds the toolchain's executables, as set by
	 * the system property stm32cube.compiler.location
	 * 
	 * @param config build configuration, or null
	 * @return the folder, or the empty string if it is not set, so that
	 *         the executables are found on the PATH
	 */
	public static String getCompilerLocation(IConfiguration config) {
		// Only the system property decides; the configuration is not read. The empty default
		// leaves a bare executable name to be resolved on the PATH.
		return System.getProperty(COMPILER_LOCATION, ""); //$NON-NLS-1$
	}

}
