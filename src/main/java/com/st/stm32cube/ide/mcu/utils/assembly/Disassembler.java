package com.st.stm32cube.ide.mcu.utils.assembly;

import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.CxxFilt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Class to run the compiler-provided objdump, ultimately 
 * for our purpose to determine valid code offsets and also
 * so as to enable identification of code functions and 
 * blocks.
 * <p>
 * This class will run objdump, and collect the bits of data
 * needed for us to work
 * 
 */
public class Disassembler{
	
	/**
	 * null selects the toolchain objdump built from the compiler location and prefix.
	 */
	private String fSuppliedObjDump;
	
	// Simple Debugging
	private boolean debugOn = false;
	/**
	 * Records are kept in objdump output order. Lookups through AssemblyCodeRunner.binarySearch
	 * rely on that order ascending by address.
	 */
	private final List<InstructionRecord> instrRecords = new ArrayList<>();
	
	
	/**
	 * Constructor - Objdump the given binary, to analyze any
	 * valid instruction addresses and function/block boundaries.
	 *  
	 * @param binary path to elf binary to disassemble
	 */
	public Disassembler(IConfiguration config, String binary) throws Exception {
		// A null objdump path means the toolchain objdump is used. withData false selects -d, so
		// only code sections are disassembled.
		this(config, binary, null, false);
	}
	
	/**
	 * Constructor
	 * @param config build configuration
	 * @param binary path to binary to disassemble
	 * @param withData
	 * @throws Exception on failure
	 */
	public Disassembler(IConfiguration config, String binary, boolean withData) throws Exception {
		this(config, binary, null, withData);
	}
	
	/**
	 * Constructor - Objdump the given binary, to analyze any
	 * valid instruction addresses and function/block boundaries.
	 *  
	 * @param binary path to elf binary to disassemble
	 * @param pathToObjDump if we want something other than default toolchain objdump
	 * @param  withData - whether to disassemble data as well as code (-D instead of -d)
	 */
	public Disassembler(IConfiguration config, String binary, String pathToObjDump, boolean withData) throws Exception {
		
		fSuppliedObjDump = pathToObjDump;
		
		// Validate Binary
		try{
			
			File file = new File(binary);
			if(!file.exists()){
				// Caught just below and rethrown with the file name, so a missing binary fails
				// before any process is started.
				throw new Exception();
			}	
			
		}catch(Exception e){
			
			DEBUG_OUT("File: "+binary+"do not exists");
			throw new Exception("File: "+binary+"do not exists");
			
		}
		// execute the objdump on the stated binary - via process builder
		Process process = null;
		try{
			
			process = executeObjDump(config, binary, withData);
			
		}catch(Exception e){
			
			DEBUG_OUT("Failed to get disassembly from file: "+binary);
			throw new Exception("Failed to get disassembly from file: "+binary);
			
		}
		
		// parse the objdump output, and glean instructions and labels
		try {
			
			parseDisassembly(config, process);
			
		}catch(Exception e){
			
			DEBUG_OUT("Failed to get disassembly from file: "+binary);
			throw new Exception("Failed to get disassembly from file: "+binary);
			
		}
		
	}
	
