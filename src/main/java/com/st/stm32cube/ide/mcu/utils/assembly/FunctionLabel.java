package com.st.stm32cube.ide.mcu.utils.assembly;

import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.CxxFilt;

import java.io.IOException;

public class FunctionLabel {
	
	private long address;
	private String label;
	private String demangled;
	
	public FunctionLabel(long address,String label, String demangled){
		this.address = address;
		this.label = label;
		this.demangled = demangled;
	}
	
	
	/**
	 * get the Address of this FunctionLabel
	 * 
	 * @return memory address of this FunctionLabel
	 */
	public long getAddress() {
		return address;
	}
	
	/**
	 * get the Label this FunctionLabel
	 * 
	 * @return Label of this FunctionLabel
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * get the Demangled Name
	 * 
	 * @return Demangled function name
	 */
	public String getDemangledName() {
		return demangled;
	}
	
	/**
	 * Parse out the function label data
	 * 
	 * @param line just above instructions for this Label
	 * @return the parsed FunctionLabel
	 */
	public static FunctionLabel parseLabel(String line, CxxFilt cxxFilt){
		
		String [] split;
		
		try{
			if(null==line||line.isEmpty()){
				return null;
			}
			
			// Splits on single whitespace characters, so exactly one separator is allowed:
			// "08000100 <main>:" gives ["08000100", "<main>:"]. A name containing a space yields
			// more tokens and null.
			split = line.split("\\s"); //$NON-NLS-1$
			
			if(2!=split.length){
				return null;
			}
			
			String func = split[1];
			
			// "<main>:" becomes "main>:" here and then "main" below. The length guards keep very
			// short tokens from being cut to nothing.
			if (func.startsWith("<")) { //$NON-NLS-1$
				if (func.length() > 3) {
					func = func.substring(1);
				}
			}
			
			if (func.endsWith(">:")) { //$NON-NLS-1$
				if (func.length() > 2) {
					func = func.substring(0, func.length() - 2);
				}
			}
			
			String demangled = func;
			if (cxxFilt != null) {
				try {
					// If demangling fails, the raw label is kept as the demangled name.
					demangled = cxxFilt.demangle(func);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Any bad hex address lands in the catch below and gives null.
			return new FunctionLabel(Long.parseLong(split[0], 16), func, demangled);
		}catch(Exception e){
			return null;
		}
		
	}

}
