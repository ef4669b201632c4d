/*
 * Defines the operations on one token: its kind, status and id, the current code and time left,
 * challenge parsing and pairing, and setters and getters for serial, partition, secrets, digits,
 * HMAC type, counter, time base, server key and callback targets. The private CppProxy implements
 * each one by passing its native handle and the arguments to a same-named JNI method, so every
 * call reads or changes native state and nothing is kept in Java fields. SecObj's tokenNew,
 * tokenImport, urlInit and urlPair return this type.
 */
package de.telvavex.secureobject;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Token {
    /**
     * Reads the kind from a live Token, whereas SecObj.tokenType reads a kind from exported bytes.
     */
    public abstract TkType getType();


    public abstract TkStatus getStatus();

    /**
     * SecObj.tokenId returns a long id from exported bytes without needing a Token.
     */
    public abstract long getId();

    /**
     * Current code as a string. The zenritro Token's getTan forwards here.
     */
    public abstract String tan();

    /**
     * The zenritro Token's timeLeft forwards here.
     */
    public abstract long timeLeft();

    /**
     * The request string goes to native code, which returns a Challenge; that object's getters
     * then give its type, callback targets, signatures, code and message.
     */
    public abstract Challenge challenge(String request);


    /**
     * Returns a string from native code; the proxy below renames both parameters but forwards them
     * in this order.
     */
    public abstract String pair(String url, String piv);


    public abstract void setTokenSerial(String tokenSerial);

    public abstract void setStatus(TkStatus status);


    /**
     * Plain long, passed unchanged; SecObj.tokenNew takes a partition value of the same type.
     */
    public abstract void setTokenPartition(long value);

    /**
     * setSecret takes bytes from the caller; genSecret takes no argument, so whatever it sets
     * comes from native code alone.
     */
    public abstract void setSecret(byte[] secret);


    public abstract void genSecret();

    /**
     * Same split as setSecret and genSecret, here for the shared secret.
     */
    public abstract void setSharedSecret(byte[] shsec);


    public abstract void genSharedSecret();

    /**
     * Takes an int. The zenritro Token separately keeps its own digits field, which defaults to 6.
     */
    public abstract void setDigits(int digits);

    public abstract void setHmacType(HmacType hmac);

    /**
     * Counter, time start and time step all travel as longs with no checks in Java.
     */
    public abstract void setCounter(long counter);

    public abstract void setTimeStart(long timestart);


    /**
     * Takes a long, while the zenritro Token stores its time step as an int.
     */
    public abstract void setTimeStep(long timestep);

    /**
     * The server key is raw bytes, while both callback setters take strings; setServerCbsms also
     * names its parameter url.
     */
    public abstract void setServerPk(byte[] pk);

    public abstract void setServerCburl(String url);

    public abstract void setServerCbsms(String url);

    public abstract String getTokenSerial();


    public abstract long getTokenPartition();


    public abstract int getDigits();


    public abstract HmacType getHmacType();


    /**
     * No matching setter exists here, so these bytes come only from native code.
     */
    public abstract byte[] getPublic();


    public abstract long getTimeStart();


    public abstract long getTimeStep();


    public abstract long getCounter();


    public abstract byte[] getServerPk();


    public abstract String getServerCburl();


    public abstract String getServerCbsms();

    /**
     * Implements every Token method as a JNI call with nativeRef first; apart from the handle and
     * the destroyed flag it keeps no Java state.
     */
    private static final class CppProxy
            extends Token {

        private final long nativeRef;

        private final AtomicBoolean destroyed= new AtomicBoolean(false);

        /**
         * Throws a RuntimeException on a zero handle, so native methods never receive zero from
         * this proxy.
         */
        private CppProxy(long nativeRef) {
            if(nativeRef==0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef= nativeRef;
        }


        public void destroy() {
            // Only the call that changes the flag from false to true calls nativeDestroy; a second
            // destroy, or the one finalize makes later, does no native work.
            boolean destroyed=this.destroyed.getAndSet(true);
            if(!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Token does not declare destroy and this class is private, so holders of a Token can't
         * call it; the collector's call here reaches destroy for them.
         */
        @Override
        protected void finalize() throws Throwable {
            this.destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

        @Override
        public TkType getType() {
            return native_getType(this.nativeRef);
        }

        private native TkType native_getType(long _nativeRef);

        @Override
        public TkStatus getStatus() {
            return native_getStatus(this.nativeRef);
        }

        private native TkStatus native_getStatus(long _nativeRef);

        @Override
        public long getId() {
            return native_getId(this.nativeRef);
        }

        private native long native_getId(long _nativeRef);

        @Override
        public String tan() {
            return native_tan(this.nativeRef);
        }

        private native String native_tan(long _nativeRef);

        @Override
        public long timeLeft() {
            return native_timeLeft(this.nativeRef);
        }

        private native long native_timeLeft(long _nativeRef);

        @Override
        public Challenge challenge(String request) {
            return native_challenge(this.nativeRef, request);
        }

        private native Challenge native_challenge(long _nativeRef, String request);

        /**
         * Java matches override parameters by position, so the value the abstract method calls url
         * arrives here as token and piv arrives as pivb64, then both go to native_pair in that
         * order.
         */
        @Override
        public String pair(String token, String pivb64) {
            return native_pair(this.nativeRef, token, pivb64);
        }

        private native String native_pair(long _nativeRef, String token, String pivb64);

        @Override
        public void setTokenSerial(String tokenSerial) {
            native_setTokenSerial(this.nativeRef, tokenSerial);
        }

        private native void native_setTokenSerial(long _nativeRef, String tokenSerial);

        @Override
        public void setStatus(TkStatus status) {
            native_setStatus(this.nativeRef, status);
        }

        private native void native_setStatus(long _nativeRef, TkStatus status);

        @Override
        public void setTokenPartition(long value) {
            native_setTokenPartition(this.nativeRef, value);
        }

        private native void native_setTokenPartition(long _nativeRef, long value);

        @Override
        public void setSecret(byte[] secret) {
            native_setSecret(this.nativeRef, secret);
        }

        private native void native_setSecret(long _nativeRef, byte[] secret);

        @Override
        public void genSecret() {
            native_genSecret(this.nativeRef);
        }

        private native void native_genSecret(long _nativeRef);

        @Override
        public void setSharedSecret(byte[] shsec) {
            native_setSharedSecret(this.nativeRef, shsec);
        }

        private native void native_setSharedSecret(long _nativeRef, byte[] shsec);

        @Override
        public void genSharedSecret() {
            native_genSharedSecret(this.nativeRef);
        }

        private native void native_genSharedSecret(long _nativeRef);

        @Override
        public void setDigits(int digits) {
            // The int goes straight through; nothing on the Java side checks its range.
            native_setDigits(this.nativeRef, digits);
        }

        private native void native_setDigits(long _nativeRef, int digits);

        @Override
        public void setHmacType(HmacType hmac) {
            native_setHmacType(this.nativeRef, hmac);
        }

        private native void native_setHmacType(long _nativeRef, HmacType hmac);

        @Override
        public void setCounter(long counter) {
            native_setCounter(this.nativeRef, counter);
        }

        private native void native_setCounter(long _nativeRef, long counter);

        @Override
        public void setTimeStart(long timestart) {
            native_setTimeStart(this.nativeRef, timestart);
        }

        private native void native_setTimeStart(long _nativeRef, long timestart);

        @Override
        public void setTimeStep(long timestep) {
            native_setTimeStep(this.nativeRef, timestep);
        }

        private native void native_setTimeStep(long _nativeRef, long timestep);

        @Override
        public void setServerPk(byte[] pk) {
            native_setServerPk(this.nativeRef, pk);
        }

        private native void native_setServerPk(long _nativeRef, byte[] pk);

        @Override
        public void setServerCburl(String url) {
            native_setServerCburl(this.nativeRef, url);
        }

        private native void native_setServerCburl(long _nativeRef, String url);

        @Override
        public void setServerCbsms(String url) {
            native_setServerCbsms(this.nativeRef, url);
        }

        private native void native_setServerCbsms(long _nativeRef, String url);

        @Override
        public String getTokenSerial() {
            return native_getTokenSerial(this.nativeRef);
        }

        private native String native_getTokenSerial(long _nativeRef);

        @Override
        public long getTokenPartition() {
            return native_getTokenPartition(this.nativeRef);
        }

        private native long native_getTokenPartition(long _nativeRef);

        @Override
        public int getDigits() {
            return native_getDigits(this.nativeRef);
        }

        private native int native_getDigits(long _nativeRef);

        @Override
        public HmacType getHmacType() {
            return native_getHmacType(this.nativeRef);
        }

        private native HmacType native_getHmacType(long _nativeRef);

        @Override
        public byte[] getPublic() {
            return native_getPublic(this.nativeRef);
        }

        private native byte[] native_getPublic(long _nativeRef);

        @Override
        public long getTimeStart() {
            return native_getTimeStart(this.nativeRef);
        }

        private native long native_getTimeStart(long _nativeRef);

        @Override
        public long getTimeStep() {
            return native_getTimeStep(this.nativeRef);
        }

        private native long native_getTimeStep(long _nativeRef);

        @Override
        public long getCounter() {
            return native_getCounter(this.nativeRef);
        }

        private native long native_getCounter(long _nativeRef);

        @Override
        public byte[] getServerPk() {
            return native_getServerPk(this.nativeRef);
        }

        private native byte[] native_getServerPk(long _nativeRef);

        @Override
        public String getServerCburl() {
            return native_getServerCburl(this.nativeRef);
        }

        private native String native_getServerCburl(long _nativeRef);

        @Override
        public String getServerCbsms() {
            return native_getServerCbsms(this.nativeRef);
        }

        private native String native_getServerCbsms(long _nativeRef);
    }
}
