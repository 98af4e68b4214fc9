package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Class to express an instruction record in an objdump disassembly.
 * 
 *
 */
public class InstructionRecord {
	
	private long address;
	private long opCode;
	
	private String insn;
	private String operands;
	private String addInfo;
	private FunctionLabel label;
	/**
	 * Boxed so that null means not yet computed. Each value is then calculated at most once per
	 * record.
	 */
	private Long fDirectTarget;
	private Boolean fIndirect;
	
	/**
	 * Constructor
	 * 
	 * @param address
	 * @param opCode
	 * @param insn
	 * @param operands
	 * @param addInfo
	 */
	public InstructionRecord(long address,long opCode,String insn,String operands, String addInfo){
		
		this.address = address;
		this.opCode = opCode;
		this.insn = insn;
		this.operands = operands;
		this.addInfo = addInfo;
		
	}
	
	/**
	 * get the {@link FunctionLabel} associated with this InstructionRecord
	 * 
	 * @return {@link FunctionLabel} associated with this InstructionRecord
	 */
	public FunctionLabel getLabel(){
		return label;
	}
	
	/**
	 * set the label to associate with this InstructionRecord
	 * 
	 * @param label
	 */
	public void setLabel(FunctionLabel label){
		this.label = label;
	}
	
	/**
	 * get the Address for this InstructionRecord
	 * 
	 * @return the Address
	 */
	public long getAddress() {
		return address;
	}
	
	/**
	 * get the OpCode for this InstructionRecord
	 * 
	 * @return the OpCode
	 */
	public long getOpCode() {
		return opCode;
	}
	
	/**
	 * get the Instruction for this InstructionRecord
	 * 
	 * @return the Instruction
	 */
	public String getInsn() {
		return insn;
	}
	
	/**
	 * get the associated Operands
	 * 
	 * @return the Operands
	 */
	public String getOperands() {
		return operands;
	}
	
	/**
	 * get the associated AdditionalInfo
	 * 
	 * @return the AdditionalInfo
	 */
	public String getAdditionalInfo(){
		return addInfo;
	}
	
