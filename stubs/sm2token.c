/* Stand-in for the SM2 device: a PKCS#11 module over OpenSSL for libPKCS11JNI. Its pairs: the SM2 PEM files in folder
 * SM2TOKEN_DIR (file name = ID; signature pairs), and those imported (key exchange). One operation at a time. */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include "../src/main/c/sm2device.h"

#define MAX_KEYS 64
#define SECRET (2 * MAX_KEYS + 1) /* the derived key; pair i is 2i+1 and 2i+2 */

typedef struct {
	char szID[64];
	CK_BYTE szD[32], szPoint[67]; /* DER of 04 || X || Y */
	EVP_PKEY *pKey;
	CK_BBOOL bSign;
} KeyPair;

static KeyPair g_Keys[MAX_KEYS], *g_pPair;
static CK_ULONG g_nKeys, g_nFound, g_nSecretLen, g_nIDLen;
static CK_OBJECT_HANDLE g_lFound[2 * MAX_KEYS];
static CK_MECHANISM_TYPE g_nMech;
static CK_BYTE g_szSecret[64], g_szTransportKey[16];
static EC_GROUP *g_pGroup;

static KeyPair *Pair(CK_OBJECT_HANDLE lHandle) {
	return lHandle >= 1 && lHandle <= 2 * g_nKeys ? &g_Keys[(lHandle - 1) / 2] : NULL;
}

static void Add(const char *szID, CK_ULONG nIDLen, BIGNUM *d, CK_BBOOL bSign) {
	KeyPair *pPair = &g_Keys[g_nKeys++];
	EC_KEY *pKey = EC_KEY_new_by_curve_name(NID_sm2);
	EC_POINT *Q = EC_POINT_new(g_pGroup);
	EC_POINT_mul(g_pGroup, Q, d, NULL, NULL, NULL);
	EC_KEY_set_private_key(pKey, d);
	EC_KEY_set_public_key(pKey, Q);
	snprintf(pPair->szID, sizeof pPair->szID, "%.*s", (int)nIDLen, szID);
	BN_bn2binpad(d, pPair->szD, 32);
	memcpy(pPair->szPoint, "\x04\x41", 2);
	EC_POINT_point2oct(g_pGroup, Q, POINT_CONVERSION_UNCOMPRESSED, pPair->szPoint + 2, 65, NULL);
	EVP_PKEY_assign_EC_KEY(pPair->pKey = EVP_PKEY_new(), pKey);
	pPair->bSign = bSign;
	EC_POINT_free(Q);
	BN_free(d);
}

static EC_POINT *Point(const CK_BYTE *szXY) {
	CK_BYTE szPoint[65] = {4};
	EC_POINT *pPoint = EC_POINT_new(g_pGroup);
	memcpy(szPoint + 1, szXY, 64);
	EC_POINT_oct2point(g_pGroup, pPoint, szPoint, 65, NULL);
	return pPoint;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || X || Y), with the default ID */
static void Z(const CK_BYTE *szXY, CK_BYTE *szZ) {
	CK_BYTE szIn[18 + 192] = "\x00\x80" SM2_DEFAULT_ID, *p = szIn + 18;
	BIGNUM *a = BN_new(), *b = BN_new();
	EC_GROUP_get_curve(g_pGroup, NULL, a, b, NULL);
	EC_POINT_point2oct(g_pGroup, EC_GROUP_get0_generator(g_pGroup), POINT_CONVERSION_UNCOMPRESSED, p + 63, 65, NULL);
	BN_bn2binpad(a, p, 32);
	BN_bn2binpad(b, p + 32, 32);
	memcpy(p + 128, szXY, 64);
	EVP_Digest(szIn, sizeof szIn, szZ, NULL, EVP_sm3(), NULL);
	BN_free(a);
	BN_free(b);
}

static CK_RV Ok() {
	return CKR_OK;
}

static CK_RV NotSupported() {
	return CKR_FUNCTION_NOT_SUPPORTED;
}

static CK_RV Initialize(CK_VOID_PTR pInitArgs) {
	const char *szDir = getenv("SM2TOKEN_DIR");
	DIR *pDir = opendir(NULL == szDir ? "" : szDir);
	struct dirent *pEntry;
	char szPath[4096];
	FILE *pFile;
	EVP_PKEY *pKey;
	BIGNUM *d;
	if (NULL == pDir)
		return CKR_GENERAL_ERROR;
	g_pGroup = EC_GROUP_new_by_curve_name(NID_sm2);
	RAND_bytes(g_szTransportKey, sizeof g_szTransportKey);
	while (NULL != (pEntry = readdir(pDir)) && g_nKeys < MAX_KEYS) {
		snprintf(szPath, sizeof szPath, "%s/%s", szDir, pEntry->d_name);
		if (NULL == (pFile = fopen(szPath, "r")))
			continue;
		pKey = PEM_read_PrivateKey(pFile, NULL, NULL, NULL);
		fclose(pFile);
		d = NULL;
		if (NULL != pKey && EVP_PKEY_get_bn_param(pKey, OSSL_PKEY_PARAM_PRIV_KEY, &d))
			Add(pEntry->d_name, strlen(pEntry->d_name), d, CK_TRUE);
		EVP_PKEY_free(pKey);
	}
	closedir(pDir);
	return CKR_OK;
}

