package com.st.stm32cube.ide.mcu.externaltools.oss.exposed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Class to run the toolchain-provided c++filt, so as to demangle
 * C++ symbol names.
 * <p>
 * One c++filt process serves this object's whole life: each name
 * is written to it on a line of its own, and its demangled line
 * is read back.
 */
public class CxxFilt implements AutoCloseable {
	
	private final Process fProcess;
	private final BufferedWriter fWriter;
	private final BufferedReader fReader;
	
	/**
	 * Constructor - start c++filt
	 * 
	 * @param cxxFilt path to the c++filt executable
	 * @throws IOException if c++filt can not be started
	 */
	public CxxFilt(String cxxFilt) throws IOException {
		// With no arguments, c++filt reads names from stdin, one per line, and writes each
		// demangled name on its own line.
		fProcess = new ProcessBuilder(cxxFilt).start();
		fWriter = new BufferedWriter(new OutputStreamWriter(fProcess.getOutputStream()));
		fReader = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
	}
	
	/**
	 * Demangle a symbol name
	 * 
	 * @param name the symbol name
	 * @return the demangled name, or the name itself if it is not mangled
	 * @throws IOException if c++filt does not answer
	 */
	public String demangle(String name) throws IOException {
		// Calls are not synchronized, so one object must serve one thread at a time, or answers
		// can pair with the wrong names.
		fWriter.write(name);
		fWriter.newLine();
		// Without the flush the name stays buffered, c++filt never sees it, and readLine blocks
		// forever.
		fWriter.flush();
		String demangled = fReader.readLine();
		// Null means c++filt closed its output, for example because it exited.
		if (demangled == null) {
			throw new IOException("c++filt gave no answer for: " + name); //$NON-NLS-1$
		}
		return demangled;
	}
	
	/**
	 * End the c++filt process
	 */
	@Override
	public void close() {
		fProcess.destroy();
	}

}
