/* libPKCS11JNI: the native half of welronia.jni.JNIP11, a PKCS#11 client of the module that loadLib names */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include "sm2device.h"

#define JNI(type, name, ...) JNIEXPORT type JNICALL Java_welronia_jni_JNIP11_JNI##name(JNIEnv *env, jobject obj, __VA_ARGS__)
#define LIB ((CK_FUNCTION_LIST_PTR)lP11LibHandle)
#define S ((P11Session *)lSessionHandle)
#define F S->pFunc
#define H S->hSession
#define LENGTH(rv, nLen) (0 == (rv) ? (jint)(nLen) : -(jint)(rv))

typedef struct {
	CK_FUNCTION_LIST_PTR pFunc;
	CK_SESSION_HANDLE hSession;
	CK_OBJECT_HANDLE lKeyHandle;
	CK_MECHANISM_TYPE nSignAlg;
	jint isWithZvalue;
} P11Session;

typedef struct {
	jbyteArray szArray;
	CK_BYTE_PTR p;
	CK_ULONG n;
} Bytes;

static Bytes Get(JNIEnv *env, jbyteArray szArray) {
	Bytes bytes = {szArray, (CK_BYTE_PTR)(*env)->GetByteArrayElements(env, szArray, NULL), (*env)->GetArrayLength(env, szArray)};
	return bytes;
}

static void Put(JNIEnv *env, Bytes bytes) {
	(*env)->ReleaseByteArrayElements(env, bytes.szArray, (jbyte *)bytes.p, 0);
}

JNI(jlong, loadP11Lib, jbyteArray szP11LibPath) {
	char szFile[4096] = {0};
	jsize nLen = (*env)->GetArrayLength(env, szP11LibPath);
	(*env)->GetByteArrayRegion(env, szP11LibPath, 0, nLen < 4096 ? nLen : 4095, (jbyte *)szFile);
	return (jlong)dlopen(szFile, RTLD_NOW);
}

JNI(jlong, unloadP11Lib, jlong lP11LibModule) {
	return dlclose((void *)lP11LibModule);
}

JNI(jlong, initP11Lib, jlong lP11LibModule) {
	CK_FUNCTION_LIST_PTR pFunc = NULL;
	CK_C_GetFunctionList GetFunctionList = 0 == lP11LibModule ? NULL : dlsym((void *)lP11LibModule, "C_GetFunctionList");
	if (NULL == GetFunctionList || 0 != GetFunctionList(&pFunc) || 0 != pFunc->C_Initialize(NULL))
		return 0;
	return (jlong)pFunc;
}

JNI(jint, unInitP11Lib, jlong lP11LibHandle) {
	return LIB->C_Finalize(NULL);
}

static CK_SLOT_ID Slot(CK_FUNCTION_LIST_PTR pFunc, jint nTokenID) {
	CK_SLOT_ID lSlots[64];
	CK_ULONG nCount = 64;
	if (0 != pFunc->C_GetSlotList(CK_TRUE, lSlots, &nCount) || nTokenID < 0 || (CK_ULONG)nTokenID >= nCount)
		return (CK_SLOT_ID)-1;
	return lSlots[nTokenID];
}

static int Trim(CK_UTF8CHAR *szText, int nLen) {
	while (nLen > 0 && ' ' == szText[nLen - 1])
		nLen--;
	return nLen;
}

JNI(jint, getTokenList, jlong lP11LibHandle, jintArray nNum) {
	CK_ULONG nCount = 0;
	CK_RV rv = LIB->C_GetSlotList(CK_TRUE, NULL, &nCount);
	jint nTokenNum = nCount;
	(*env)->SetIntArrayRegion(env, nNum, 0, 1, &nTokenNum);
	return rv;
}

JNI(jint, getTokenInfo, jlong lP11LibHandle, jint nTokenID, jbyteArray szTokenInfo) {
	CK_TOKEN_INFO info;
	char szInfo[128];
	CK_RV rv = LIB->C_GetTokenInfo(Slot(LIB, nTokenID), &info);
	if (0 == rv)
		(*env)->SetByteArrayRegion(env, szTokenInfo, 0, snprintf(szInfo, sizeof szInfo, "%.*s;%.*s;%.*s",
			Trim(info.label, 32), info.label, Trim(info.manufacturerID, 32), info.manufacturerID,
			Trim(info.model, 16), info.model), (jbyte *)szInfo);
	return rv;
}

