package org.tmatesoft.translator.process;

import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

import org.tmatesoft.translator.process.win32.IKernel32;
import org.tmatesoft.translator.util.TsPlatform;

/**
 * Loads the Windows kernel library through JNA once at class initialization and hands out the
 * shared binding, which is null wherever it could not be loaded.
 */
public class TsNativeLibraryLoader {

    private static final IKernel32 WIN32_KERNEL_LIBRARY;

    /**
     * Binds the Windows kernel library; stays null on other platforms or when loading fails.
     */
    static {
        IKernel32 win32KernelLibrary;
        
        if(TsPlatform.isWindows) {
            try {
                win32KernelLibrary = Native.loadLibrary("Kernel32", IKernel32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (UnsatisfiedLinkError | Exception e) {
                win32KernelLibrary = null;
            }
        } else {
            win32KernelLibrary = null;
        }
        WIN32_KERNEL_LIBRARY = win32KernelLibrary;
    }

    public static IKernel32 getWin32KernelLibrary() {
        return WIN32_KERNEL_LIBRARY;
    }

}
