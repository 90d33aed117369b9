package de.fraunhofer.aisec.proxycrypt.common;

import java.lang.ref.Cleaner;

/**
 * The superclass of all wrapper classes.
 */
public abstract class NativeObjectWrapper implements AutoCloseable {

    private static final Cleaner cleaner;

    static {
        cleaner = Cleaner.create();
        // A static initializer runs before any subclass can call its native methods, so loading
        // the library here covers every wrapper.
        NativeLoader.loadProxycryptLibrary();
    }

    protected final long nativePtr;
    private final Cleaner.Cleanable cleanable;

    protected NativeObjectWrapper(long nativePtr) {
        this.nativePtr = nativePtr;
        this.cleanable = cleaner.register(this, () -> free(nativePtr));
    }

    @Override
    public void close() {
        // The Cleaner frees the handle at most once, so calling close repeatedly is harmless.
        cleanable.clean();
    }

    protected abstract void closeNative();

    /** Frees a handle; static, so that the cleaning action holds no object. */
    private static native void free(long nativePtr);

}