static CK_RV Finalize(CK_VOID_PTR pReserved) {
	while (g_nKeys > 0)
		EVP_PKEY_free(g_Keys[--g_nKeys].pKey);
	EC_GROUP_free(g_pGroup);
	return CKR_OK;
}

static CK_RV GetSlotList(CK_BBOOL bTokenPresent, CK_SLOT_ID_PTR pSlotList, CK_ULONG_PTR pCount) {
	if (NULL != pSlotList)
		pSlotList[0] = 1;
	*pCount = 1;
	return CKR_OK;
}

static CK_RV OpenSession(CK_SLOT_ID lSlot, CK_FLAGS nFlags, CK_VOID_PTR pApp, CK_NOTIFY Notify, CK_SESSION_HANDLE_PTR phSession) {
	*phSession = 1;
	return CKR_OK;
}

static const void *Attribute(CK_OBJECT_HANDLE lHandle, CK_ATTRIBUTE_TYPE nType, CK_ULONG *pLen) {
	static CK_OBJECT_CLASS nClass;
	KeyPair *pPair = Pair(lHandle);
	nClass = SECRET == lHandle ? CKO_SECRET_KEY : lHandle % 2 ? CKO_PRIVATE_KEY : CKO_PUBLIC_KEY;
	if (CKA_CLASS == nType)
		return *pLen = sizeof nClass, &nClass;
	if (SECRET == lHandle && CKA_VALUE == nType)
		return *pLen = g_nSecretLen, g_szSecret;
	if (NULL == pPair)
		return NULL;
	if (CKA_ID == nType)
		return *pLen = strlen(pPair->szID), pPair->szID;
	if (CKA_EC_POINT == nType)
		return *pLen = 67, pPair->szPoint;
	if (CKA_SIGN == nType || CKA_VERIFY == nType)
		return *pLen = 1, &pPair->bSign;
	return NULL;
}

static CK_RV FindObjectsInit(CK_SESSION_HANDLE hSession, CK_ATTRIBUTE_PTR pTemplate, CK_ULONG nCount) {
	CK_OBJECT_HANDLE lHandle;
	CK_ULONG i, nLen;
	const void *pValue;
	for (g_nFound = 0, lHandle = 2 * g_nKeys; lHandle > 0; lHandle--) {
		for (i = 0; i < nCount && NULL != (pValue = Attribute(lHandle, pTemplate[i].type, &nLen))
			&& nLen == pTemplate[i].ulValueLen && 0 == memcmp(pValue, pTemplate[i].pValue, nLen); i++)
			;
		if (i == nCount)
			g_lFound[g_nFound++] = lHandle;
	}
	return CKR_OK;
}

static CK_RV FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE_PTR phObject, CK_ULONG nMax, CK_ULONG_PTR pCount) {
	for (*pCount = 0; *pCount < nMax && g_nFound > 0; (*pCount)++)
		phObject[*pCount] = g_lFound[--g_nFound];
	return CKR_OK;
}

static CK_RV GetAttributeValue(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE lHandle, CK_ATTRIBUTE_PTR pTemplate, CK_ULONG nCount) {
	CK_ULONG i, nLen;
	CK_RV rv = CKR_OK;
	const void *pValue;
	for (i = 0; i < nCount; i++) {
		if (NULL == (pValue = Attribute(lHandle, pTemplate[i].type, &nLen)) || pTemplate[i].ulValueLen < nLen)
			rv = NULL == pValue ? CKR_ATTRIBUTE_TYPE_INVALID : CKR_BUFFER_TOO_SMALL, nLen = CK_UNAVAILABLE_INFORMATION;
		else
			memcpy(pTemplate[i].pValue, pValue, nLen);
		pTemplate[i].ulValueLen = nLen;
	}
	return rv;
}

