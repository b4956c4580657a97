/*
 * Wraps a native PKCS #11 library, loaded through JNI, behind public methods that check handles on
 * the Java side and then forward to private native calls. Calls must come in a fixed order.
 * loadLib stores a module handle, and init turns it into a library handle. openSession uses the
 * library handle to return a session handle, which the caller then passes to the login, key, sign,
 * verify, encrypt and decrypt methods. The module and library handles live in instance fields,
 * while session and key handles are held by the caller. Each cryptographic operation is an init
 * call followed by a run call on the same session.
 */
package welronia.jni;

public class JNIP11 {
    static {
        // Runs once, when the class is first initialized. If the library cannot be found on
        // java.library.path, this throws UnsatisfiedLinkError and none of the native methods below
        // can be called.
        System.loadLibrary("PKCS11JNI");
    }

    /**
     * Module handle returned by JNIloadP11Lib, where zero means nothing is loaded. init reads it,
     * and unloadLib sets it back to zero.
     */
    private long m_lP11LibModule = 0;
    /**
     * Library handle returned by JNIinitP11Lib, where zero means uninitialized. The token methods
     * and openSession test it for zero before calling native code, and uninit clears it.
     */
    private long m_lP11LibHandle = 0;

    //机制定义
    public long CKM_MD5_RSA_PKCS = 0x0005;
    /**
     * These codes are public instance fields, neither static nor final, so each JNIP11 object
     * holds its own writable copy.
     */
    public long CKM_SHA1_RSA_PKCS = 0x0006;
    public long CKM_SHA256_RSA_PKCS = 0x0040;
    public long CKM_SHA384_RSA_PKCS = 0x0041;
    public long CKM_SHA512_RSA_PKCS = 0x0042;
    public long CKM_SM2_SM3_SIGN_VERIFY = 0x00010004;//sm2_sm3_签名验签

    public long CKM_RSA_PKCS = 0x0001;

    //密钥类型
    public long CKK_RSA = 0x0001;
    public long CKK_SM2 = 0x0002;

    //用户类型
    public long CKU_SO=0x0000;
    /**
     * login takes the user type as an int, so these long values need a narrowing cast at the call
     * site.
     */
    public long CKU_USER = 0x0001;

    //密钥对类型
    public long AT_KEYEXCHANGE = 0x0001;
    public long AT_SIGNATURE = 0x0002;

    //底层接口
    //模块管理函数
    private native long JNIloadP11Lib( byte[] szP11LibPath) throws Exception;
    private native long JNIunloadP11Lib( long lP11LibModule) throws Exception;
    private native long JNIinitP11Lib( long lP11LibModule) throws Exception;
    private native int JNIunInitP11Lib( long lP11LibHandle) throws Exception;

    //token管理
    private native int JNIgetTokenList( long lP11LibHandle,int []nNum) throws Exception;
    /**
     * szTokenInfo is allocated by getTokenInfo and filled by the native side. getTokenInfo treats
     * a return of 0 as success.
     */
    private native int JNIgetTokenInfo( long lP11LibHandle, int nTokenID,byte []szTokenInfo) throws Exception;
    private native int JNIgetTokenSN( long lP11LibHandle, int nTokenID,byte []szTokenSN) throws Exception;

    //会话管理
    private native long JNIopenSession( long lP11LibHandle, int nTokenID) throws Exception;
    private native long JNIcloseSession( long lSessionHandle) throws Exception;
    private native int JNIlogin( long lSessionHandle,int nUserType, byte []szPIN) throws Exception;
    private native int JNIlogout( long lSessionHandle) throws Exception;
    private native int JNIgetSessionInfo( long lSessionHandle, byte []szSessionInfo) throws Exception;

    private native int JNIgetCKIDList( long lSessionHandle, byte []szCKIDList) throws Exception;
    private native int JNIidleTest( long lSessionHandle) throws Exception;

    //密钥管理
    private native long JNIgetPublicKeyHandle( long lSessionHandle, byte []szKeyPairID,int nSymAlg,int nAppendExponent) throws Exception;
    private native long JNIgetPrivateKeyHandle( long lSessionHandle, byte []szKeyPairID,int nSymAlg,int nAppendExponent) throws Exception;
    private native int JNIgetKeyPairTypebyKeyHandle( long lSessionHandle, long lKeyHandle) throws Exception;
    private native int JNIexportRSAPublicKeybyHandle( long lSessionHandle, long lKeyHandle, byte []szModulus, byte []szExponent) throws Exception;
    private native int JNIexportSM2PublicKeybyHandle( long lSessionHandle, long lKeyHandle, byte []szX, byte []szY) throws Exception;
    private native int JNIexportCertbyKeyHandle( long lSessionHandle,long lKeyHandle, byte []szCert) throws Exception;

