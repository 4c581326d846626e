// A stand-in for the device's AndroidKeyStore (the security provider Android itself registers): an in-memory
// KeyStore "AndroidKeyStore", the KeyGenerator "AES" taking a KeyGenParameterSpec and the Cipher
// "AES/GCM/NoPadding" for its keys, as security-crypto's MasterKey and Tink's AndroidKeystoreKmsClient call them.
// As on the device, the keys do not export their bytes, so other providers (SpongyCastle, which PdfViewFragment
// puts first and whose GCM makes 16-byte IVs where Tink keeps 12) refuse them and Cipher.getInstance lands here;
// the cipher runs on the JDK's own SunJCE AES/GCM.

package stub.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

	public static final String NAME = "AndroidKeyStore";

	// The keystore's contents: alias -> key, shared by every KeyStore instance as on the device.
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
		put("KeyStore." + NAME, KeyStoreImpl.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
		put("Cipher.AES/GCM/NoPadding", AesGcmCipher.class.getName());
	}

	/**
	 * Registers the provider as the device has it. A provider left by another Robolectric sandbox (another class
	 * loader) is replaced, as its classes do not know this sandbox's KeyGenParameterSpec.
	 */
	public static synchronized void install() {
		if (Security.getProvider(NAME) instanceof AndroidKeyStoreProvider) {
			return;
		}
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static class KeyStoreImpl extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, key);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		// Only secret keys are kept: there are no certificates.

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificates are not supported");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
		}
	}

	public static class AesKeyGenerator extends KeyGeneratorSpi {

		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
			}
			this.spec = (KeyGenParameterSpec) params;
			this.random = random;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
		}

		// Generates the key and keeps it in the keystore under the spec's alias.
		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[spec.getKeySize() / 8];
			random.nextBytes(bytes);
			SecretKey key = new KeystoreKey(new SecretKeySpec(bytes, "AES"));
			KEYS.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}

	// A key held by the keystore: like the device's, it gives out no bytes.
	public static class KeystoreKey implements SecretKey {

		private final SecretKeySpec material;

		KeystoreKey(SecretKeySpec material) {
			this.material = material;
		}

		@Override
		public String getAlgorithm() {
			return "AES";
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	// AES/GCM/NoPadding for the keystore's keys, run by the JDK's SunJCE.
	public static class AesGcmCipher extends CipherSpi {

		private final Cipher cipher;

		public AesGcmCipher() throws GeneralSecurityException {
			cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		}

		private static SecretKeySpec material(Key key) throws InvalidKeyException {
			if (!(key instanceof KeystoreKey)) {
				throw new InvalidKeyException("Not an AndroidKeyStore key");
			}
			return ((KeystoreKey) key).material;
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher.init(opmode, material(key), random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, material(key), params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, material(key), params, random);
		}

		@Override
		protected void engineUpdateAAD(byte[] src, int offset, int len) {
			cipher.updateAAD(src, offset, len);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			return cipher.update(input, inputOffset, inputLen);
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen);
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineGetIV() {
			return cipher.getIV();
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		@Override
		protected int engineGetBlockSize() {
			return cipher.getBlockSize();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return cipher.getParameters();
		}

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			throw new NoSuchAlgorithmException("Only AES/GCM/NoPadding");
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			throw new NoSuchPaddingException("Only AES/GCM/NoPadding");
		}
	}
}