/* C_SignInit and C_VerifyInit; a user ID asks for Z */
static CK_RV OperationInit(CK_SESSION_HANDLE hSession, CK_MECHANISM_PTR pMechanism, CK_OBJECT_HANDLE lKey) {
	g_nMech = pMechanism->mechanism;
	g_nIDLen = pMechanism->ulParameterLen;
	return NULL == (g_pPair = Pair(lKey)) ? CKR_KEY_HANDLE_INVALID : CKR_OK;
}

/* e: the digest given, SM3(Z || M) or SM3(M) */
static EVP_PKEY_CTX *Digest(CK_BYTE_PTR pData, CK_ULONG nLen, CK_BYTE *e) {
	CK_BYTE szZ[32];
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int bOk = CKM_SM2_SIGN_VERIFY == g_nMech && 32 == nLen;
	if (bOk)
		memcpy(e, pData, 32);
	bOk = bOk || (CKM_SM2_SM3_SIGN_VERIFY == g_nMech && EVP_DigestInit(ctx, EVP_sm3())
		&& (0 == g_nIDLen || (Z(g_pPair->szPoint + 3, szZ), EVP_DigestUpdate(ctx, szZ, 32))) && EVP_DigestUpdate(ctx, pData, nLen) && EVP_DigestFinal(ctx, e, NULL));
	EVP_MD_CTX_free(ctx);
	return bOk ? EVP_PKEY_CTX_new(g_pPair->pKey, NULL) : NULL;
}

static CK_RV Sign(CK_SESSION_HANDLE hSession, CK_BYTE_PTR pData, CK_ULONG nLen, CK_BYTE_PTR pSignature, CK_ULONG_PTR pSignatureLen) {
	CK_BYTE e[32];
	size_t nSigLen = *pSignatureLen;
	EVP_PKEY_CTX *pContext = Digest(pData, nLen, e);
	CK_RV rv = NULL != pContext && EVP_PKEY_sign_init(pContext) > 0 && EVP_PKEY_sign(pContext, pSignature, &nSigLen, e, 32) > 0
		? CKR_OK : CKR_FUNCTION_FAILED;
	*pSignatureLen = nSigLen;
	EVP_PKEY_CTX_free(pContext);
	return rv;
}

static CK_RV Verify(CK_SESSION_HANDLE hSession, CK_BYTE_PTR pData, CK_ULONG nLen, CK_BYTE_PTR pSignature, CK_ULONG nSignatureLen) {
	CK_BYTE e[32];
	EVP_PKEY_CTX *pContext = Digest(pData, nLen, e);
	CK_RV rv = NULL != pContext && EVP_PKEY_verify_init(pContext) > 0 && 1 == EVP_PKEY_verify(pContext, pSignature, nSignatureLen, e, 32)
		? CKR_OK : CKR_SIGNATURE_INVALID;
	EVP_PKEY_CTX_free(pContext);
	return rv;
}

/* x̄ = 2^127 + (x mod 2^127) of the point X || Y */
static BIGNUM *Reduce(const CK_BYTE *szXY) {
	BIGNUM *x = BN_bin2bn(szXY, 32, NULL);
	BN_mask_bits(x, 127);
	BN_set_bit(x, 127);
	return x;
}

/* SM2 key exchange: t = (d + x̄1·r) mod n, U = [t](P + [x̄2]R), K = KDF(xU || yU || ZA || ZB, klen) */
static CK_RV DeriveKey(CK_SESSION_HANDLE hSession, CK_MECHANISM_PTR pMechanism, CK_OBJECT_HANDLE lBaseKey,
	CK_ATTRIBUTE_PTR pTemplate, CK_ULONG nCount, CK_OBJECT_HANDLE_PTR phKey) {
	SM2_AGREEMENT_PARAMS *p = pMechanism->pParameter;
	CK_BYTE szIn[65 + 64 + 4] = {0}, szHash[32]; /* 04 || xU || yU || ZA || ZB || ct */
	CK_ULONG i;
	if (NULL == Pair(lBaseKey))
		return CKR_KEY_HANDLE_INVALID;
	BN_CTX *pBN = BN_CTX_new();
	BIGNUM *r = BN_bin2bn(p->szTmpPrivateKey, 32, NULL), *d = BN_bin2bn(Pair(lBaseKey)->szD, 32, NULL);
	BIGNUM *t = Reduce(p->szTmpPublicKey), *x = Reduce(p->szPeerTmpPublicKey);
	EC_POINT *P = Point(p->szPeerPublicKey), *U = Point(p->szPeerTmpPublicKey);
	for (i = 0, g_nSecretLen = 0; i < nCount; i++)
		g_nSecretLen = CKA_VALUE_LEN == pTemplate[i].type ? *(CK_ULONG *)pTemplate[i].pValue : g_nSecretLen;
	BN_mod_mul(t, t, r, EC_GROUP_get0_order(g_pGroup), pBN);
	BN_mod_add(t, t, d, EC_GROUP_get0_order(g_pGroup), pBN);
	EC_POINT_mul(g_pGroup, U, NULL, U, x, pBN);
	EC_POINT_add(g_pGroup, U, U, P, pBN);
	EC_POINT_mul(g_pGroup, U, NULL, U, t, pBN);
	EC_POINT_point2oct(g_pGroup, U, POINT_CONVERSION_UNCOMPRESSED, szIn, 65, pBN);
	Z(p->szPublicKey, szIn + (1 == p->nEndType ? 65 : 97));
	Z(p->szPeerPublicKey, szIn + (1 == p->nEndType ? 97 : 65));
	for (i = 0; i < g_nSecretLen && g_nSecretLen <= sizeof g_szSecret; i += 32) {
		szIn[132] = i / 32 + 1;
		EVP_Digest(szIn + 1, 132, szHash, NULL, EVP_sm3(), NULL);
		memcpy(g_szSecret + i, szHash, g_nSecretLen - i < 32 ? g_nSecretLen - i : 32);
	}
	*phKey = SECRET;
	BN_CTX_free(pBN);
	BN_free(r);
	BN_free(d);
	BN_free(t);
	BN_free(x);
	EC_POINT_free(P);
	EC_POINT_free(U);
	return g_nSecretLen > sizeof g_szSecret ? CKR_TEMPLATE_INCONSISTENT : CKR_OK;
}

