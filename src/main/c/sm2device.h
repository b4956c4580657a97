#include <p11-kit/pkcs11.h>

#define CKM_SM2_SIGN_VERIFY 0x00010003UL     /* over a 32-byte digest */
#define CKM_SM2_SM3_SIGN_VERIFY 0x00010004UL /* over SM3(Z || M); Z when a user ID is the parameter */
#define CKM_SM2_KEY_AGREEMENT 0x00010005UL
#define CKM_SM2_KEY_PROTECT 0x00010006UL
#define SM2_DEFAULT_ID "1234567812345678"

typedef struct { /* keys X || Y; end type 1 initiator, 2 responder */
	CK_BYTE szPublicKey[64], szTmpPrivateKey[32], szTmpPublicKey[64], szPeerPublicKey[64], szPeerTmpPublicKey[64];
	CK_ULONG nEndType;
} SM2_AGREEMENT_PARAMS;

typedef struct {
	CK_ULONG nEndType;
	CK_UTF8CHAR_PTR szUserID;
	CK_ULONG nUserIDLen;
} SM2_IMPORT_PARAMS;
