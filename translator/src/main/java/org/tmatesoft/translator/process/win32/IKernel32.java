/*
 * Declares the kernel32 functions used to start, inspect, stop and release native processes, with
 * JNA structures for the startup and process-information blocks that CreateProcess reads and
 * fills. Handles cross the boundary as Pointers.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The kernel32 functions the Windows platform calls, bound by JNA with the Unicode options
 * (TsNativeLibraryLoader), so Strings map to the wide-character functions and structures.
 */
public interface IKernel32 extends StdCallLibrary {

    /**
     * Only this function declares LastErrorException, so JNA reports its failure through the last
     * Windows error; the other calls report failure through their return value, which callers must
     * check. The command line is a char array because the wide function may write into that
     * buffer.
     */
    boolean CreateProcess(String applicationName, char[] commandLine,
                          Pointer processAttributes, Pointer threadAttributes,
                          boolean inheritHandles, int creationFlags,
                          Pointer environment, String currentDirectory,
                          Pointer startupInfo, Pointer processInformation) throws LastErrorException;

    Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);

    boolean TerminateProcess(Pointer process, int exitCode);

    /**
     * The exit code is written through the pointer, which must point at a 32-bit slot.
     */
    boolean GetExitCodeProcess(Pointer process, Pointer exitCode);

    boolean CloseHandle(Pointer handle);

    /**
     * STARTUPINFO.
     */
    @Structure.FieldOrder({"cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
            "dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow", "cbReserved2",
            "lpReserved2", "hStdInput", "hStdOutput", "hStdError"})
    class StartupInfo extends Structure {
        // Windows expects cb to hold the structure's size before the call.
        public int cb;
        public String lpReserved;
        public String lpDesktop;
        public String lpTitle;
        public int dwX;
        public int dwY;
        public int dwXSize;
        public int dwYSize;
        public int dwXCountChars;
        public int dwYCountChars;
        public int dwFillAttribute;
        public int dwFlags;
        // WORD fields map to short so the field offsets match the native layout.
        public short wShowWindow;
        public short cbReserved2;
        public Pointer lpReserved2;
        public Pointer hStdInput;
        public Pointer hStdOutput;
        public Pointer hStdError;
    }

    /**
     * PROCESS_INFORMATION.
     */
    @Structure.FieldOrder({"hProcess", "hThread", "dwProcessId", "dwThreadId"})
    class ProcessInformation extends Structure {
        // CreateProcess fills these handles and ids; the handles must later be released with
        // CloseHandle.
        public Pointer hProcess;
        public Pointer hThread;
        public int dwProcessId;
        public int dwThreadId;
    }
}
