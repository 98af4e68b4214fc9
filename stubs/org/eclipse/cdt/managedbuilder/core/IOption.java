/*
 * Stand-in for Eclipse CDT's managed-build interface of the same name, which no package
 * registry serves: only the members that this library calls, with CDT's names and signatures.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of a tool-chain or tool.
 */
public interface IOption {

	/**
	 * @return the value of this option
	 */
	Object getValue();
}