    //密钥协商
    private native int JNIGenerateAgreementPreMasterKey( long lSessionHandle,long lPrivatekeyHandle,
                                                         byte []szPublickeyData, byte []szTmpPrivatekeyData, byte []szTmpPublickeyData,
                                                         byte []szPeerPublickeyData,byte []szPeerTmpPublickeyData,int VBoxEndType,int nPreMasterKeyLength,byte []szPreMasterKeyData) throws Exception;

    //密钥搬迁
    private native int JNIexportProtectKey(long lSessionHandle, long keyHandle, byte []szProtectKey) throws Exception;
    private native int JNIImportSM2KeyPair( long lSessionHandle, int nVBoxEndType,String szUserID, byte []szKeyAttribute) throws Exception;

    //加解密
    private native int JNIsignInit( long lSessionHandle, long lKeyHandle, int nSignAlg,int isWithZvalue) throws Exception;
    private native int JNIsign( long lSessionHandle,byte []szData,boolean bIsHash, byte []szSignature) throws Exception;
    private native int JNIverifyInit(long lSessionHandle, long lKeyHandle,int nSignAlg,int isWithZvalue) throws Exception;
    private native int JNIverify( long lSessionHandle, byte []szData, byte []szSignature) throws Exception;
    private native int JNIencryptInit( long lSessionHandle, long lKeyHandle,int nEncryptAlg) throws Exception;
    private native int JNIencrypt( long lSessionHandle, byte []szPlainData, byte []szCipherData) throws Exception;
    private native int JNIdecryptInit( long lSessionHandle, long lKeyHandle) throws Exception;
    private native int JNIdecrypt(long lSessionHandle, byte []szCipherData, byte []szPlainData) throws Exception;

    //模块管理函数
    public void loadLib(String szP11LibPath) throws Exception {
        // The path goes to native code as UTF-8 bytes rather than a Java String. A zero handle is
        // the only failure this method detects.
        m_lP11LibModule=JNIloadP11Lib( szP11LibPath.getBytes("UTF-8"));
        if( 0==m_lP11LibModule ) {
            throw new Exception("load P11 lib failed!");
        }
    }
    public void unloadLib( ) throws Exception {
        // The native return value is discarded, and the field is cleared after the call returns
        // whatever its result. If the native call throws, the field keeps its old value.
        JNIunloadP11Lib(m_lP11LibModule);
        m_lP11LibModule = 0;
    }
    public void init( ) throws Exception {
        // Must follow loadLib. It reads m_lP11LibModule, which is still zero if loadLib was never
        // called or if unloadLib has already run.
        m_lP11LibHandle=JNIinitP11Lib(m_lP11LibModule);
        if( 0 == m_lP11LibHandle ) {
            throw new Exception("init P11 lib failed!");
        }
    }
    public int uninit( ) throws Exception {
        // Returns the native status as is, and marks the module uninitialized.
        int nResult = JNIunInitP11Lib(m_lP11LibHandle);
        m_lP11LibHandle = 0;
        return nResult;
    }

    //token管理
    public int getTokenList( int []nTokenNum) throws Exception {
        // The int array lets the native side write a value back to the caller. The method's own
        // return value is the native status, passed back unchanged.
        if( 0 == m_lP11LibHandle ) {
            throw new Exception("p11 lib is uninitialized!");
        }
        return JNIgetTokenList(m_lP11LibHandle,nTokenNum);
    }

    public String getTokenInfo( int nTokenID) throws Exception {
        int nResult = -1;
        // Fixed 1024-byte buffer. Bytes the native call leaves unwritten stay zero, and trim()
        // removes them afterwards because it strips leading and trailing characters at or below
        // U+0020, which includes NUL.
        byte []szTokenInfo = new byte[1024];

        if( 0 == m_lP11LibHandle ) {
            throw new Exception("p11 lib is uninitialized!");
        }
        nResult = JNIgetTokenInfo(m_lP11LibHandle,nTokenID,szTokenInfo);
        // Any nonzero status counts as failure. For example, a return of 1 throws even if the
        // buffer was partly filled.
        if( nResult != 0 ) {
            throw new Exception("get token information");
        }
        return new String(szTokenInfo, "UTF-8").trim();
    }

