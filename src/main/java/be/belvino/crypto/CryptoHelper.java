/*
 * Uses the JCA for RSA: it generates 2048-bit key pairs, writes a key's encoded bytes to a file,
 * and rebuilds public keys from X.509 bytes and private keys from PKCS#8 bytes. It encrypts with a
 * public key and decrypts with a private key in a single doFinal call. Stream and file inputs are
 * read fully into memory before parsing or decrypting. Every call creates its own KeyFactory or
 * Cipher, so the methods share no state.
 */
package be.belvino.crypto;

import be.belvino.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoHelper {

  public static final String ALGORITHM = "RSA";
  public static final int KEY_SIZE = 2048;
    
  public static KeyPair generateKeyPair() {
	try {
	  KeyPairGenerator gen = KeyPairGenerator.getInstance(ALGORITHM);
	  // A missing SHA1PRNG or RSA provider throws a checked NoSuchAlgorithmException, which is
	  // rethrown unchecked below.
	  gen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
	  return gen.generateKeyPair();  
	} 
	catch (NoSuchAlgorithmException e) {
	  throw new RuntimeException(e);
	}  
  }
  
  /**
   * The file holds only getEncoded output, which for JCA RSA keys is X.509 for public keys and
   * PKCS#8 for private keys, matching the two load methods.
   */
  public static void saveKey(Key key, File f) throws IOException {
	FileOutputStream out = new FileOutputStream(f);
	try {
	  out.write(key.getEncoded());
	} 
	finally { 
	  // The finally block closes the file even when writing fails.
	  out.close();
	}
  }
    
  public static PublicKey loadPublicKey(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
	// The sizes are only starting capacities; the buffer grows to hold the whole stream.
	ByteArrayOutputStream out = new ByteArrayOutputStream(512);
	FileHelper.copy(in, out);
	KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
	return kf.generatePublic(new X509EncodedKeySpec(out.toByteArray()));
  }
	

  public static PrivateKey loadPrivateKey(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
	ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
	FileHelper.copy(in, out);
	KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
	return kf.generatePrivate(new PKCS8EncodedKeySpec(out.toByteArray()));
  }
    
    public static byte[] encrypt(byte[] b, int off, int len, PublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
	// A bare "RSA" name takes the provider's default mode and padding, and decrypt must get the
	// same defaults. A single doFinal handles one RSA block, so input longer than the cipher
	// accepts throws IllegalBlockSizeException.
	Cipher cipher = Cipher.getInstance(ALGORITHM);
	cipher.init(Cipher.ENCRYPT_MODE, key);	
	return cipher.doFinal(b, off, len);
  }
    
    
  public static byte[] encrypt(byte[] b, PublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
	// This encrypts the whole array.
	return encrypt(b, 0, b.length, key);
  }
  
  public static byte[] decrypt(byte[] b, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
	Cipher cipher = Cipher.getInstance(ALGORITHM);
	cipher.init(Cipher.DECRYPT_MODE, key);
	// Ciphertext not made with the matching public key makes doFinal throw.
	return cipher.doFinal(b);
  }
  
  public static byte[] decrypt(File f, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
	// The whole file is buffered first, because RSA decrypts the block in one call.
	FileHelper.copy(f, bos);
	return decrypt(bos.toByteArray(), key);
  }
  
  public static byte[] decrypt(InputStream in, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
	FileHelper.copy(in, bos);
	return decrypt(bos.toByteArray(), key);
  }

  

}