JNI(jint, getTokenSN, jlong lP11LibHandle, jint nTokenID, jbyteArray szTokenSN) {
	CK_TOKEN_INFO info;
	CK_RV rv = LIB->C_GetTokenInfo(Slot(LIB, nTokenID), &info);
	if (0 == rv)
		(*env)->SetByteArrayRegion(env, szTokenSN, 0, 16, (jbyte *)info.serialNumber);
	return rv;
}

JNI(jlong, openSession, jlong lP11LibHandle, jint nTokenID) {
	P11Session *pSession = calloc(1, sizeof(P11Session));
	pSession->pFunc = LIB;
	if (0 == LIB->C_OpenSession(Slot(LIB, nTokenID), CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &pSession->hSession))
		return (jlong)pSession;
	free(pSession);
	return 0;
}

JNI(jlong, closeSession, jlong lSessionHandle) {
	CK_RV rv = F->C_CloseSession(H);
	free(S);
	return rv;
}

JNI(jint, login, jlong lSessionHandle, jint nUserType, jbyteArray szPIN) {
	Bytes pin = Get(env, szPIN);
	CK_RV rv = F->C_Login(H, nUserType, pin.p, pin.n);
	Put(env, pin);
	return rv;
}

JNI(jint, logout, jlong lSessionHandle) {
	return F->C_Logout(H);
}

JNI(jint, getSessionInfo, jlong lSessionHandle, jbyteArray szSessionInfo) {
	CK_SESSION_INFO info;
	CK_RV rv = F->C_GetSessionInfo(H, &info);
	if (0 == rv)
		(*env)->SetByteArrayRegion(env, szSessionInfo, 0, sizeof info, (jbyte *)&info);
	return rv;
}

JNI(jint, idleTest, jlong lSessionHandle) {
	CK_SESSION_INFO info;
	CK_TOKEN_INFO token;
	CK_RV rv = F->C_GetSessionInfo(H, &info);
	return 0 == rv ? F->C_GetTokenInfo(info.slotID, &token) : rv;
}

static CK_ULONG Find(jlong lSessionHandle, CK_OBJECT_CLASS nClass, CK_BYTE_PTR szID, CK_ULONG nIDLen, CK_OBJECT_HANDLE *lHandles, CK_ULONG nMax) {
	CK_ATTRIBUTE tmpl[] = {{CKA_CLASS, &nClass, sizeof nClass}, {CKA_ID, szID, nIDLen}};
	CK_ULONG nCount = 0;
	if (0 == F->C_FindObjectsInit(H, tmpl, NULL == szID ? 1 : 2)) {
		F->C_FindObjects(H, lHandles, nMax, &nCount);
		F->C_FindObjectsFinal(H);
	}
	return nCount;
}

static CK_RV GetAttribute(jlong lSessionHandle, CK_OBJECT_HANDLE lHandle, CK_ATTRIBUTE_TYPE nType, void *pValue, CK_ULONG *pLen) {
	CK_ATTRIBUTE attr = {nType, pValue, *pLen};
	CK_RV rv = F->C_GetAttributeValue(H, lHandle, &attr, 1);
	*pLen = attr.ulValueLen;
	return rv;
}

JNI(jint, getCKIDList, jlong lSessionHandle, jbyteArray szCKIDList) {
	CK_OBJECT_HANDLE lKeys[64];
	CK_ULONG i, nIDLen, nOut = 0, nCount = Find(lSessionHandle, CKO_PRIVATE_KEY, NULL, 0, lKeys, 64);
	Bytes list = Get(env, szCKIDList);
	CK_RV rv = 0;
	for (i = 0; 0 == rv && i < nCount && nOut < list.n; i++) {
		if (i > 0)
			list.p[nOut++] = ';';
		nIDLen = list.n - nOut;
		rv = GetAttribute(lSessionHandle, lKeys[i], CKA_ID, list.p + nOut, &nIDLen);
		nOut += nIDLen;
	}
	Put(env, list);
	return LENGTH(rv, nOut);
}