    public String getTokenSN( int nTokenID) throws Exception {
        int nResult = -1;
        // Unlike getTokenInfo, the 16-byte result is not trimmed. Any bytes the native side leaves
        // unwritten stay in the returned String as NUL characters.
        byte []szTokenSN = new byte[16];

        if( 0 == m_lP11LibHandle ) {
            throw new Exception("p11 lib is uninitialized!");
        }
        nResult = JNIgetTokenSN(m_lP11LibHandle,nTokenID,szTokenSN);
        if( nResult != 0 ) {
            throw new Exception("get token SN");
        }
        return new String(szTokenSN, "UTF-8");
    }

    //会话管理
    public long openSession(int nTokenID) throws Exception{
        if( 0 == m_lP11LibHandle ) {
            throw new Exception("p11 lib is uninitialized!");
        }
        // The session handle is returned without a zero check. Every method below that takes a
        // session handle rejects zero before reaching native code.
        return JNIopenSession(m_lP11LibHandle,nTokenID);
    }
    public void closeSession( long lSessionHandle) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        // The native return value is discarded. The caller's handle variable keeps its value, and
        // this class does not record that the session was closed.
        JNIcloseSession(lSessionHandle);
    }
    public int login( long lSessionHandle, int nUserType, byte szPIN[],int nPINLen) throws Exception {
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        // Returns the native login status unchanged rather than throwing, so the caller has to
        // check it.
        return JNIlogin(lSessionHandle,nUserType,szPIN);
    }

    public void logout( long lSessionHandle) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        JNIlogout(lSessionHandle);
    }

    public int isSessionOpen( long lSessionHandle) throws Exception{
        // The result is only the native status code. The session details written into
        // szSessionInfo are not passed back to the caller.
        byte []szSessionInfo = new byte[1024];

        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        return JNIgetSessionInfo(lSessionHandle,szSessionInfo);
    }

    public String getCKIDList( long lSessionHandle) throws Exception{
        byte []szCKIDList = new byte[1024];

        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }

        // Unlike getTokenInfo, only negative statuses count as failure here. A positive return,
        // such as 3, still yields the trimmed list string.
        if( JNIgetCKIDList(lSessionHandle,szCKIDList) < 0 ) {
            throw new Exception("get CKID list");
        }
        return new String(szCKIDList, "UTF-8").trim();
    }

    public int idleTest( long lSessionHandle) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        // The native status is returned unchanged, with no interpretation on the Java side.
        return JNIidleTest(lSessionHandle);
    }

    //密钥管理
    public long getKeyHandle( long lSessionHandle, byte []szKeyPairID,int nKeyLength,boolean bIsPublicKey,boolean bIsToken) throws Exception {
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }

        // bIsPublicKey chooses which native lookup runs. nKeyLength is passed as the nSymAlg
        // argument and 0 as nAppendExponent. A returned handle of 0 is not checked here, but
        // methods such as getKeyPairType reject it later.
        if( bIsPublicKey  ) {
            return JNIgetPublicKeyHandle(lSessionHandle,szKeyPairID,nKeyLength,0);
        }else {
            return JNIgetPrivateKeyHandle(lSessionHandle,szKeyPairID,nKeyLength,0);
        }
    }

    public int getKeyPairType( long lSessionHandle, long lKeyHandle) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIgetKeyPairTypebyKeyHandle(lSessionHandle,lKeyHandle);
    }

    public int getModuleLength( long lSessionHandle, long lRSAKeyHandle) throws Exception {
        // The buffers hold up to 512 bytes (4096 bits) of modulus and 8 bytes of exponent. Because
        // they are local, the exported key data is dropped and only the native return value
        // reaches the caller.
        byte []szModulus=new byte [512];
        byte []szExponent=new byte [8];

        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lRSAKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIexportRSAPublicKeybyHandle( lSessionHandle,lRSAKeyHandle,szModulus, szExponent);
    }

    /**
     * The caller supplies and sizes both output arrays. getModuleLength makes the same native call
     * with 512-byte and 8-byte buffers, which can serve as a sizing reference.
     */
    public int exportRSAPublicKey(long lSessionHandle, long lRSAKeyHandle, byte []szModulus, byte []szExponent) throws Exception{

        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lRSAKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIexportRSAPublicKeybyHandle( lSessionHandle,lRSAKeyHandle,szModulus, szExponent);
    }

    /**
     * Performs the same checks as exportRSAPublicKey. The two caller-supplied arrays receive
     * whatever the native side writes, and the status is returned unchanged.
     */
    public int exportSM2PublicKey(long lSessionHandle, long lSM2KeyHandle, byte []szX, byte []szY) throws Exception{

        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lSM2KeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIexportSM2PublicKeybyHandle( lSessionHandle,lSM2KeyHandle,szX,szY);
    }

    /**
     * The caller chooses the size of szCert. The native status is returned unchanged.
     */
    public int exportCert( long lSessionHandle, long lKeyHandle, byte []szCert) throws Exception {
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIexportCertbyKeyHandle( lSessionHandle, lKeyHandle, szCert);
    }

    public int GenerateAgreementPreMasterKey(long lSessionHandle,long lPrivatekeyHandle,
                                             byte []szPublickeyData, byte []szTmpPrivatekeyData, byte []szTmpPublickeyData,
                                             byte []szPeerPublickeyData,byte []szPeerTmpPublickeyData,int VBoxEndType,int nPreMasterKeyLength,byte []szPreMasterKeyData) throws Exception{
        // Only the session and private-key handles are checked. Every byte array and integer is
        // passed to native code unchanged.
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lPrivatekeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIGenerateAgreementPreMasterKey(lSessionHandle,lPrivatekeyHandle,szPublickeyData, szTmpPrivatekeyData, szTmpPublickeyData,
                        szPeerPublickeyData,szPeerTmpPublickeyData,VBoxEndType,nPreMasterKeyLength,szPreMasterKeyData);
    }

    /**
     * The caller's array is named szKeyAttribute here but becomes the native szProtectKey
     * argument.
     */
    public int exportProtectKey(long lSessionHandle, long lKeyHandle, byte []szKeyAttribute) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIexportProtectKey(lSessionHandle,lKeyHandle, szKeyAttribute);
    }

    /**
     * No key handle is involved, so only the session is checked. szUserID is passed as a Java
     * String rather than bytes, which leaves its encoding to the native side.
     */
    public int ImportSM2KeyPair( long lSessionHandle, int nVBoxEndType,String szUserID, byte []szKeyAttribute) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        return JNIImportSM2KeyPair(lSessionHandle,nVBoxEndType,szUserID, szKeyAttribute);
    }

    //加解密
    public int signInit( long lSessionHandle, long lKeyHandle, int nSignAlg,int isWithZvalue) throws Exception{
        // Starts a signing operation on the session. signMsg or signHash must then run on the same
        // session handle, because neither takes a key or algorithm of its own.
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lKeyHandle ) {
            throw new Exception("bad key handle");
        }
        return JNIsignInit(lSessionHandle,lKeyHandle,nSignAlg,isWithZvalue);
    }

    public int signMsg( long lSessionHandle, byte []szPlainData, byte []szSignature) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad key handle");
        }
        // Passes bIsHash as false, so JNIsign receives the raw message data.
        return JNIsign(lSessionHandle,szPlainData,false,szSignature);
    }

    public int signHash( long lSessionHandle, byte []szPlainData, byte []szSignature) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad key handle");
        }
        // Same as signMsg, except bIsHash is true, so the data is passed as an already computed
        // hash.
        return JNIsign(lSessionHandle,szPlainData,true,szSignature);
    }

    public int verifyInit( long lSessionHandle, long lKeyHandle,int nSignAlg,int isWithZvalue) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        // Must be followed by verify on the same session, because verify takes only the data and
        // the signature.
        return JNIverifyInit(lSessionHandle,lKeyHandle,nSignAlg,isWithZvalue);
    }

    public int verify( long lSessionHandle, byte []szPlainData, byte []szSignature) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad key handle");
        }
        // Returns the native verification status as an int. This class does not turn it into a
        // boolean, so the caller interprets the code.
        return JNIverify(lSessionHandle,szPlainData,szSignature);
    }

    public int encryptInit( long lSessionHandle, long lKeyHandle,int nEncryptAlg) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        // Pairs with encryptMsg, which relies on the key and algorithm set here for this session.
        return JNIencryptInit(lSessionHandle,lKeyHandle,nEncryptAlg);
    }

    public int encryptMsg( long lSessionHandle, byte []szPlainData, byte []szCipherData) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad key handle");
        }
        // The caller's szCipherData array receives the native output, and the return value is
        // passed back unchanged.
        return JNIencrypt(lSessionHandle,szPlainData,szCipherData);
    }

    public int decryptInit( long lSessionHandle, long lKeyHandle) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad session");
        }
        if( 0 == lKeyHandle ) {
            throw new Exception("bad key handle");
        }

        // Takes no algorithm argument, unlike encryptInit. Only the session and key handles reach
        // the native side.
        return JNIdecryptInit(lSessionHandle,lKeyHandle);
    }

    public int decryptMsg(long lSessionHandle, byte []szCipherData, byte []szPlainData) throws Exception{
        if( 0 == lSessionHandle ) {
            throw new Exception("bad key handle");
        }

        // Uses the key set by decryptInit on this session.
        return JNIdecrypt(lSessionHandle,szCipherData,szPlainData);
    }
}
