package com.st.stm32cube.ide.mcu.build.setup;

import java.util.Optional;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * Utilities to read the build setup of a CDT build configuration.
 */
public class BuildSetupUtilities {
	
	private static final String PREFIX_OPTION_ID = "cdt.managedbuild.option.gnu.cross.prefix"; //$NON-NLS-1$
	
	/**
	 * Get the prefix of the toolchain's executables, such as arm-none-eabi-
	 * 
	 * @param config build configuration
	 * @return the cross prefix that the configuration's toolchain sets,
	 *         or empty if it sets none
	 */
	public static Optional<String> getPrefix(IConfiguration config) {
		// This is null when the toolchain has no option with this superclass id, and ofNullable
		// turns that into empty.
		IOption option = config.getToolChain().getOptionBySuperClassId(PREFIX_OPTION_ID);
		// A blank value, such as a single space, counts as no prefix at all.
		return Optional.ofNullable(option).map(IOption::getValue).map(Object::toString)
				.filter(prefix -> !prefix.isBlank());
	}

}