static jlong GetKeyHandle(JNIEnv *env, jlong lSessionHandle, CK_OBJECT_CLASS nClass, jbyteArray szKeyPairID) {
	CK_OBJECT_HANDLE lKey = 0;
	Bytes id = Get(env, szKeyPairID);
	Find(lSessionHandle, nClass, id.p, id.n, &lKey, 1);
	Put(env, id);
	return lKey;
}

JNI(jlong, getPublicKeyHandle, jlong lSessionHandle, jbyteArray szKeyPairID, jint nSymAlg, jint nAppendExponent) {
	return GetKeyHandle(env, lSessionHandle, CKO_PUBLIC_KEY, szKeyPairID);
}

JNI(jlong, getPrivateKeyHandle, jlong lSessionHandle, jbyteArray szKeyPairID, jint nSymAlg, jint nAppendExponent) {
	return GetKeyHandle(env, lSessionHandle, CKO_PRIVATE_KEY, szKeyPairID);
}

JNI(jint, getKeyPairTypebyKeyHandle, jlong lSessionHandle, jlong lKeyHandle) {
	CK_BBOOL bSign = CK_FALSE, bVerify = CK_FALSE;
	CK_ATTRIBUTE tmpl[] = {{CKA_SIGN, &bSign, 1}, {CKA_VERIFY, &bVerify, 1}};
	F->C_GetAttributeValue(H, lKeyHandle, tmpl, 2);
	return bSign || bVerify ? 2 : 1; /* AT_SIGNATURE : AT_KEYEXCHANGE */
}

JNI(jint, exportRSAPublicKeybyHandle, jlong lSessionHandle, jlong lKeyHandle, jbyteArray szModulus, jbyteArray szExponent) {
	Bytes mod = Get(env, szModulus), exp = Get(env, szExponent);
	CK_ULONG nLen = exp.n;
	CK_RV rv = GetAttribute(lSessionHandle, lKeyHandle, CKA_MODULUS, mod.p, &mod.n);
	if (0 == rv)
		rv = GetAttribute(lSessionHandle, lKeyHandle, CKA_PUBLIC_EXPONENT, exp.p, &nLen);
	if (0 == rv) {
		memmove(exp.p + exp.n - nLen, exp.p, nLen);
		memset(exp.p, 0, exp.n - nLen);
	}
	Put(env, mod);
	Put(env, exp);
	return LENGTH(rv, mod.n);
}

JNI(jint, exportSM2PublicKeybyHandle, jlong lSessionHandle, jlong lKeyHandle, jbyteArray szX, jbyteArray szY) {
	CK_BYTE szPoint[128];
	CK_ULONG nLen = sizeof szPoint;
	CK_RV rv = GetAttribute(lSessionHandle, lKeyHandle, CKA_EC_POINT, szPoint, &nLen);
	if (0 == rv) {
		(*env)->SetByteArrayRegion(env, szX, 0, 32, (jbyte *)szPoint + nLen - 64);
		(*env)->SetByteArrayRegion(env, szY, 0, 32, (jbyte *)szPoint + nLen - 32);
	}
	return rv;
}

JNI(jint, exportCertbyKeyHandle, jlong lSessionHandle, jlong lKeyHandle, jbyteArray szCert) {
	CK_BYTE szID[256];
	CK_OBJECT_HANDLE lCert = 0;
	CK_ULONG nLen = sizeof szID;
	Bytes cert = Get(env, szCert);
	CK_RV rv = GetAttribute(lSessionHandle, lKeyHandle, CKA_ID, szID, &nLen);
	if (0 == rv && 1 == Find(lSessionHandle, CKO_CERTIFICATE, szID, nLen, &lCert, 1))
		rv = GetAttribute(lSessionHandle, lCert, CKA_VALUE, cert.p, &cert.n);
	Put(env, cert);
	return LENGTH(rv, lCert ? cert.n : 0);
}