	/**
	 * Parse the disassembly for {@link InstructionRecord} and {@link FunctionLabel} data 
	 * 
	 * @param process to retrieve objDump disassembly
	 * @throws Exception
	 */
	private void parseDisassembly(IConfiguration config, Process process) throws Exception {
		
		// Pull up a reader on the disassembly
		Pattern labelPattern = Pattern.compile("([a-f0-9]{8})(\\s+)<(.*)>:"); //$NON-NLS-1$
		// An instruction line is optional whitespace, 1 to 8 hex digits, a colon and then a tab,
		// e.g. " 8000100:\tb580 ...". Label lines are tested first, so a line matching both is
		// never read as an instruction.
		Pattern instrPattern = Pattern.compile("(\\s*)[a-f0-9]{1,8}(:)(\t)(.*)"); //$NON-NLS-1$
		
		InputStream is = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		// step the objdump disassembly by line
		String line = "";
		// Stays null until the first label. A label line that fails to parse also resets it to
		// null, so the following instructions get no label rather than the previous function's.
		FunctionLabel prevLabel = null;
		try {
			
			String toolchainPath = MCUExternalToolsPlugin.getCompilerLocation(null);
			
			// Without a configuration the "arm-none-eabi-" prefix is assumed. A configuration
			// without a prefix calls the unprefixed tool, e.g. toolchainPath + "c++filt".
			final String prefix = config == null ? "arm-none-eabi-" : BuildSetupUtilities.getPrefix(config).orElse(""); //$NON-NLS-1$ //$NON-NLS-2$
			
			String cxxfilt = Paths.get(toolchainPath, prefix + "c++filt").normalize().toString(); //$NON-NLS-1$
			
			// try-with-resources closes the demangler even when reading fails.
			try (CxxFilt cxxFilt = new CxxFilt(cxxfilt)) {
			
				while((line = br.readLine())!=null){
					Matcher labelMatcher = labelPattern.matcher(line);
					Matcher instrMatcher = instrPattern.matcher(line);
					
					if(labelMatcher.find()){
						prevLabel = FunctionLabel.parseLabel(line, cxxFilt);
						
						if(null==prevLabel){
							
							DEBUG_OUT("!!!! ACHTUNG parseLabel Line: "+line);
							
						}
					}else if(instrMatcher.find()){
						// Lines that match the pattern but fail to parse are dropped, so the
						// record list can skip addresses.
						InstructionRecord instrRec = InstructionRecord.parseInstructionRecord(line);
						if(null!=instrRec){
							// be sure that the instruction record is associated
							// with the (parsed) label for the function that the
							// instruction occurred in - set the reference
							instrRec.setLabel(prevLabel);
							addInstrRecord(instrRec);
						}else{
							DEBUG_OUT("!!!! ACHTUNG parseInstructionRecord Line: "+line);
						}
					}
				}
				
			}
		}finally {
			// Closing the reader also closes the objdump output stream.
			br.close();
		}
	}
	
	
	/** 
	 * Run the supplied or toolchain objdump on the ELF binary file
	 *
	 * @param binary path to the binary
	 * @param withData
	 * @return the started objdump process
	 */
	private Process executeObjDump(IConfiguration config, String binary, boolean withData) throws Exception {
		String objDumpCmd;
		if(fSuppliedObjDump==null){
			
			try {
			

				String toolchainPath = MCUExternalToolsPlugin.getCompilerLocation(null);
				
				final String prefix = config == null ? "arm-none-eabi-" : BuildSetupUtilities.getPrefix(config).orElse(""); //$NON-NLS-1$ //$NON-NLS-2$
					
				// add cross prefix here
				objDumpCmd = Paths.get(toolchainPath, prefix + "objdump").normalize().toString(); //$NON-NLS-1$
				
			}catch(Exception e){
				throw e;
			}
			
		}else{
			
			objDumpCmd = fSuppliedObjDump;
			
		}
		
		String disassembleOption;
		if (withData) {
			// -D disassembles all sections, so data words also show up as instruction records.
			disassembleOption = "-D"; //$NON-NLS-1$
		} else {
			disassembleOption = "-d"; //$NON-NLS-1$
		}
		
		// Each argument is passed separately without a shell, so a binary path with spaces needs
		// no quoting.
		ProcessBuilder processBuilder = new ProcessBuilder(objDumpCmd,disassembleOption,binary);
		Process process = processBuilder.start();
		
		return process;
		
	}
	
	private void addInstrRecord(InstructionRecord record){
		instrRecords.add(record);
	}
	
	/**
	 * get the Instruction records for this Disassembler
	 * 
	 * @return a List of {@link InstructionRecord} for this Disassembler
	 */
	public List<InstructionRecord> getInstrRecords(){
		// Returns the internal list itself, so changes made by the caller are seen here too.
		return instrRecords;
	}
	
	/**
	 * Optional debug printout
	 * 
	 * @param msg
	 */
	private void DEBUG_OUT(String msg){
		if(debugOn){
			System.out.println("Disassembler says, "+msg); //$NON-NLS-1$
		} 
		
	}

}
