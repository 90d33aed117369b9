package de.fraunhofer.aisec.proxycrypt.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows to load a native library, contained in a JAR file (or classpath), without using the
 * library path.
 */
public final class NativeLoader {

    private static final Logger log = Logger.getLogger("proxycrypt");

    private static final String JAVA_TMPDIR = "java.io.tmpdir";
    /**
     * This fallback is relative to the working directory and is used only when java.io.tmpdir is
     * unset.
     */
    private static final String FALLBACK_TMPDIR = "." + File.separatorChar + "tmplib";

    private NativeLoader() {}

    /**
     * Loads the Proxycrypt native library.
     */
    public static void loadProxycryptLibrary() {
        // A load failure is only logged here. Native methods called afterwards then fail with
        // UnsatisfiedLinkError.
        try {
            NativeLoader.loadLibrary("proxycrypt");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Loads a native library. A platform-specific prefix or suffix will be automatically added to
     * the passed file name. If the corresponding library is not available in the library path,
     * loadNativeLibrary will load the compiled library from the classpath.
     *
     * @param libName The library name.
     * @throws java.io.IOException Thrown if there was an I/O error.
     */
    public static void loadLibrary(String libName) throws IOException {
        try {
            // The library path is tried first. Extraction from the classpath happens only after an
            // UnsatisfiedLinkError.
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            try {
                loadNativeLibrary(libName);
            } catch (Exception e2) {
                throw new IOException("Couldn't load library " + libName, e2);
            }
        }
    }

    private static void loadNativeLibrary(String libName) throws IOException {
        // This adds the platform prefix and suffix, e.g. "proxycrypt" becomes "libproxycrypt.so"
        // on Linux or "proxycrypt.dll" on Windows. The resource is looked up under that name.
        String libFileName = System.mapLibraryName(libName);
        File dir = createNativeDir();
        File targetFile = new File(dir, libFileName);
        try (InputStream inputStreamLibrary =
                NativeLoader.class.getClassLoader().getResourceAsStream(libFileName)) {
            Files.copy(
                    inputStreamLibrary,
                    targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );

            log.log(Level.FINE, "loading {0} library from '{1}'", new Object[] {libName, targetFile.getAbsolutePath()});
            System.load(targetFile.getAbsolutePath());
            log.log(Level.FINE, "Loaded '{0}' successfully", targetFile.getAbsolutePath());
        } catch (IOException e) {
            throw e;
        } catch (NullPointerException e) {
            throw new FileNotFoundException("File " + libFileName + " was not found inside JAR.");
        } finally {
            // Attempt to clean up the extracted files when the JVM exits
            dir.deleteOnExit();
            targetFile.deleteOnExit();
        }
    }

    private static File createNativeDir() throws IOException {
        // createTempFile reserves a unique name, which is then swapped for a directory of that
        // name. Each load gets its own directory.
        File dir = File.createTempFile("native-loader-", "", getOrCreateTempDir());
        dir.delete();
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getOrCreateTempDir() {
        File tmpdir = new File(System.getProperty(JAVA_TMPDIR, FALLBACK_TMPDIR));
        if (!tmpdir.isDirectory()) {
            tmpdir.mkdirs();
        }
        return tmpdir;
    }
}
