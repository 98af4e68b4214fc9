package com.st.stm32cube.ide.mcu.utils.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

/**
 * The tests' ELF, built once from src/test/asm/test.s with the toolchain's as and ld.
 */
final class TestElf {
	
	static final String PATH = "target/test.elf"; //$NON-NLS-1$
	
	private static boolean fBuilt;
	private static List<InstructionRecord> fRecords;
	
	/**
	 * @return path to the built ELF
	 */
	static synchronized String path() throws Exception {
		// The ELF is built once per JVM. The method is synchronized so parallel tests never write
		// target/test.o at the same time.
		if (!fBuilt) {
			// as and ld come from the PATH, and a non-zero exit fails the calling test.
			run("arm-none-eabi-as", "-o", "target/test.o", "src/test/asm/test.s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			run("arm-none-eabi-ld", "-o", PATH, "target/test.o"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			fBuilt = true;
		}
		return PATH;
	}
	
	/**
	 * @return the ELF's records, disassembled with the default toolchain
	 */
	static synchronized List<InstructionRecord> records() throws Exception {
		if (fRecords == null) {
			// All tests share this cached list, so none may modify it.
			fRecords = new Disassembler(null, path()).getInstrRecords();
		}
		return fRecords;
	}
	
	/**
	 * @return the first record with this instruction whose operands start so
	 */
	static InstructionRecord find(String insn, String operands) throws Exception {
		// Operands match by prefix, so "8014" also matches "8014 <_Z3addii>"; the first match in
		// record order wins.
		return records().stream().filter(r -> r.getInsn().equals(insn) && r.getOperands().startsWith(operands))
				.findFirst().orElseThrow();
	}
	
	/**
	 * @return the folder on the PATH that holds arm-none-eabi-objdump
	 */
	static String toolFolder() {
		// Only the first folder holding an executable objdump counts, as with PATH lookup.
		for (String folder : System.getenv("PATH").split(File.pathSeparator)) { //$NON-NLS-1$
			if (new File(folder, "arm-none-eabi-objdump").canExecute()) { //$NON-NLS-1$
				return folder;
			}
		}
		throw new IllegalStateException("arm-none-eabi-objdump is not on the PATH"); //$NON-NLS-1$
	}
	
	private static void run(String... command) throws Exception {
		// inheritIO sends tool output to the test log, and the command line becomes the failure
		// message.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command)); //$NON-NLS-1$
	}

}