/* the 32-byte private key through SM4 under the transport key */
static int SM4(int bEncrypt, const CK_BYTE *szIn, CK_BYTE *szOut) {
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int nLen, bOk = EVP_CipherInit_ex(ctx, EVP_sm4_ecb(), NULL, g_szTransportKey, NULL, bEncrypt)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0) && EVP_CipherUpdate(ctx, szOut, &nLen, szIn, 32);
	EVP_CIPHER_CTX_free(ctx);
	return bOk;
}

static CK_RV WrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM_PTR pMechanism, CK_OBJECT_HANDLE lWrappingKey,
	CK_OBJECT_HANDLE lKey, CK_BYTE_PTR pWrappedKey, CK_ULONG_PTR pWrappedKeyLen) {
	if (NULL == Pair(lKey) || *pWrappedKeyLen < 32)
		return CKR_ARGUMENTS_BAD;
	*pWrappedKeyLen = 32;
	return SM4(1, Pair(lKey)->szD, pWrappedKey) ? CKR_OK : CKR_FUNCTION_FAILED;
}

static CK_RV UnwrapKey(CK_SESSION_HANDLE hSession, CK_MECHANISM_PTR pMechanism, CK_OBJECT_HANDLE lUnwrappingKey,
	CK_BYTE_PTR pWrappedKey, CK_ULONG nWrappedKeyLen, CK_ATTRIBUTE_PTR pTemplate, CK_ULONG nCount, CK_OBJECT_HANDLE_PTR phKey) {
	SM2_IMPORT_PARAMS *p = pMechanism->pParameter;
	CK_BYTE szD[32];
	if (32 != nWrappedKeyLen || MAX_KEYS == g_nKeys || !SM4(0, pWrappedKey, szD))
		return CKR_WRAPPED_KEY_INVALID;
	Add((char *)p->szUserID, p->nUserIDLen, BN_bin2bn(szD, 32, NULL), CK_FALSE);
	*phKey = 2 * g_nKeys - 1;
	return CKR_OK;
}

static CK_FUNCTION_LIST g_FunctionList = {
	.version = {2, 40}, .C_Initialize = Initialize, .C_Finalize = Finalize, .C_GetSlotList = GetSlotList,
	.C_OpenSession = OpenSession, .C_CloseSession = Ok, .C_Login = Ok, .C_Logout = Ok,
	.C_FindObjectsInit = FindObjectsInit, .C_FindObjects = FindObjects, .C_FindObjectsFinal = Ok,
	.C_GetAttributeValue = GetAttributeValue, .C_SignInit = OperationInit, .C_Sign = Sign, .C_VerifyInit = OperationInit,
	.C_Verify = Verify, .C_DeriveKey = DeriveKey, .C_WrapKey = WrapKey, .C_UnwrapKey = UnwrapKey};

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR ppFunctionList) {
	for (void **pEntry = (void **)&g_FunctionList.C_Initialize; pEntry <= (void **)&g_FunctionList.C_WaitForSlotEvent; pEntry++)
		*pEntry = NULL == *pEntry ? NotSupported : *pEntry;
	*ppFunctionList = &g_FunctionList;
	return CKR_OK;
}
