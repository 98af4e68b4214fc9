/*
 * Stand-in for Eclipse CDT's managed-build interface of the same name, which no package
 * registry serves: only the members that this library calls, with CDT's names and signatures.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The tool-chain of a build configuration, which holds its options.
 */
public interface IToolChain {

	/**
	 * @param id the id of the option's superclass
	 * @return the option whose superclass has the id, or null if there is none
	 */
	IOption getOptionBySuperClassId(String id);
}
