/*
 * Stand-in for the native library libsecobj_android: the JNI functions of secobj.c forward every
 * native method of de.telvavex.secureobject (SecObj, Token, Challenge) here. It holds the
 * containers, tokens and challenges behind the handles that the wrappers keep.
 *
 * Container bytes (save/open): "SOB1" | salt(16) | iv(12) | AES-256-GCM(kek, aad = "SOB1"|salt, ktok) with
 *   kek = PBKDF2-HMAC-SHA256(tiny 0x00 big, salt, 10000 rounds); ktok is the container's random token key.
 * Token bytes (tokenExport/tokenImport): "TKX1" | iv(12) | AES-256-GCM(ktok, aad = "TKX1", token fields).
 * The pairing and challenge formats are described in Protocol.
 */
package stubs.secobj;

import de.telvavex.secureobject.ChalType;
import de.telvavex.secureobject.Challenge;
import de.telvavex.secureobject.HmacType;
import de.telvavex.secureobject.SecObj;
import de.telvavex.secureobject.TkStatus;
import de.telvavex.secureobject.TkType;
import de.telvavex.secureobject.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecObjEngine {

    private static final byte[] CONTAINER_MAGIC = "SOB1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] TOKEN_MAGIC = "TKX1".getBytes(StandardCharsets.US_ASCII);
    private static final int ROUNDS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private SecObjEngine() {
    }

    private static final class Container {
        byte[] salt;
        SecretKeySpec kek;
        byte[] ktok;
    }

    private static final class TokenState {
        TkType type = TkType.QRTAN;
        TkStatus status = TkStatus.UNREADY;
        long id;
        String serial = "";
        String cburl = "";
        byte[] shared = new byte[0];
        int digits = 6;
        HmacType hmac = HmacType.HMAC_SHA1;
        long counter;
        long step = 30;
        long start;
        byte[] nonce = new byte[0];
    }

    private static final class ChallengeState {
        ChalType ct;
        Map<String, String> fields;
        String tan;
        String accept;
        String deny;
    }

    // ---- SecObj ----

    public static SecObj create(String tiny, String big) {
        Container container = new Container();
        container.salt = random(16);
        container.ktok = random(32);
        container.kek = keyFor(tiny, big, container.salt);
        return proxy(SecObj.class, container);
    }

    public static SecObj open(byte[] data, String tiny, String big) {
        if (data == null || data.length < 4 + 16 + 12 + 16
                || !Arrays.equals(Arrays.copyOf(data, 4), CONTAINER_MAGIC)) {
            throw new RuntimeException("not a secure object");
        }
        Container container = new Container();
        container.salt = Arrays.copyOfRange(data, 4, 20);
        container.kek = keyFor(tiny, big, container.salt);
        try {
            container.ktok = crypt(Cipher.DECRYPT_MODE, container.kek,
                    Arrays.copyOfRange(data, 20, 32), Arrays.copyOf(data, 20), Arrays.copyOfRange(data, 32, data.length));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("authentication failed");
        }
        return proxy(SecObj.class, container);
    }

    public static byte[] save(long ref) {
        Container container = get(ref, Container.class);
        byte[] iv = random(12);
        byte[] head = concat(CONTAINER_MAGIC, container.salt);
        try {
            return concat(head, iv, crypt(Cipher.ENCRYPT_MODE, container.kek, iv, head, container.ktok));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] tokenExport(long ref, Token token) {
        if (token == null) {
            throw new NullPointerException("token");
        }
        TokenState t = get(handleOf(token), TokenState.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(t.type.ordinal());
            out.writeByte(t.status.ordinal());
            out.writeLong(t.id);
            out.writeUTF(t.serial);
            out.writeUTF(t.cburl);
            out.writeInt(t.shared.length);
            out.write(t.shared);
            out.writeInt(t.digits);
            out.writeByte(t.hmac.ordinal());
            out.writeLong(t.counter);
            out.writeLong(t.step);
            out.writeLong(t.start);
            byte[] iv = random(12);
            return concat(TOKEN_MAGIC, iv, crypt(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(get(ref, Container.class).ktok, "AES"), iv, TOKEN_MAGIC, bytes.toByteArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static Token tokenImport(long ref, byte[] export) {
        if (export == null || export.length < 4 + 12 + 16
                || !Arrays.equals(Arrays.copyOf(export, 4), TOKEN_MAGIC)) {
            throw new RuntimeException("not an exported token");
        }
        TokenState t = new TokenState();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE,
                new SecretKeySpec(get(ref, Container.class).ktok, "AES"), Arrays.copyOfRange(export, 4, 16),
                TOKEN_MAGIC, Arrays.copyOfRange(export, 16, export.length))))) {
            t.type = TkType.values()[in.readByte()];
            t.status = TkStatus.values()[in.readByte()];
            t.id = in.readLong();
            t.serial = in.readUTF();
            t.cburl = in.readUTF();
            t.shared = in.readNBytes(in.readInt());
            t.digits = in.readInt();
            t.hmac = HmacType.values()[in.readByte()];
            t.counter = in.readLong();
            t.step = in.readLong();
            t.start = in.readLong();
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("token belongs to another secure object");
        }
        return proxy(Token.class, t);
    }

    public static Token tokenNew(long ref, TkType type, long partition) {
        get(ref, Container.class);
        TokenState t = new TokenState();
        t.type = type;
        t.id = partition;
        return proxy(Token.class, t);
    }

    /** The token id that a challenge URL names, or -1 when it names none. */
    public static long urlId(long ref, String url) {
        try {
            return Long.parseLong(Protocol.lseqr(url, "chal").get("tid"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static Token urlPair(long ref, String url, long otp) {
        get(ref, Container.class);
        if (url == null) {
            throw new NullPointerException("url");
        }
        String kind = URI.create(url).getAuthority();
        Map<String, String> query = Protocol.lseqr(url, "push".equals(kind) ? "push" : "pair");
        String serial = query.get("serial");
        String cb = query.get("cb");
        String k = query.get("k");
        if (serial == null || serial.isEmpty() || cb == null || cb.isEmpty() || k == null) {
            throw new RuntimeException("incomplete pairing code");
        }
        TokenState t = new TokenState();
        t.type = "push".equals(kind) ? TkType.PUSHTK : TkType.QRTAN;
        t.status = TkStatus.PAIRING;
        t.id = otp;
        t.serial = serial;
        t.cburl = cb;
        t.nonce = random(16);
        t.shared = Protocol.sharedSecret(Protocol.unb64u(k), t.nonce, serial);
        return proxy(Token.class, t);
    }

    // ---- Token ----

    public static TkType getType(long ref) {
        return get(ref, TokenState.class).type;
    }

    public static long getId(long ref) {
        return get(ref, TokenState.class).id;
    }

    public static String getServerCburl(long ref) {
        return get(ref, TokenState.class).cburl;
    }

    public static void setStatus(long ref, TkStatus status) {
        get(ref, TokenState.class).status = status;
    }

    public static void setDigits(long ref, int digits) {
        get(ref, TokenState.class).digits = digits > 0 ? digits : 6;
    }

    public static void setHmacType(long ref, HmacType hmac) {
        get(ref, TokenState.class).hmac = hmac == null ? HmacType.HMAC_SHA1 : hmac;
    }

    public static void setSharedSecret(long ref, byte[] secret) {
        get(ref, TokenState.class).shared = secret.clone();
    }

    public static void setCounter(long ref, long counter) {
        get(ref, TokenState.class).counter = counter;
    }

    public static void setTimeStep(long ref, long step) {
        get(ref, TokenState.class).step = step > 0 ? step : 30;
    }

    /** HOTP (RFC 4226) for HOTP tokens, whose counter then moves on; TOTP (RFC 6238) otherwise. */
    public static String tan(long ref) {
        TokenState t = get(ref, TokenState.class);
        long moving = t.type == TkType.HOTP ? t.counter++ : (System.currentTimeMillis() / 1000 - t.start) / t.step;
        String algorithm = t.hmac == HmacType.HMAC_SHA512 ? "HmacSHA512"
                : t.hmac == HmacType.HMAC_SHA256 ? "HmacSHA256" : "HmacSHA1";
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(t.shared, algorithm));
            return Protocol.truncate(mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(moving).array()), t.digits);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static long timeLeft(long ref) {
        TokenState t = get(ref, TokenState.class);
        return t.step - Math.floorMod(System.currentTimeMillis() / 1000 - t.start, t.step);
    }

    public static String pair(long ref, String url, String gda) {
        if (url == null || gda == null) {
            throw new NullPointerException("pair");
        }
        TokenState t = get(ref, TokenState.class);
        return Protocol.b64u(t.serial.getBytes(StandardCharsets.UTF_8)) + "." + t.id + "."
                + Protocol.b64u(gda.getBytes(StandardCharsets.UTF_8)) + "." + Protocol.b64u(t.nonce) + "."
                + Protocol.pairMac(t.shared, t.serial, t.id, gda);
    }

    public static Challenge challenge(long ref, String url) {
        TokenState t = get(ref, TokenState.class);
        Map<String, String> query = Protocol.lseqr(url, "chal");
        String mac = query.getOrDefault("mac", "");
        if (!t.serial.equals(query.get("serial")) || !MessageDigest.isEqual(
                mac.getBytes(StandardCharsets.US_ASCII), Protocol.challengeMac(t.shared, query).getBytes(StandardCharsets.US_ASCII))) {
            throw new RuntimeException("challenge not from this token's server");
        }
        ChallengeState c = new ChallengeState();
        c.fields = query;
        String ct = query.getOrDefault("ct", "free");
        c.ct = "pair".equals(ct) ? ChalType.PAIRING : "auth".equals(ct) ? ChalType.AUTH : ChalType.FREE;
        String tr = query.getOrDefault("tr", "");
        c.tan = Protocol.tan(t.shared, tr, query.getOrDefault("msg", ""));
        c.accept = Protocol.signature(t.shared, true, tr);
        c.deny = Protocol.signature(t.shared, false, tr);
        return proxy(Challenge.class, c);
    }

    // ---- Challenge ----

    public static ChalType getCt(long ref) {
        return get(ref, ChallengeState.class).ct;
    }

    public static String field(long ref, String name) {
        ChallengeState c = get(ref, ChallengeState.class);
        switch (name) {
            case "tan":
                return c.tan;
            case "accept":
                return c.accept;
            case "deny":
                return c.deny;
            default:
                return c.fields.getOrDefault(name, "");
        }
    }

    // ---- handles ----

    public static void destroy(long ref) {
        HANDLES.remove(ref);
    }

    private static <T> T proxy(Class<T> wrapper, Object state) {
        long ref = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(ref, state);
        try {
            Constructor<?> constructor = Class.forName(wrapper.getName() + "$CppProxy", true,
                    wrapper.getClassLoader()).getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            return wrapper.cast(constructor.newInstance(ref));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long handleOf(Object proxy) {
        try {
            java.lang.reflect.Field field = proxy.getClass().getDeclaredField("nativeRef");
            field.setAccessible(true);
            return field.getLong(proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T get(long ref, Class<T> type) {
        Object state = HANDLES.get(ref);
        if (!type.isInstance(state)) {
            throw new RuntimeException("invalid handle");
        }
        return type.cast(state);
    }

    // ---- crypto ----

    private static SecretKeySpec keyFor(String tiny, String big, byte[] salt) {
        if (tiny == null || big == null) {
            throw new NullPointerException("credential");
        }
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec((tiny + '\0' + big).toCharArray(), salt, ROUNDS, 256)).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] crypt(int mode, SecretKeySpec key, byte[] iv, byte[] aad, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
