/*
 * Wraps a native secure container. The static native create builds one from two credential
 * strings, and open builds one from a byte array plus the same two credentials. The returned
 * object turns itself into bytes with save, creates, imports and exports Token objects, reads type
 * and id from exported token bytes, sets up tokens from server URLs and takes PEM certificates.
 * The private CppProxy implements every instance method by calling a JNI method with its native
 * handle as the first argument.
 */
package de.telvavex.secureobject;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SecObj {
    /**
     * Static native method with no Java body; the object it returns is built on the native side.
     */
    public static native SecObj create(String tinyCredential, String bigCredential);


    /**
     * Same credential pair as create, plus a byte array of stored data.
     */
    public static native SecObj open(byte[] data, String tinyCredential, String bigCredential);

    public abstract byte[] save();


    public abstract byte[] tokenExport(Token tk);


    public abstract Token tokenImport(byte[] export);


    /**
     * The type picks one of the five TkType kinds; partition is a long passed on unchanged, the
     * same kind of value Token handles through setTokenPartition and getTokenPartition.
     */
    public abstract Token tokenNew(TkType type, long partition);


    public abstract byte getVersion();


    /**
     * tokenType and tokenId return only the kind or the id from an exported byte array, so callers
     * can inspect an export without getting a Token object.
     */
    public abstract TkType tokenType(byte[] exported);


    public abstract long tokenId(byte[] exported);


    public abstract long urlId(String serverUrl);


    public abstract Token urlInit(String serverUrl, String piv);


    /**
     * Like urlInit it takes a server URL and returns a Token, but its second argument is a numeric
     * otp instead of a piv string.
     */
    public abstract Token urlPair(String serverUrl, long otp);


    public abstract void addCert(String certPem);

    /**
     * Proxy holding the native handle; every override is a single call to its native_ counterpart,
     * with the handle followed by the caller's arguments.
     */
    private static final class CppProxy
            extends SecObj {

        private final long nativeRef;

        private final AtomicBoolean destroyed= new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused before any native method can receive it.
            if(nativeRef==0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef= nativeRef;
        }


        public void destroy() {
            // Only the first caller flips the flag from false and frees the native side; repeat
            // calls return without native work.
            boolean destroyed=this.destroyed.getAndSet(true);
            if(!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Code outside can't reach destroy through the abstract type, so this collector hook is
         * where it gets called for them.
         */
        @Override
        protected void finalize() throws Throwable {
            this.destroy();
            super.finalize();
        }

        @Override
        public byte getVersion() {
            return native_getVersion(this.nativeRef);
        }

        @Override
        public byte[] save() {
            return native_save(this.nativeRef);
        }

        @Override
        public Token tokenNew(TkType type, long partition) {
            return native_tokenNew(this.nativeRef, type, partition);
        }

        @Override
        public Token tokenImport(byte[] export) {
            return native_tokenImport(this.nativeRef, export);
        }

        @Override
        public byte[] tokenExport(Token tk) {
            return native_tokenExport(this.nativeRef, tk);
        }

        @Override
        public TkType tokenType(byte[] exported) {
            return native_tokenType(this.nativeRef, exported);
        }

        @Override
        public long tokenId(byte[] exported) {
            return native_tokenId(this.nativeRef, exported);
        }

        @Override
        public long urlId(String serverUrl) {
            return native_urlId(this.nativeRef, serverUrl);
        }

        @Override
        public Token urlInit(String serverUrl, String piv) {
            return native_urlInit(this.nativeRef, serverUrl, piv);
        }

        @Override
        public Token urlPair(String serverUrl, long otp) {
            return native_urlPair(this.nativeRef, serverUrl, otp);
        }

        @Override
        public void addCert(String certPem) {
            native_addCert(this.nativeRef, certPem);
        }

        private native void nativeDestroy(long nativeRef);

        private native byte native_getVersion(long _nativeRef);

        private native byte[] native_save(long _nativeRef);

        private native Token native_tokenNew(long _nativeRef, TkType type, long partition);

        private native Token native_tokenImport(long _nativeRef, byte[] export);

        private native byte[] native_tokenExport(long _nativeRef, Token tk);

        private native TkType native_tokenType(long _nativeRef, byte[] exported);

        private native long native_tokenId(long _nativeRef, byte[] exported);

        private native long native_urlId(long _nativeRef, String serverUrl);

        private native Token native_urlInit(long _nativeRef, String serverUrl, String piv);

        private native Token native_urlPair(long _nativeRef, String serverUrl, long otp);

        private native void native_addCert(long _nativeRef, String certPem);
    }
}
