/*
 * Exposes a challenge's data through abstract getters: one ChalType from getCt and ten strings,
 * among them callback URL and SMS targets, accept and deny signatures, a code, a message, serial,
 * login and host. Token.challenge returns instances of this type. The private CppProxy implements
 * every getter by passing its native handle to a same-named JNI method, so each read goes to the
 * native object and nothing is cached in Java fields. Its handle must be nonzero, and native
 * release happens at most once.
 */
package de.telvavex.secureobject;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Challenge {
    public abstract ChalType getCt();

    public abstract String getTr();

    public abstract String getCallbackUrl();

    public abstract String getCallbackSms();

    public abstract String getSignatureAccept();

    public abstract String getSignatureDeny();

    public abstract String getTan();

    public abstract String getMessage();

    public abstract String getSerial();

    public abstract String getLogin();

    public abstract String getHost();

    /**
     * Concrete subclass whose only Java state is the native handle and a destroyed flag; each
     * getter below is a one-line call to its native_ counterpart with that handle.
     */
    private static final class CppProxy
            extends Challenge {

        /**
         * Set once in the constructor and passed to every native call, so one proxy always targets
         * the same native object.
         */
        private final long nativeRef;

        /**
         * Shared by destroy and finalize, so nativeDestroy runs at most once, even when they run
         * on different threads.
         */
        private final AtomicBoolean destroyed= new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is rejected with a RuntimeException, so no native method ever receives
            // zero from this proxy.
            if(nativeRef==0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef= nativeRef;
        }


        public void destroy() {
            // getAndSet returns the old flag, so only the first caller sees false and reaches
            // nativeDestroy; any later call, including the one from finalize, does nothing.
            boolean destroyed=this.destroyed.getAndSet(true);
            if(!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Destroy is not declared on Challenge and this class is private, so code holding a
         * Challenge cannot call it directly; the collector's call here is what reaches destroy for
         * them.
         */
        @Override
        protected void finalize() throws Throwable {
            this.destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

        @Override
        public ChalType getCt() {
            return native_getCt(this.nativeRef);
        }

        private native ChalType native_getCt(long _nativeRef);

        @Override
        public String getTr() {
            return native_getTr(this.nativeRef);
        }

        private native String native_getTr(long _nativeRef);

        @Override
        public String getCallbackUrl() {
            return native_getCallbackUrl(this.nativeRef);
        }

        private native String native_getCallbackUrl(long _nativeRef);

        @Override
        public String getCallbackSms() {
            return native_getCallbackSms(this.nativeRef);
        }

        private native String native_getCallbackSms(long _nativeRef);

        @Override
        public String getSignatureAccept() {
            return native_getSignatureAccept(this.nativeRef);
        }

        private native String native_getSignatureAccept(long _nativeRef);

        @Override
        public String getSignatureDeny() {
            return native_getSignatureDeny(this.nativeRef);
        }

        private native String native_getSignatureDeny(long _nativeRef);

        @Override
        public String getTan() {
            return native_getTan(this.nativeRef);
        }

        private native String native_getTan(long _nativeRef);

        @Override
        public String getMessage() {
            return native_getMessage(this.nativeRef);
        }

        private native String native_getMessage(long _nativeRef);

        @Override
        public String getSerial() {
            return native_getSerial(this.nativeRef);
        }

        private native String native_getSerial(long _nativeRef);

        @Override
        public String getLogin() {
            return native_getLogin(this.nativeRef);
        }

        private native String native_getLogin(long _nativeRef);

        @Override
        public String getHost() {
            return native_getHost(this.nativeRef);
        }

        private native String native_getHost(long _nativeRef);
    }
}
