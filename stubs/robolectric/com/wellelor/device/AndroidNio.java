/*
 * Stand-in for Android's java.nio (its libcore) where the app relies on it: on Android,
 * ByteBuffer.allocateDirect gives a buffer backed by a byte array, so array() works on it (the
 * TensorFlow Lite input buffer of TensorFlowLiteClassifier); the JVM's direct buffers have no
 * array. Test classes that run that code use this runner: Robolectric instruments the app class
 * and routes its allocateDirect calls here, as Robolectric's own interceptors do for the Android
 * framework's libcore calls.
 */
package com.wellelor.device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AndroidNio extends RobolectricTestRunner {

    public AndroidNio(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new AllocateDirect());
        return interceptors;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass("com.wellelor.TensorFlowLiteClassifier").build();
    }

    /** ByteBuffer.allocateDirect as Android has it, for the app's classes. */
    public static ByteBuffer allocateDirect(int capacity) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        // the framework's own calls keep the JVM's direct buffers (Robolectric's native code reads them)
        return caller.getName().startsWith("com.wellelor.") ? ByteBuffer.allocate(capacity) : ByteBuffer.allocateDirect(capacity);
    }

    public static final class AllocateDirect extends Interceptor {
        public AllocateDirect() {
            super(new MethodRef(ByteBuffer.class, "allocateDirect"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (type, self, params) -> ByteBuffer.allocate((Integer) params[0]);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(AndroidNio.class, "allocateDirect", MethodType.methodType(ByteBuffer.class, int.class));
        }
    }
}