	/**
	 * Set additional info
	 * 
	 * @param addInfo
	 */
	public void setAdditionalInfo(String addInfo) {
		this.addInfo = addInfo;
	}
	
	
	/**
	 * Parse objdump output for the InstructionRecord data 
	 * 
	 * @param line just below {@link FunctionLabel}
	 * @return the parsed InstructionRecord, or null if the line could not be parsed
	 */
	public static InstructionRecord parseInstructionRecord(String line){
		
		String[] segments;
		
		long addressVal = 0;
		long opCodeVal = 0;
		String instr = "";
		
		String operands = "";
		String addInfo = "";
		
		if(null==line||line.isEmpty()) return null;
		
		try{
			
			// objdump fields are tab separated: address, opcode bytes, mnemonic, operands and an
			// optional trailing comment. Example: " 8000100:\tb580      \tpush\t{r7, lr}".
			segments = line.split("\t");
			
			if(segments.length<3){
				return null;
			}
			
			int index = 0;
			String addressSeg = segments[0];
			addressSeg = addressSeg.trim();
			index = addressSeg.indexOf(':');
			
			// Rejects a first field with no text before the colon.
			if(index<=0){
				return null;
			}
			
			addressSeg = addressSeg.substring(0, index);
			addressVal = Long.parseLong(addressSeg,16);
			
			String opCodeSeg = segments[1];
			// Spaces inside the byte field are removed, so a 32-bit Thumb encoding "f000 f8a0"
			// parses as 0xf000f8a0.
			opCodeSeg = opCodeSeg.trim().replaceAll("\\s","");
			// A byte field too large for a long makes parseLong throw, and the line is rejected.
			opCodeVal = Long.parseLong(opCodeSeg,16);
			
			instr = segments[2];
			
			if(segments.length>3){
				operands = segments[3];
			}
			if(segments.length>4){
				addInfo = segments[4];
			}
			return new InstructionRecord(addressVal,opCodeVal,instr,operands,addInfo);
			
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * InstructionRecord to printable String
	 */
	@Override
	public String toString(){
		
		String output = "0x"+Long.toHexString(getAddress())+"\t\t"+
						Long.toHexString(getOpCode())+"\t\t"+
						getInsn()+"\t\t"+
						getOperands()+"\t\t"+
						getAdditionalInfo();
		return output;
		
	}
	
	private static final String [] conditionalTable = {"","eq","ne","cs","cc","mi","pl","vs","vc","hi","ls","ge","lt","gt","lt"};
	/**
	 * Mnemonics starting with "b" that are not direct branches. "blx" and "bx" are counted as
	 * indirect in calcJumpInstructionIndirect. Plain "bl" passes this filter, so calls count as
	 * direct jumps.
	 */
	private static final String[] invalidBInsns = {"bfc","bfi","bic","bkpt","blx","bx"};
	
	/**
	 * Determine if the current instruction is a direct 
	 * jump instruction, and if so, what is the address to jump to?
	 * <p>
	 * if it is not a jump instruction, then return -1;
	 * 
	 * @return -1 if not a jump Instruction, else return the address to jump to
	 */
	public long isJumpInstructionDirect() {
		if (fDirectTarget == null) {
			fDirectTarget = calcJumpInstructionDirect(this);
		}
		return fDirectTarget;
	}
	
	/**
	 * Determine if the instruction performs an indirect jump
	 * 
	 * @return true if indirect
	 */
	public boolean isJumpInstructionIndirect() {
		if (fIndirect == null) {
			fIndirect = calcJumpInstructionIndirect(this);
		}
		return fIndirect;
	}
	
	public static long calcJumpInstructionDirect(InstructionRecord rec) {
		
		String inst = rec.getInsn();
		
		if(inst.startsWith("b")){
			// if the instruction starts with the character 'b'
			
			for(int i=0; i<invalidBInsns.length; i++){
				// Failure list - But still also need check for tbb and tbh
				if(inst.startsWith(invalidBInsns[i])){
					return -1;
				}
			}
			
			// the first operand token is the target address
			for(int i=0; i<conditionalTable.length; i++){
				try{

					// The target is the hex text before the first space: "8000120 <foo+0x10>"
					// gives 0x8000120. A register operand without a space makes substring throw,
					// which gives -1.
					String op = rec.getOperands();
					op = op.substring(0, op.indexOf(" ")); //$NON-NLS-1$
					long address = Long.parseLong(op,16);
					return address;
					
				}catch(Exception e){
					e.printStackTrace();
					return -1;
				}
			}
		}else if(inst.startsWith("c")){ //$NON-NLS-1$
			if(inst.startsWith("cbz") || inst.startsWith("cbnz")){ //$NON-NLS-1$ //$NON-NLS-2$
				try {
					String op = rec.getOperands();
					
					String[] ops = op.split(","); //$NON-NLS-1$
					// The cbz/cbnz target is the second operand: "r3, 8000140 <foo+0x20>" gives "
					// 8000140 " and then 0x8000140 after trimming.
					ops = ops[1].split("<"); //$NON-NLS-1$
					long address = Long.parseLong(ops[0].trim(), 16);
					
					return address;
				}catch(Exception e){
					e.printStackTrace();
					return -1;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * ldrd counts as indirect when "pc" appears in the operands anywhere before a "[".
	 */
	private static final Pattern ldrdPattern = Pattern.compile(".*pc.*\\[.*"); //$NON-NLS-1$
	
	public static boolean calcJumpInstructionIndirect(InstructionRecord rec) {
		
		String inst = rec.getInsn();
		
		if(inst.startsWith("b")) { //$NON-NLS-1$
			// if the instruction starts with the character 'b'
			if (inst.startsWith("blx") || inst.startsWith("bx")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		} else if(inst.startsWith("l")){ //$NON-NLS-1$
			if (inst.startsWith("ldr")) { //$NON-NLS-1$
				try {
					String ops = rec.getOperands();

					if (inst.startsWith("ldrd")) { //$NON-NLS-1$
						if (ldrdPattern.matcher(ops).matches()) {
							return true;
						}
					} else {
						// Other ldr forms count only when pc is the destination, e.g. "pc, [sp],
						// #4".
						if (ops.startsWith("pc,")) { //$NON-NLS-1$
							return true;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (inst.startsWith("ldm")) { //$NON-NLS-1$
				String ops = rec.getOperands();
				if (ldmPattern.matcher(ops).matches()) {
					return true;
				}
			}
		} else if(inst.startsWith("p")){ //$NON-NLS-1$
			if (inst.startsWith("pop")) { //$NON-NLS-1$
				// Any operand text containing "pc" counts, e.g. "{r4, pc}".
				if (rec.getOperands().contains("pc")) { //$NON-NLS-1$
					return true;
				}
			}
		} else if(inst.startsWith("t")){ //$NON-NLS-1$
			// Table branches take their target from memory, so they are always indirect.
			if (inst.startsWith("tbb") || inst.startsWith("tbh")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Matches a base register followed by a register list containing pc, e.g. "sp!, {r4, r5, pc}".
	 */
	private static final Pattern ldmPattern = Pattern.compile(".*,.*\\{.*pc.*\\}"); //$NON-NLS-1$
	private static final Pattern ldrPattern = Pattern.compile("pc,.*"); //$NON-NLS-1$
	
	/**
	 * Determine if the Instruction is a return instruction
	 * 
	 * @return true if return instruction
	 */
	public boolean isReturnInstruction() {
		
		// Return forms: pop into pc, a branch whose operands are exactly "lr" (e.g. "bx lr"), ldm
		// loading pc, and ldr into pc. Parsed records always have non-null insn and operands.
		if((insn.contains("pop") && operands.contains("pc")) || //$NON-NLS-1$ //$NON-NLS-2$
				(operands.equals("lr")&&(insn.startsWith("b")||insn.startsWith("bl")||insn.startsWith("blx")||insn.startsWith("bx")) //$NON-NLS-1$ //$NON-NLS-2$
				&& !(insn.startsWith("bfc")||insn.startsWith("bfi")||insn.startsWith("bic")||insn.startsWith("bkpt"))) || //$NON-NLS-1$ //$NON-NLS-2$
				(insn.startsWith("ldm") && ldmPattern.matcher(operands).matches()) || //$NON-NLS-1$
				(insn.startsWith("ldr") && ldrPattern.matcher(operands).matches())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * Check for jumps that stay within a function.  e.g. loop or recursive call
	 * Note: This will return false on bx and blx that may look like loops but are jumps to self
	 * @param insn
	 * @return true if the instruction's operands contain the label of its own function
	 */
	public static boolean isJumpThatStaysInSameFunction(InstructionRecord insn) {
		if(insn.isJumpInstructionDirect()!=-1) {
			// Matches objdump's symbolic annotation of the target, either "<func>" or
			// "<func+0x1c>". The label name is compared as written in the operands.
			Pattern functionPattern = Pattern.compile(".*<"+insn.getLabel().getLabel()+"(\\+.*)?>.*");
			if(functionPattern.matcher(insn.getOperands()).matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check for recursive calls. An instruction is considered recursive here if it jumps to the start of
	 * its own function, not into the middle of it.
	 * @param insn
	 * @param allInstructions a sorted instruction list
	 * @return true if the instruction's function calls itself
	 */
	public static boolean isRecursive(InstructionRecord insn, List<InstructionRecord> allInstructions) {
		if(!isJumpThatStaysInSameFunction(insn)) {
			return false;
		}
		long targetAddress = insn.isJumpInstructionDirect();
		if(targetAddress == -1) {
			return false;
		}
		int targetIndex = AssemblyCodeRunner.binarySearch(allInstructions, targetAddress);
		if(targetIndex == -1) {
			return false;
		}
		if(targetIndex == 0) {
			// target is the very first instruction, so it is a function entry
			return true;
		}
		// The target is a function entry only when the instruction before it belongs to a
		// different function. Labels are compared by name.
		InstructionRecord insnBefore = allInstructions.get(targetIndex - 1);
		if(insnBefore.getLabel().getLabel().equals(insn.getLabel().getLabel())) {
			// target is in the middle of the same function, not recursive
			return false;
		}
		return true;
	}
}