JNI(jint, GenerateAgreementPreMasterKey, jlong lSessionHandle, jlong lPrivatekeyHandle, jbyteArray szPublickeyData,
	jbyteArray szTmpPrivatekeyData, jbyteArray szTmpPublickeyData, jbyteArray szPeerPublickeyData,
	jbyteArray szPeerTmpPublickeyData, jint VBoxEndType, jint nPreMasterKeyLength, jbyteArray szPreMasterKeyData) {
	SM2_AGREEMENT_PARAMS params = {.nEndType = VBoxEndType};
	CK_MECHANISM mech = {CKM_SM2_KEY_AGREEMENT, &params, sizeof params};
	CK_ULONG nLen = nPreMasterKeyLength;
	CK_ATTRIBUTE tmpl[] = {{CKA_VALUE_LEN, &nLen, sizeof nLen}};
	CK_OBJECT_HANDLE lSecret;
	jbyteArray szKeys[] = {szPublickeyData, szTmpPrivatekeyData, szTmpPublickeyData, szPeerPublickeyData, szPeerTmpPublickeyData};
	CK_BYTE_PTR pField = params.szPublicKey;
	Bytes key = Get(env, szPreMasterKeyData);
	CK_RV rv;
	for (int i = 0; i < 5; pField += 1 == i++ ? 32 : 64)
		(*env)->GetByteArrayRegion(env, szKeys[i], 0, 1 == i ? 32 : 64, (jbyte *)pField);
	rv = F->C_DeriveKey(H, &mech, lPrivatekeyHandle, tmpl, 1, &lSecret);
	if (0 == rv)
		rv = GetAttribute(lSessionHandle, lSecret, CKA_VALUE, key.p, &key.n);
	Put(env, key);
	return rv;
}

JNI(jint, exportProtectKey, jlong lSessionHandle, jlong keyHandle, jbyteArray szProtectKey) {
	CK_MECHANISM mech = {CKM_SM2_KEY_PROTECT, NULL, 0};
	Bytes blob = Get(env, szProtectKey);
	CK_RV rv = F->C_WrapKey(H, &mech, 0, keyHandle, blob.p, &blob.n);
	Put(env, blob);
	return LENGTH(rv, blob.n);
}

JNI(jint, ImportSM2KeyPair, jlong lSessionHandle, jint nVBoxEndType, jstring szUserID, jbyteArray szKeyAttribute) {
	const char *szID = (*env)->GetStringUTFChars(env, szUserID, NULL);
	SM2_IMPORT_PARAMS params = {nVBoxEndType, (CK_UTF8CHAR_PTR)szID, strlen(szID)};
	CK_MECHANISM mech = {CKM_SM2_KEY_PROTECT, &params, sizeof params};
	CK_OBJECT_HANDLE lKey;
	Bytes blob = Get(env, szKeyAttribute);
	CK_RV rv = F->C_UnwrapKey(H, &mech, 0, blob.p, blob.n, NULL, 0, &lKey);
	Put(env, blob);
	(*env)->ReleaseStringUTFChars(env, szUserID, szID);
	return rv;
}

static CK_MECHANISM Mechanism(CK_MECHANISM_TYPE nAlg, jint isWithZvalue) {
	int bWithZ = CKM_SM2_SM3_SIGN_VERIFY == nAlg && 0 != isWithZvalue;
	CK_MECHANISM mech = {nAlg, bWithZ ? SM2_DEFAULT_ID : NULL, bWithZ ? strlen(SM2_DEFAULT_ID) : 0};
	return mech;
}

/* DigestInfo prefixes, of L2 + 6 bytes: 30 L 30 L2 ... */
static const struct { CK_MECHANISM_TYPE nAlg; char *szPrefix; } digestInfos[] = {
	{CKM_MD5_RSA_PKCS, "\x30\x20\x30\x0c\x06\x08\x2a\x86\x48\x86\xf7\x0d\x02\x05\x05\x00\x04\x10"},
	{CKM_SHA1_RSA_PKCS, "\x30\x21\x30\x09\x06\x05\x2b\x0e\x03\x02\x1a\x05\x00\x04\x14"},
	{CKM_SHA256_RSA_PKCS, "\x30\x31\x30\x0d\x06\x09\x60\x86\x48\x01\x65\x03\x04\x02\x01\x05\x00\x04\x20"},
	{CKM_SHA384_RSA_PKCS, "\x30\x41\x30\x0d\x06\x09\x60\x86\x48\x01\x65\x03\x04\x02\x02\x05\x00\x04\x30"},
	{CKM_SHA512_RSA_PKCS, "\x30\x51\x30\x0d\x06\x09\x60\x86\x48\x01\x65\x03\x04\x02\x03\x05\x00\x04\x40"}};

