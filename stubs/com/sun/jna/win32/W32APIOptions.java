/*
 * Stand-in for JNA's com.sun.jna.win32.W32APIOptions, used only to run AlertUSB off Windows with the
 * native stand-ins of stubs/win32.c. It is put ahead of the JNA jar on the class path by
 * stubs/alertusb and by the tests, and never goes into AlertUSB.jar. It keeps the UNICODE type and
 * function mappers but asks for the C calling convention, since JNA refuses stdcall off Windows.
 */
package com.sun.jna.win32;

import java.util.HashMap;
import java.util.Map;

import com.sun.jna.Function;
import com.sun.jna.Library;

public interface W32APIOptions extends StdCallLibrary {
	Map<String, Object> UNICODE_OPTIONS = new HashMap<String, Object>() {
		{
			put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
			put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
			put(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION);
		}
	};
}
