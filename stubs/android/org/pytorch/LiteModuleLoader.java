/*
 * Stand-in for PyTorch Mobile's org.pytorch.LiteModuleLoader (pytorch_android_lite is Android-only
 * native code that can't load under Robolectric on the JVM). See Module for what the loaded
 * module computes.
 */
package org.pytorch;

import java.io.File;

/**
 * Loads lite-interpreter modules (.ptl files).
 */
public class LiteModuleLoader {

    /**
     * @param modelPath absolute path of the module file
     * @return the loaded module
     * @throws IllegalArgumentException if there is no readable file at the path
     */
    public static Module load(String modelPath) {
        File file = new File(modelPath);
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("Module file not found: " + modelPath);
        }
        return new Module();
    }
}