JNI(jint, signInit, jlong lSessionHandle, jlong lKeyHandle, jint nSignAlg, jint isWithZvalue) {
	S->lKeyHandle = lKeyHandle;
	S->nSignAlg = nSignAlg;
	S->isWithZvalue = isWithZvalue;
	return 0;
}

JNI(jint, sign, jlong lSessionHandle, jbyteArray szData, jboolean bIsHash, jbyteArray szSignature) {
	CK_MECHANISM mech = Mechanism(S->nSignAlg, S->isWithZvalue);
	CK_BYTE szDigestInfo[128];
	Bytes data = Get(env, szData), sig = Get(env, szSignature);
	CK_ULONG i, nLen = data.n;
	CK_BYTE_PTR pIn = data.p;
	CK_RV rv;
	for (i = 0; bIsHash && data.n <= 64 && i < 5; i++) {
		if (digestInfos[i].nAlg == mech.mechanism) {
			memcpy(szDigestInfo, digestInfos[i].szPrefix, nLen = digestInfos[i].szPrefix[3] + 6);
			memcpy(szDigestInfo + nLen, data.p, data.n);
			pIn = szDigestInfo;
			nLen += data.n;
			mech.mechanism = CKM_RSA_PKCS;
		}
	}
	if (bIsHash && CKM_SM2_SM3_SIGN_VERIFY == mech.mechanism)
		mech = Mechanism(CKM_SM2_SIGN_VERIFY, 0);
	rv = F->C_SignInit(H, &mech, S->lKeyHandle);
	if (0 == rv)
		rv = F->C_Sign(H, pIn, nLen, sig.p, &sig.n);
	Put(env, data);
	Put(env, sig);
	return LENGTH(rv, sig.n);
}

JNI(jint, verifyInit, jlong lSessionHandle, jlong lKeyHandle, jint nSignAlg, jint isWithZvalue) {
	CK_MECHANISM mech = Mechanism(nSignAlg, isWithZvalue);
	return F->C_VerifyInit(H, &mech, lKeyHandle);
}

JNI(jint, verify, jlong lSessionHandle, jbyteArray szData, jbyteArray szSignature) {
	Bytes data = Get(env, szData), sig = Get(env, szSignature);
	CK_RV rv = F->C_Verify(H, data.p, data.n, sig.p, sig.n);
	Put(env, data);
	Put(env, sig);
	return rv;
}

static jint Crypt(JNIEnv *env, jlong lSessionHandle, CK_C_Encrypt Cipher, jbyteArray szIn, jbyteArray szOut) {
	Bytes in = Get(env, szIn), out = Get(env, szOut);
	CK_RV rv = Cipher(H, in.p, in.n, out.p, &out.n);
	Put(env, in);
	Put(env, out);
	return LENGTH(rv, out.n);
}

JNI(jint, encryptInit, jlong lSessionHandle, jlong lKeyHandle, jint nEncryptAlg) {
	CK_MECHANISM mech = Mechanism(nEncryptAlg, 0);
	return F->C_EncryptInit(H, &mech, lKeyHandle);
}

JNI(jint, encrypt, jlong lSessionHandle, jbyteArray szPlainData, jbyteArray szCipherData) {
	return Crypt(env, lSessionHandle, F->C_Encrypt, szPlainData, szCipherData);
}

JNI(jint, decryptInit, jlong lSessionHandle, jlong lKeyHandle) {
	CK_MECHANISM mech = Mechanism(CKM_RSA_PKCS, 0);
	return F->C_DecryptInit(H, &mech, lKeyHandle);
}

JNI(jint, decrypt, jlong lSessionHandle, jbyteArray szCipherData, jbyteArray szPlainData) {
	return Crypt(env, lSessionHandle, F->C_Decrypt, szCipherData, szPlainData);
}
