/*
 * Stand-in for Eclipse CDT's managed-build interface of the same name, which no package
 * registry serves: only the members that this library calls, with CDT's names and signatures.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build configuration of a managed-build project.
 */
public interface IConfiguration {

	/**
	 * @return the tool-chain that this configuration builds with
	 */
	IToolChain getToolChain();
}
