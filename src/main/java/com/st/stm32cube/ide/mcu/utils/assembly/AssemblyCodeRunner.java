package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;

public class AssemblyCodeRunner {
	
	private final boolean debugOn = false;
	
	private final List<InstructionRecord> fInstructions;
	private int fCurrentIndex;

	/**
	 * Noop InstructionRecord to return if there is no matching
	 */
	public static final InstructionRecord noMatchRecord = 
			new InstructionRecord(0, 0,"???","???","???");
	
	/**
	 * Constructor
	 * 
	 * @param instructions a set of executable instructions
	 */
	public AssemblyCodeRunner(List<InstructionRecord> instructions){
		fInstructions = instructions;
		// -1 means no current instruction: getCurrentInstrRecord returns null and
		// getNextInstrRecord returns noMatchRecord until setAddress or setIndex picks a valid
		// index.
		fCurrentIndex = -1;
	}
	
	/**
	 * Prepare this code runner to start at an instruction length address
	 * 
	 * @param address
	 * @return false if address could not be found in instructions
	 */
	public boolean setAddress(long address){
		// Only an exact instruction start address matches. An address inside a multi-byte
		// instruction is not found and clears the position.
		int index = binarySearch(fInstructions,address);
		if(-1!=index){
			fCurrentIndex=index;
			return true;
		}else{
			DEBUG_OUT("Address: "+address+"Not found in disassembly");
			fCurrentIndex=-1;
			return false;
		}
	}
	
	/**
	 * Get the current instruction, or null if there is none
	 * 
	 * @return current InstructionRecord or null if index out of bounds
	 */
	public InstructionRecord getCurrentInstrRecord(){
		InstructionRecord record = null;
		if(fCurrentIndex>=0&&fCurrentIndex<fInstructions.size()){
			record = fInstructions.get(fCurrentIndex);
		}
		return record;
	}
	
	/**
	 * Get the instruction at the current index and advance the index
	 * 
	 * @return the next InstructionRecord or NoMatch record if index out of bounds
	 */
	public InstructionRecord getNextInstrRecord(){
		InstructionRecord record = null;
		if(fCurrentIndex>=0&&fCurrentIndex<fInstructions.size()){
			record = fInstructions.get(fCurrentIndex);
			// The index may move one past the end to size(). Later calls then return noMatchRecord
			// instead of throwing.
			fCurrentIndex++;
		}else{
			record = noMatchRecord;
		}
		return record;
	}
	
	/**
	 * get the current index into Instruction records
	 * 
	 * @return the index of current instruction
	 */
	public int getCurrentInstrRecordIndex(){
		return fCurrentIndex;
	}
	
	
	
	/**
	 * Search an {@link InstructionRecord} list to find sought address
	 * <p>
	 * Note: InstructionRecord array must be in ascending order by address
	 * @param records
	 * @param address
	 * @return index of record that expresses the sought address
	 */
	public static int binarySearch(List<InstructionRecord> records,long address){
		
		int low = 0;
		int high  = records.size()-1;		
		while (low <= high) {
		    // With duplicate addresses this returns whichever match it reaches first, not
		    // necessarily the lowest index. An empty list returns -1 at once.
		    int mid = (low + high) / 2;	    
		    long midRecAddress = records.get(mid).getAddress();

		    if (midRecAddress < address) {
		      low = mid + 1;
		    }else if (midRecAddress > address) {
		      high  = mid - 1;
		    } else {
		      // index found
		      return mid;
		    }
		  }
		  // not found
		return -1;		
	}
	
	/**
	 * Optional debug printout
	 * @param msg
	 */
	private void DEBUG_OUT(String msg){
		if(debugOn){
			System.out.println("AssemblyCodeRunner says, "+msg); //$NON-NLS-1$
		} 
	}

	/**
	 * No range check here. Out-of-range values are treated by the getters as having no current
	 * instruction.
	 */
	public void setIndex(int index) {
		fCurrentIndex = index;
	}

}
