/*
 * Tests AssemblyCodeRunner over the shared test ELF's records: placing it on an address, stepping
 * forward one record at a time, and what it reports once stepping runs past the last record.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AssemblyCodeRunnerTest {
	
	@Test
	void stepsFromAnAddressPastTheEnd() throws Exception {
		List<InstructionRecord> records = TestElf.records();
		AssemblyCodeRunner runner = new AssemblyCodeRunner(records);
		// setAddress returns true when a record starts at the address; here that record is an
		// adds.
		assertTrue(runner.setAddress(0x8014));
		int index = runner.getCurrentInstrRecordIndex();
		assertEquals("adds", runner.getCurrentInstrRecord().getInsn()); //$NON-NLS-1$
		assertEquals("adds", runner.getNextInstrRecord().getInsn()); //$NON-NLS-1$
		assertEquals("bx", runner.getNextInstrRecord().getInsn()); //$NON-NLS-1$
		// Each getNextInstrRecord call moves the current index on by one, so two calls leave it
		// two past the start.
		assertEquals(index + 2, runner.getCurrentInstrRecordIndex());
		// After setIndex to the last index, one more step still yields a nop. From then on there
		// is no current record, and further steps give the shared noMatchRecord instead of null.
		runner.setIndex(records.size() - 1);
		assertEquals("nop", runner.getNextInstrRecord().getInsn()); //$NON-NLS-1$
		assertNull(runner.getCurrentInstrRecord());
		assertSame(AssemblyCodeRunner.noMatchRecord, runner.getNextInstrRecord());
		// No record starts at the odd address 0x8015, so setAddress fails and the index is
		// expected to be -1.
		assertFalse(runner.setAddress(0x8015));
		assertEquals(-1, runner.getCurrentInstrRecordIndex());
	}

}
