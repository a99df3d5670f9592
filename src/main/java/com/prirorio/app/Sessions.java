/*
 * Keeps per-peer lists of Ratchet sessions in a key/value store, along with a comma-separated
 * index of peers and a bounded list of hashes of initial ephemeral keys already seen. encrypt
 * picks or starts a sending session for a peer, encrypts with the peer id as associated data, and
 * saves the list with that session moved first. receive tries a copy of each stored session of
 * each indexed peer, has Auth confirm the author and saves the advanced copy. Failing that, it
 * accepts an initial header by matching one of its own DH pairs by tag and refuses a repeated
 * ephemeral key.
 */
package com.prirorio.app;

// Хранилище ратчет-сессий по пирам: шифрование исходящих и приём входящих
// с перебором сохранённых сессий и DH-ключей, с проверкой автора через Auth.
public class Sessions{
    // Подключение к хранилищу ключ/значение.
    public interface Kv{ String get(String n); void put(String n,String v); }
    /**
     * Each entry of spks is a pair whose element 0 is compared by tag and passed to Ratchet.accept
     * together with element 1.
     */
    public interface Env{
        String myId();
        byte[] dhPub(); byte[] dhPriv();
        byte[] peerSpk(String peer);
        java.util.List<byte[][]> spks();//пары DH-ключей, нужная выбирается по тегу
    }
    // Ключи хранилища.
    static final String K_IDX ="ssn_idx";//список пиров через запятую
    static final String K_USED ="ssn_used";//использованные хеши начальных эфемерных ключей
    /**
     * markUsed drops the oldest hashes once the list holds more than 512, so older initial
     * messages are no longer recognized as repeats.
     */
    static final int USED_MAX =512;
    /**
     * save cuts lists to this size from the end, and the session just used is moved first, so the
     * least recently used ones are dropped.
     */
    static final int MAX_PER_PEER =4;

    final Kv kv; final Env env;
    public Sessions(Kv kv,Env env){this.kv=kv;this.env=env;}

    // Общий экземпляр поверх Store; forgetAll сбрасывает его.
    private static Sessions inst;
    /**
     * The next call to get builds a fresh instance.
     */
    public static synchronized void forgetAll(){ inst=null; }
    public static synchronized Sessions get(){
        // Writes use commit, so each put is written before it returns.
        if(inst==null) inst=new Sessions(new Kv(){
            public String get(String n){return Store.p.getString(n,null);}
            public void put(String n,String v){Store.p.edit().putString(n,v).commit();}
        },new Env(){
            public String myId(){return Store.id();}
            public byte[] dhPub(){return Store.dhPub();}
            public byte[] dhPriv(){return Store.dhPriv();}
            public byte[] peerSpk(String p){return Store.dhOf(p);}
            public java.util.List<byte[][]> spks(){return Store.dhKeys();}
        });
        return inst;
    }

    /**
     * fresh is set only for a session accepted from an initial header, and initDh then holds that
     * header's dh value.
     */
    public static class Opened{ String peer; byte[] plain; boolean fresh; byte[] initDh; }

    // Список пиров с сохранёнными сессиями.
    public java.util.List<String> index(){
        java.util.List<String> out=new java.util.ArrayList<String>();
        String s=kv.get(K_IDX);
        if(s!=null&&!s.isEmpty()) for(String p:s.split(",")) out.add(p);
        return out;
    }
    public static String join(java.util.List<String> xs){
        StringBuilder b=new StringBuilder();
        for(String x:xs){ if(b.length()>0) b.append(','); b.append(x); }
        return b.toString();
    }
    public void addIndex(String peer){
        java.util.List<String> xs=index();
        if(!xs.contains(peer)){ xs.add(peer); kv.put(K_IDX,join(xs)); }
    }

    public java.util.List<Ratchet> load(String peer){
        java.util.List<Ratchet> out=new java.util.ArrayList<Ratchet>();
        // Each peer's list lives under "ssn_" plus the peer id, as base64 of a count byte followed
        // by length-prefixed records.
        String b=kv.get("ssn_"+peer); if(b==null||b.isEmpty()) return out;
        try{
            java.io.DataInputStream in=new java.io.DataInputStream(new java.io.ByteArrayInputStream(Crypto.unb64(b)));
            int n=in.readUnsignedByte();
            for(int i=0;i<n;i++){ byte[] rec=new byte[in.readInt()]; in.readFully(rec); out.add(Ratchet.read(rec)); }
        }catch(Exception e){ out.clear(); }
        return out;
    }
    public void save(String peer,java.util.List<Ratchet> rs) throws java.io.IOException{
        while(rs.size()>MAX_PER_PEER) rs.remove(rs.size()-1);
        java.io.ByteArrayOutputStream bb=new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out=new java.io.DataOutputStream(bb);
        // The count is written as one byte, which fits because the list was cut to at most 4.
        out.writeByte(rs.size());
        for(Ratchet r:rs){ byte[] rec=r.write(); out.writeInt(rec.length); out.write(rec); }
        kv.put("ssn_"+peer,Crypto.b64(bb.toByteArray()));
        // Registering the peer makes receive try its sessions.
        addIndex(peer);
    }

