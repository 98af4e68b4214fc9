/*
 * Tests how InstructionRecord and FunctionLabel parse objdump label and instruction lines. Records
 * from the test ELF, looked up by mnemonic and operand prefix, are then sorted into direct jumps,
 * indirect jumps and returns, and checked for whether a jump stays in its function or is
 * recursive.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import static com.st.stm32cube.ide.mcu.utils.assembly.TestElf.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InstructionRecordTest {
	
	@Test
	void parsesLabelAndInstructionLines() {
		// With null as the second argument, the demangled name is the mangled symbol unchanged.
		FunctionLabel label = FunctionLabel.parseLabel("00008016 <_Z3addii>:", null); //$NON-NLS-1$
		assertEquals(0x8016, label.getAddress());
		assertEquals("_Z3addii", label.getDemangledName()); //$NON-NLS-1$
		// The space inside the opcode is dropped, and the trailing @ comment is kept as a fifth
		// tab-separated field.
		InstructionRecord rec = InstructionRecord
				.parseInstructionRecord("    803a:\te9df 0102 \tldrd\tr0, r1, [pc, #8]\t@ 8044 <jumps+0x10>"); //$NON-NLS-1$
		assertEquals("0x803a\t\te9df0102\t\tldrd\t\tr0, r1, [pc, #8]\t\t@ 8044 <jumps+0x10>", rec.toString()); //$NON-NLS-1$
		// A missing colon after the address or a non-hex address yields null rather than an
		// exception; a label line with text after its colon is likewise rejected.
		assertNull(InstructionRecord.parseInstructionRecord("    803a\te9df 0102 \tldrd\tr0, r1, [pc, #8]")); //$NON-NLS-1$
		assertNull(InstructionRecord.parseInstructionRecord("    80zz:\t4770      \tbx\tlr")); //$NON-NLS-1$
		assertNull(FunctionLabel.parseLabel("00008016 <_Z3addii>: x", null)); //$NON-NLS-1$
	}
	
	@Test
	void findsDirectJumpTargets() throws Exception {
		// The target comes back as a long, here 0x8014; the result is -1 for a branch through a
		// register, such as bx lr, and for a non-branch.
		assertEquals(0x8014, find("bl", "8014").isJumpInstructionDirect()); //$NON-NLS-1$ //$NON-NLS-2$
		// For cbz the target follows the register in the operands, here 0x8012.
		assertEquals(0x8012, find("cbz", "r1").isJumpInstructionDirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(-1, find("bx", "lr").isJumpInstructionDirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(-1, find("adds", "r0").isJumpInstructionDirect()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	void findsIndirectJumps() throws Exception {
		// Indirect jumps include blx to a register, table branches, and any load, load-double,
		// load-multiple or pop that writes pc. A pc-relative ldr into r3 only reads pc, so it is
		// not one.
		assertTrue(find("blx", "r3").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("ldr.w", "pc, [r0]").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("ldrd", "r0, pc, [r1]").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("ldmia.w", "r0, {r4, pc}").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("pop", "{r4, pc}").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("tbb", "[pc, r0]").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(find("ldr", "r3, [pc").isJumpInstructionIndirect()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	void findsReturns() throws Exception {
		// Returns cover a pop or ldm into pc, bx lr, and a post-indexed load of pc from sp. A
		// direct bl is not one.
		assertTrue(find("pop", "{r4, pc}").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("bx", "lr").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("ldmia.w", "r0, {r4, pc}").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(find("ldr.w", "pc, [sp], #4").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(find("ldr", "r3, [pc").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(find("bl", "8014").isReturnInstruction()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	void findsJumpsWithinTheirFunctionAndRecursion() throws Exception {
		// This bl to count lies inside count, so it both stays in its function and is recursive;
		// isRecursive needs the whole record list.
		InstructionRecord selfCall = find("bl", "8018 <count>"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(InstructionRecord.isJumpThatStaysInSameFunction(selfCall));
		assertTrue(InstructionRecord.isRecursive(selfCall, TestElf.records()));
		// A backward branch to count+0x4 stays in count but is a loop, so staying inside alone
		// does not make isRecursive true.
		InstructionRecord loop = find("bhi.n", "801c <count+0x4>"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(InstructionRecord.isJumpThatStaysInSameFunction(loop));
		assertFalse(InstructionRecord.isRecursive(loop, TestElf.records()));
		// A call from another function into add fails both checks.
		InstructionRecord call = find("bl", "8014 <_Z3addii>"); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(InstructionRecord.isJumpThatStaysInSameFunction(call));
		assertFalse(InstructionRecord.isRecursive(call, TestElf.records()));
	}

}
