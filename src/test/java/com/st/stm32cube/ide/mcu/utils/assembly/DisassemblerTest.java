/*
 * Runs Disassembler on the test ELF with objdump located four ways: the default toolchain found on
 * the PATH, an explicit objdump path, a build configuration's cross prefix, and the
 * stm32cube.compiler.location folder. assertStartAndAdd checks the first record and the first
 * adds. The last test checks the messages given for a missing ELF or objdump.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;

import java.io.File;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.junit.jupiter.api.Test;

class DisassemblerTest {
	
	/**
	 * This is the same system property that MCUExternalToolsPlugin.getCompilerLocation reads. It
	 * is JVM-wide, so any test that sets it must clear it again.
	 */
	private static final String COMPILER_LOCATION = "stm32cube.compiler.location"; //$NON-NLS-1$
	
	/** A configuration as CDT hands it in, whose toolchain sets the cross prefix option to the value */
	private static IConfiguration configuration(Object prefix) {
		// IConfiguration, IToolChain and IOption each have one method, so lambdas build all three.
		// The toolchain answers only the cross prefix id, and answers null when the prefix is
		// null, as getOptionBySuperClassId does when an option is absent.
		return () -> id -> id.equals("cdt.managedbuild.option.gnu.cross.prefix") && prefix != null ? () -> prefix : null; //$NON-NLS-1$
	}
	
	private static void assertStartAndAdd(List<InstructionRecord> records) {
		InstructionRecord first = records.get(0);
		// toString joins the hex address, opcode, mnemonic and operands with double tabs. It ends
		// with a double tab before an empty comment field.
		assertEquals("0x8000\t\tb510\t\tpush\t\t{r4, lr}\t\t", first.toString()); //$NON-NLS-1$
		assertEquals("_start", first.getLabel().getLabel()); //$NON-NLS-1$
		InstructionRecord add = records.stream().filter(r -> r.getInsn().equals("adds")).findFirst().orElseThrow(); //$NON-NLS-1$
		assertEquals("r0, r0, r1", add.getOperands()); //$NON-NLS-1$
		// The first adds is the entry of add(int, int), so its address equals its label's.
		// getLabel keeps the mangled symbol, while getDemangledName gives the C++ signature.
		assertEquals(add.getAddress(), add.getLabel().getAddress());
		assertEquals("_Z3addii", add.getLabel().getLabel()); //$NON-NLS-1$
		assertEquals("add(int, int)", add.getLabel().getDemangledName()); //$NON-NLS-1$
	}
	
	@Test
	void disassemblesWithTheDefaultToolchain() throws Exception {
		assertStartAndAdd(new Disassembler(null, TestElf.path()).getInstrRecords());
	}
	
	@Test
	void disassemblesDataOnlyWhenAsked() throws Exception {
		String objdump = new File(TestElf.toolFolder(), "arm-none-eabi-objdump").getPath(); //$NON-NLS-1$
		// The boolean decides whether data is disassembled too. __data_start records appear only
		// with true, and the three-argument constructor gives as many records as an explicit
		// false.
		List<InstructionRecord> withData = new Disassembler(null, TestElf.path(), objdump, true).getInstrRecords();
		List<InstructionRecord> codeOnly = new Disassembler(null, TestElf.path(), objdump, false).getInstrRecords();
		assertTrue(withData.stream().anyMatch(r -> r.getLabel().getLabel().equals("__data_start"))); //$NON-NLS-1$
		assertTrue(codeOnly.stream().noneMatch(r -> r.getLabel().getLabel().equals("__data_start"))); //$NON-NLS-1$
		assertEquals(codeOnly.size(), new Disassembler(null, TestElf.path(), false).getInstrRecords().size());
	}
	
	@Test
	void takesThePrefixOfTheConfigurationsToolchain() throws Exception {
		assertStartAndAdd(new Disassembler(configuration("arm-none-eabi-"), TestElf.path()).getInstrRecords()); //$NON-NLS-1$
		// A prefix that names no runnable tool makes the constructor throw rather than fall back
		// to the default toolchain.
		assertThrows(Exception.class, () -> new Disassembler(configuration("no-such-"), TestElf.path())); //$NON-NLS-1$
		// getPrefix treats a missing option and a blank value alike, as no prefix.
		assertTrue(BuildSetupUtilities.getPrefix(configuration(null)).isEmpty());
		assertTrue(BuildSetupUtilities.getPrefix(configuration(" ")).isEmpty()); //$NON-NLS-1$
	}
	
	@Test
	void runsTheToolchainInTheCompilerFolder() throws Exception {
		// The property is cleared in finally, so a failed assertion cannot leave later tests
		// pointing at the wrong folder.
		try {
			System.setProperty(COMPILER_LOCATION, TestElf.toolFolder());
			assertStartAndAdd(new Disassembler(null, TestElf.path()).getInstrRecords());
			// Once the property names a folder without the toolchain, construction fails even
			// though the PATH holds one, so the folder is used instead of the PATH.
			System.setProperty(COMPILER_LOCATION, "target/no-toolchain"); //$NON-NLS-1$
			assertThrows(Exception.class, () -> new Disassembler(null, TestElf.path()));
		} finally {
			System.clearProperty(COMPILER_LOCATION);
		}
	}
	
	@Test
	void failsOnAMissingElfOrObjdump() throws Exception {
		Exception noElf = assertThrows(Exception.class, () -> new Disassembler(null, "target/none.elf")); //$NON-NLS-1$
		assertEquals("File: target/none.elfdo not exists", noElf.getMessage()); //$NON-NLS-1$
		Exception noObjdump = assertThrows(Exception.class,
				() -> new Disassembler(null, TestElf.path(), "target/no-objdump", false)); //$NON-NLS-1$
		// An objdump that cannot run surfaces as this generic message naming the ELF; PATH is the
		// same string that path() returns.
		assertEquals("Failed to get disassembly from file: " + TestElf.PATH, noObjdump.getMessage()); //$NON-NLS-1$
	}

}
