import com.st.stm32cube.ide.mcu.utils.assembly.Disassembler;
import com.st.stm32cube.ide.mcu.utils.assembly.InstructionRecord;

/**
 * Example: prints the disassembly of an ELF, each instruction with its
 * function's demangled name, its direct jump target and whether it returns.
 */
public class PrintDisassembly {
	
	/**
	 * @param args path to the ELF
	 * @throws Exception if the ELF can not be disassembled
	 */
	public static void main(String[] args) throws Exception {
		// A null configuration means no toolchain prefix is read, so the tools are found by their
		// default names.
		for (InstructionRecord rec : new Disassembler(null, args[0]).getInstrRecords()) {
			// The direct target address, or -1 when this is not a direct jump.
			long target = rec.isJumpInstructionDirect();
			System.out.println(rec.getLabel().getDemangledName() + ":\t" + rec //$NON-NLS-1$
					+ (target == -1 ? "" : "\t-> 0x" + Long.toHexString(target)) //$NON-NLS-1$ //$NON-NLS-2$
					+ (rec.isReturnInstruction() ? "\treturns" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
