/*
 * The host's part in loading the app's own native libraries (the C replacements in stubs/native,
 * built into target/native, which is java.library.path). A JVM lets only one class loader load a
 * given library file, while Robolectric gives each test configuration (shadows, graphics mode) its
 * own sandbox class loader, so a second sandbox's System.loadLibrary of the same library would
 * fail. This is Robolectric's sandbox class loader with one addition: it finds each library on
 * java.library.path and hands the JVM a copy of it of its own. Robolectric takes it as a plugin
 * (src/test/resources/META-INF/services).
 */
package com.wellelor.device;

import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class NativeLibraryLoader extends AndroidSandbox.SdkSandboxClassLoader {

    private final Map<String, String> copies = new HashMap<>();

    @Inject
    public NativeLibraryLoader(InstrumentationConfiguration config, @Named("runtimeSdk") Sdk runtimeSdk,
                               ClassInstrumentor classInstrumentor) {
        super(config, runtimeSdk, classInstrumentor);
    }

    @Override
    protected synchronized String findLibrary(String name) {
        if (copies.containsKey(name))
            return copies.get(name);
        String found = null;
        for (String directory : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            Path library = new File(directory, System.mapLibraryName(name)).toPath();
            if (!Files.isRegularFile(library))
                continue;
            try {
                Path copy = Files.createTempFile(name, "-" + library.getFileName());
                copy.toFile().deleteOnExit();
                found = Files.copy(library, copy, StandardCopyOption.REPLACE_EXISTING).toAbsolutePath().toString();
            } catch (IOException e) {
                throw new UnsatisfiedLinkError("can't copy " + library + ": " + e);
            }
            break;
        }
        copies.put(name, found);
        return found;
    }
}