    /**
     * Returns the id of the peer that wrote plain; receive compares it with the session's peer.
     */
    public interface Auth{ String check(byte[] plain,Opened o) throws java.security.NoSuchAlgorithmException,java.security.spec.InvalidKeySpecException,java.security.spec.InvalidParameterSpecException,org.json.JSONException; }

    public boolean has(String peer){
        for(Ratchet r:load(peer)) if(r.canSend()) return true;
        return false;
    }

    public synchronized byte[] encrypt(String peer,byte[] body) throws java.io.IOException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,java.security.spec.InvalidKeySpecException,java.security.spec.InvalidParameterSpecException,javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,javax.crypto.NoSuchPaddingException{
        java.util.List<Ratchet> rs=load(peer);
        Ratchet r=null;
        // Предпочитаем первую сессию, иначе берём любую, способную отправлять.
        if(!rs.isEmpty()&&rs.get(0).canSend()) r=rs.get(0);
        else for(Ratchet x:rs) if(x.canSend()){ r=x; break; }
        // With no session able to send, a new one is started from our DH pair and the peer's key,
        // and a missing peer key throws "nokey".
        if(r==null){
            byte[] spk=env.peerSpk(peer);
            if(spk==null) throw new IllegalStateException("nokey");
            r=Ratchet.initiate(env.dhPub(),env.dhPriv(),spk);
            rs.add(0,r);//новую держим первой
        }
        // The peer id is the associated data, which matches the receiver using its own id in
        // receive.
        byte[] out=r.encrypt(Crypto.u8(peer),body);
        // Использованную сессию ставим первой.
        rs.remove(r); rs.add(0,r);
        save(peer,rs);
        return out;
    }

    // Сначала пробуем сохранённые сессии всех пиров, затем — новую сессию по начальному заголовку.
    public synchronized Opened receive(byte[] md,Auth auth) throws java.io.IOException,java.security.GeneralSecurityException,org.json.JSONException{
        Ratchet.Hdr h=Ratchet.parse(md);
        // Associated data is our own id, the same value the sender passed to encrypt.
        byte[] aad=Crypto.u8(env.myId());
        for(String peer:index()){
            java.util.List<Ratchet> rs=load(peer);
            for(int i=0;i<rs.size();i++){
                // Decryption runs on a copy, so a failed attempt leaves the stored state
                // unchanged, and orig identifies the entry to replace.
                Ratchet work=rs.get(i).copy(), orig=rs.get(i);
                byte[] plain;
                try{ plain=work.decrypt(h,md,aad); }catch(Exception e){ continue; }//не эта
                Opened out=new Opened(); out.plain=plain; out.peer=peer;
                // If Auth names another peer, a SecurityException is thrown before anything is
                // saved.
                if(!peer.equals(auth.check(plain,out))) throw new SecurityException("peer");
                rs.remove(orig); rs.add(0,work); save(peer,rs);//сохраняем продвинутую копию
                return out;
            }
        }
        // No stored session opened the message and the header is not an initial one.
        if(!h.init) throw new IllegalStateException("nosession");
        // Повтор начального сообщения отсекается по хешу эфемерного ключа.
        byte[] tag=Ratchet.hid(h.ek);
        if(wasUsed(tag)) throw new IllegalStateException("replay");
        byte[][] use=null;
        // The first DH pair whose public key's tag equals the header tag is used.
        for(byte[][] k:env.spks()) if(java.util.Arrays.equals(Crypto.tagOf(k[0]),h.tag)){ use=k; break;
        }
        if(use==null) throw new IllegalStateException("nokey");
        Ratchet work=Ratchet.accept(use[0],use[1],h.ek,h.dh);
        // If this throws, nothing is saved and the key hash is not marked.
        byte[] plain=work.decrypt(h,md,aad);
        Opened out=new Opened(); out.plain=plain; out.fresh=true; out.initDh=h.dh;
        // For a new session the peer is whatever Auth returns.
        String peer=auth.check(plain,out);
        out.peer=peer;
        java.util.List<Ratchet> rs=load(peer); rs.add(0,work); save(peer,rs);
        // The hash is recorded only after the session has been saved.
        markUsed(tag);
        return out;
    }

    public boolean wasUsed(byte[] tag){
        // Hashes are stored as hex, and a missing value means none are recorded yet.
        String b=kv.get(K_USED); if(b==null) return false;
        return java.util.Arrays.asList(b.split(",")).contains(Crypto.hex(tag,tag.length));
    }
    public void markUsed(byte[] tag){
        String b=kv.get(K_USED);
        java.util.List<String> xs=new java.util.ArrayList<String>();
        if(b!=null&&!b.isEmpty()) for(String x:b.split(",")) xs.add(x);
        xs.add(Crypto.hex(tag,tag.length));
        while(xs.size()>USED_MAX) xs.remove(0);
        kv.put(K_USED,join(xs));
    }
}
