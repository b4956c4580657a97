# libPKCS11JNI, the SM2 stand-in and the test tokens, under target/
CFLAGS = -shared -fPIC -O2 -Wall -I/usr/include/p11-kit-1 -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux
PIN = 12345678
all: target/libPKCS11JNI.so target/libsm2token.so target/softhsm/rsa1.der target/sm2token/sm2a
target/libPKCS11JNI.so: src/main/c/*
	mkdir -p target && $(CC) $(CFLAGS) -o $@ $< -ldl
target/libsm2token.so: stubs/sm2token.c src/main/c/sm2device.h
	$(CC) $(CFLAGS) -Wno-deprecated-declarations -o $@ $< -lcrypto
target/softhsm/rsa1.der:
	rm -rf target/softhsm && mkdir -p target/softhsm/tokens && cd target/softhsm && \
	echo "directories.tokendir = $$PWD/tokens" > softhsm2.conf && export SOFTHSM2_CONF=$$PWD/softhsm2.conf && \
	softhsm2-util --init-token --free --label test --so-pin $(PIN) --pin $(PIN) && \
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out rsa1.pem 2>/dev/null && \
	softhsm2-util --import rsa1.pem --token test --label rsa1 --id 72736131 --pin $(PIN) && \
	openssl req -new -x509 -key rsa1.pem -subj /CN=rsa1 -outform DER -out rsa1.der && \
	pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label test -l -p $(PIN) -w rsa1.der -y cert -d 72736131
target/sm2token/sm2a:
	mkdir -p target/sm2token && openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:SM2 -out $@
