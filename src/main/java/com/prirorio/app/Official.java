package com.prirorio.app;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import org.json.JSONException;
import org.json.JSONObject;

// Signed bulletin channel on a public ntfy topic. Messages are verified against a fixed public key;
// signing uses the owner's identity key or a locally configured key (Store "osk").
public class Official {

    static final String ID = "official";

    static final String TOPIC = "bulletin-topic-example";
    static final String SERVER = "https://ntfy.sh";
    static final String PUBLIC_KEY = "BHKIh2SN5QMrCvlYK1HLzdNNsZ5mk4acm2uWwZC6yQztkn8LS9Be5bRBeXKxPjkPB5SDVwQx8ruGi-6Em47FaBI";
    
    // The server is a setting with SERVER as its default, so runs and tests can point it elsewhere.
    public static String url() { return Store.s("official_server", SERVER) + "/" + TOPIC; }

    // anyone can read it, only the holder of the matching private key can sign it.
    public static String sp() { return PUBLIC_KEY; }
    /**
     * With the constant key above, this is always true.
     */
    public static boolean enabled() { return !sp().isEmpty(); }
    public static boolean isOwner() {
        if (!enabled()) return false;
        if (identityOwner()) return true;
        // Developer clone: sign with a locally-configured key
        return sp().equals(Store.s("osp", ""))
                && !Store.s("osk", "").isEmpty();
    }

    public static boolean identityOwner() {
        return enabled() && sp().equals(Store.sp());
    }

    // Domain-separate official signatures from other signatures.
    public static byte[] ctx(String body) {
        return Crypto.cat(Crypto.u8("lockq-official|"), Crypto.u8(body));
    }

    // Build the wrapper the owner posts: {"b":"<body json>","s":"<b64 sig>"}, signed with EITHER the
    // owner identity key (Store.signPriv) OR the local config key.
    public static String pack(JSONObject body) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        // The signature covers exactly the string stored in "b". Verifiers check that string
        // rather than a re-serialized object, so key order never matters.
        String b = body.toString();
        // When both keys are available, the identity key is used.
        byte[] sig = Crypto.sign(identityOwner() ? Store.signPriv()
                : Crypto.privFrom(Crypto.unb64(Store.s("osk", ""))), ctx(b));
        return new JSONObject().put("b", b).put("s", Crypto.b64(sig)).toString();
    }

    // Verify a wrapper and return its body; a bad signature throws SecurityException.
    public static JSONObject unpack(String msg) throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidParameterSpecException, JSONException {
        // A missing "b" or "s" throws JSONException. The body is parsed only after its signature
        // checks out.
        JSONObject ev = new JSONObject(msg);
        String b = ev.getString("b");
        // Verification always uses the fixed PUBLIC_KEY, never "osp". A local "osk" produces valid
        // wrappers only if its public half equals that key, which isOwner requires.
        boolean ok = Crypto.verify(Crypto.pubFrom(Crypto.unb64(sp())), ctx(b),
                Crypto.unb64(ev.getString("s")));
        if (!ok) throw new SecurityException("sig");
        return new JSONObject(b);
    }
}
